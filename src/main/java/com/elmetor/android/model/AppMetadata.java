/*
 * Decodes a fixed 128-byte binary app header from a stream into a mutable bean of versions, sizes,
 * addresses, names, flags and a UUID. fromInputStream reads the header into an array and compares
 * its first eight bytes with MAGIC. It then pulls each field from a little-endian ByteBuffer in a
 * fixed sequence using ByteUtils helpers. Each setter returns this so the decoding can be written
 * as one chain, and the getters return what was set. Nothing is checked beyond the magic
 * comparison.
 */
package com.elmetor.android.model;

import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.Version;
import com.google.common.primitives.UnsignedInteger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class AppMetadata {
    static final byte[] MAGIC = "".getBytes();

    private Version mStructVersion;
    private Version mSdkVersion;
    private Version mAppVersion;
    private UnsignedInteger mAppSize;
    private UnsignedInteger mOffset;
    private UnsignedInteger mCrc;
    private String mAppName;
    private String mCompanyName;
    private UnsignedInteger mIconResourceId;
    private UnsignedInteger mSymbolTableAddr;
    private UnsignedInteger mFlags;
    private UnsignedInteger mRelocationTableAddr;
    private UnsignedInteger mNumRelocationEntries;
    private UUID mUuid;

    /**
     * The setters return this so that fromInputStream can chain them; they do no checks and accept
     * null.
     */
    public AppMetadata setStructVersion (Version structVersion) {
        mStructVersion = structVersion;
        return this;
    }

    public AppMetadata setSdkVersion (Version sdkVersion) {
        mSdkVersion = sdkVersion;
        return this;
    }

    public AppMetadata setAppVersion (Version appVersion) {
        mAppVersion = appVersion;
        return this;
    }

    public AppMetadata setAppSize (UnsignedInteger appSize) {
        mAppSize = appSize;
        return this;
    }

    public AppMetadata setOffset (UnsignedInteger offset) {
        mOffset = offset;
        return this;
    }

    public AppMetadata setCrc (UnsignedInteger crc) {
        mCrc = crc;
        return this;
    }

    public AppMetadata setAppName (String appName) {
        mAppName = appName;
        return this;
    }

    public AppMetadata setCompanyName (String companyName) {
        mCompanyName = companyName;
        return this;
    }

    public AppMetadata setIconResourceId (UnsignedInteger iconResourceId) {
        mIconResourceId = iconResourceId;
        return this;
    }

    public AppMetadata setSymbolTableAddr (UnsignedInteger symbolTableAddr) {
        mSymbolTableAddr = symbolTableAddr;
        return this;
    }

    public AppMetadata setFlags (UnsignedInteger flags) {
        mFlags = flags;
        return this;
    }

    public AppMetadata setRelocationTableAddr (UnsignedInteger relocationTableAddr) {
        mRelocationTableAddr = relocationTableAddr;
        return this;
    }

    public AppMetadata setNumRelocationEntries (UnsignedInteger numRelocationEntries) {
        mNumRelocationEntries = numRelocationEntries;
        return this;
    }

    public AppMetadata setUuid (UUID uuid) {
        mUuid = uuid;
        return this;
    }

    public Version getStructVersion () {
        return mStructVersion;
    }

    public Version getSdkVersion () {
        return mSdkVersion;
    }

    public Version getAppVersion () {
        return mAppVersion;
    }

    public UnsignedInteger getAppSize () {
        return mAppSize;
    }

    public UnsignedInteger getOffset () {
        return mOffset;
    }

    public UnsignedInteger getCrc () {
        return mCrc;
    }

    public String getAppName () {
        return mAppName;
    }

    public String getCompanyName () {
        return mCompanyName;
    }

    public UnsignedInteger getIconResourceId () {
        return mIconResourceId;
    }

    public UnsignedInteger getSymbolTableAddr () {
        return mSymbolTableAddr;
    }

    public UnsignedInteger getFlags () {
        return mFlags;
    }

    public UnsignedInteger getRelocationTableAddr () {
        return mRelocationTableAddr;
    }

    public UnsignedInteger getNumRelocationEntries () {
        return mNumRelocationEntries;
    }

    public UUID getUuid () {
        return mUuid;
    }

    /**
     * Java evaluates constructor arguments left to right, so the first value read from buf becomes
     * the first Version argument and the second value becomes the second.
     */
    private static Version getVersion (ByteBuffer buf) {
        return new Version(ByteUtils.getUint8FromBuffer(buf).intValue(),
                ByteUtils.getUint8FromBuffer(buf).intValue());
    }

    public static AppMetadata fromInputStream (InputStream stream) throws IOException {
        // The header size is fixed at 128 bytes, and every field below is decoded from this array
        // rather than from the stream.
        byte[] appHeader = new byte[128];

        BufferedInputStream inputStream = new BufferedInputStream(stream);
        inputStream.read(appHeader, 0, appHeader.length);

        ByteBuffer b = ByteBuffer.wrap(appHeader);
        // ByteBuffer defaults to big-endian; switching to little-endian here applies to every
        // multi-byte read made through b afterwards.
        b.order(ByteOrder.LITTLE_ENDIAN);

        byte[] magic = new byte[8];
        // Reading the eight magic bytes also moves the buffer position to the first version field.
        b.get(magic);

        // Arrays.equals needs both equal length and equal content; on a mismatch a warning is
        // logged and null is returned without decoding any other field.
        if (!Arrays.equals(MAGIC, magic)) {
            DebugUtils.wlog("PblAndroid", "Failed to read app header magic");
            return null;
        }

        AppMetadata md = new AppMetadata();
        // The fields are read in header order from the shared buffer b, so the sequence of calls
        // must follow the byte layout. The app name and company name are each read with a length
        // of 32.
        md.setStructVersion(getVersion(b))
                .setSdkVersion(getVersion(b))
                .setAppVersion(getVersion(b))
                .setAppSize(ByteUtils.getUint16FromBuffer(b))
                .setOffset(ByteUtils.getUint32FromBuffer(b))
                .setCrc(ByteUtils.getUint32FromBuffer(b))
                .setAppName(ByteUtils.getStringFromBuffer(b, 32))
                .setCompanyName(ByteUtils.getStringFromBuffer(b, 32))
                .setIconResourceId(ByteUtils.getUint32FromBuffer(b))
                .setSymbolTableAddr(ByteUtils.getUint32FromBuffer(b))
                .setFlags(ByteUtils.getUint32FromBuffer(b))
                .setRelocationTableAddr(ByteUtils.getUint32FromBuffer(b))
                .setNumRelocationEntries(ByteUtils.getUint32FromBuffer(b))
                .setUuid(ByteUtils.bytes2uuid(b));

        return md;
    }

}
