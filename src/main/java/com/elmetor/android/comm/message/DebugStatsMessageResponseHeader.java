/*
 * Parses and prints the header that opens a debug stats reply. The header is read in this order: a
 * length-prefixed version string, four flag bytes, a 64-bit tick count and a 32-bit timestamp. The
 * numbers use ByteUtils' unsigned readers, so values above the signed range print correctly.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.ByteUtils;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;

import java.nio.ByteBuffer;

/**
 * Represents the full header of a response to a request for debug stats on the Pebble
 *
 */
public class DebugStatsMessageResponseHeader {
    private final String mVersionString;
    private final byte[] mFlags;
    private final UnsignedLong mTickCount;
    private final UnsignedInteger mTimestamp;

    DebugStatsMessageResponseHeader(String versionString, byte[] flags, UnsignedLong tickCount, UnsignedInteger timestamp) {
        mVersionString = versionString;
        mFlags = flags;
        mTickCount = tickCount;
        mTimestamp = timestamp;
    }

    public static DebugStatsMessageResponseHeader fromBuffer(ByteBuffer buf) {
        // The one-byte length allows a version string of 0 to 255 bytes. For example, a length
        // byte of 5 consumes the next 5 bytes, making the whole header 1 + 5 + 4 + 8 + 4 = 22
        // bytes.
        final UnsignedInteger versionStringLength = ByteUtils.getUint8FromBuffer(buf);
        final String versionString = ByteUtils.getStringFromBuffer(buf, versionStringLength.intValue());
        final byte[] flags = new byte[4];
        // The flags are consumed to keep the position aligned, but toString does not print them.
        buf.get(flags, 0, 4);
        final UnsignedLong tickCount = ByteUtils.getUint64FromBuffer(buf);
        final UnsignedInteger timestamp = ByteUtils.getUint32FromBuffer(buf);
        return new DebugStatsMessageResponseHeader(versionString, flags, tickCount, timestamp);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("version_string,").append(mVersionString).append("\n");
        sb.append("tick_count,").append(mTickCount.toString()).append("\n");
        sb.append("timestamp,").append(mTimestamp.toString()).append("\n");
        return sb.toString();
    }
}
