/*
 * Builds up a debug stats reply that may arrive over several buffers. The first buffer passed in
 * is parsed for the header, and then every buffer, the first included, feeds its remaining bytes
 * to the body. toString prints the header lines followed by the body lines, or an empty string if
 * no header was ever parsed.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.DebugUtils;

import java.nio.ByteBuffer;

/**
 * Represents response to a debug stats query
 *
 */
public class DebugStatsMessageResponse {

    private DebugStatsMessageResponseHeader mHeader = null;
    private final DebugStatsMessageResponseBody mBody = new DebugStatsMessageResponseBody();

    public void addStatsFromBuffer(ByteBuffer buf) {
        // Only the first call parses a header, and every later buffer is read as body only, so
        // buffers must be passed in arrival order.
        if (mHeader == null) {
            DebugUtils.dlog("PblAndroid", "Adding debug stats response header");
            mHeader = DebugStatsMessageResponseHeader.fromBuffer(buf);
        }

        if (buf == null) {
            DebugUtils.elog("PblAndroid", "Cannot add stats from null buffer");
        } else {
            mBody.addStatsFromBuffer(buf);
        }

    }

    public String toString() {
        String s = "";
        if (mHeader == null) {
            DebugUtils.elog("PblAndroid", "Null header in stats response; cannot convert to string");
            return s;
        }
        return mHeader.toString() + mBody.toString();
    }

}
