package com.elmetor.android.util;

import com.elmetor.android.comm.message.PebbleMessage;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Readers and writers for the watch's binary fields.
 *
 * The getUintNFromBuffer readers use the buffer's own byte order and advance its position; a
 * buffer too short for the read throws BufferUnderflowException. UUIDs are always 16 bytes, most
 * significant byte first, whatever the buffer's order. The int writers are big-endian.
 */
public final class ByteUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom sRandom = new SecureRandom();

    private ByteUtils() {}

    public static UnsignedInteger getUint8FromBuffer(ByteBuffer buf) {
        return UnsignedInteger.fromIntBits(buf.get() & 0xFF);
    }

    public static UnsignedInteger getUint16FromBuffer(ByteBuffer buf) {
        return UnsignedInteger.fromIntBits(buf.getShort() & 0xFFFF);
    }

    public static UnsignedInteger getUint32FromBuffer(ByteBuffer buf) {
        return UnsignedInteger.fromIntBits(buf.getInt());
    }

    public static UnsignedLong getUint64FromBuffer(ByteBuffer buf) {
        return UnsignedLong.fromLongBits(buf.getLong());
    }

    /**
     * One byte; any non-zero value is true.
     */
    public static boolean getBooleanFromBuffer(ByteBuffer buf) {
        return buf.get() != 0;
    }

    public static byte[] getBytesFromBuffer(ByteBuffer buf, int length) {
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Consumes exactly length bytes (a fixed-size char field) and returns the UTF-8 text before
     * the first zero byte, or all of it when there is none.
     */
    public static String getStringFromBuffer(ByteBuffer buf, int length) {
        byte[] bytes = getBytesFromBuffer(buf, length);
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, UTF8);
    }

    /**
     * Reads 16 bytes, most significant first.
     */
    public static UUID bytes2uuid(ByteBuffer buf) {
        byte[] b = getBytesFromBuffer(buf, 16);
        ByteBuffer bigEndian = ByteBuffer.wrap(b);
        return new UUID(bigEndian.getLong(), bigEndian.getLong());
    }

    /**
     * 16 bytes, most significant first.
     */
    public static byte[] uuid2bytes(UUID uuid) {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(uuid.getMostSignificantBits());
        b.putLong(uuid.getLeastSignificantBits());
        return b.array();
    }

    public static byte[] int2bytes(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    public static byte[] unsignedInt2bytes(UnsignedInteger i) {
        return int2bytes(i.intValue());
    }

    /**
     * Four random bytes, used to match a request with its reply.
     */
    public static byte[] randomCookie() {
        byte[] cookie = new byte[4];
        sRandom.nextBytes(cookie);
        return cookie;
    }

    /**
     * A length byte followed by at most 255 bytes of UTF-8 text.
     */
    public static void writePascalString(PebbleMessage msg, String s) {
        writePascalString(msg, s, 255);
    }

    /**
     * A length byte followed by the UTF-8 text, cut to at most maxLength bytes without splitting a
     * character. A null string is written as the empty string.
     */
    public static void writePascalString(PebbleMessage msg, String s, int maxLength) {
        byte[] bytes = (s == null ? "" : s).getBytes(UTF8);
        int length = Math.min(bytes.length, Math.min(maxLength, 255));
        while (length > 0 && length < bytes.length && (bytes[length] & 0xC0) == 0x80) {
            length--;
        }
        msg.addBytes(Byte.valueOf((byte) length));
        msg.addBytes(bytes, length);
    }

    /**
     * Exactly length bytes: the UTF-8 text, cut or padded with zero bytes.
     */
    public static void writeFixedLengthString(PebbleMessage msg, String s, int length) {
        msg.addBytes(Arrays.copyOf(s.getBytes(UTF8), length));
    }

    /**
     * The UTF-8 text followed by a zero byte.
     */
    public static void writeNullTerminatedString(PebbleMessage msg, String s) {
        msg.addBytes(s.getBytes(UTF8));
        msg.addBytes(Byte.valueOf((byte) 0));
    }

    /**
     * Two lower-case hex digits per byte, separated by spaces: {0x0a, 0x1b} gives "0a 1b".
     */
    public static String hexDump(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, bytes.length);
    }

    /**
     * Upper-case hex of the first length bytes, with no separators.
     */
    public static String byteArrayToHexString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
