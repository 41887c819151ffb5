/*
 * Decodes the body of a debug stats reply as a run of uint32 values and names each value by its
 * position, using an index-to-name table fetched as JSON. addStatsFromBuffer asks getStatNameById
 * for each name, which relies on getStatNames. getStatNames consults the HTTP response cache and
 * re-parses the JSON with Gson only when the cache reports a new update or nothing has been parsed
 * yet. The response cache and the parsed table are static, so all instances share them.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpResponseCache;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;
import com.google.common.primitives.UnsignedInteger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Represents body of a response to a request for debug stats on the Pebble.
 * Note this cannot be sent by itself - must be added to {@link DebugStatsMessageResponse} via
 * {@link DebugStatsMessageResponse#addStatsFromBuffer(java.nio.ByteBuffer)} (usually when response is received from Pebble)
 *
 */
public class DebugStatsMessageResponseBody {
    private static final String DEBUG_STATS_URI = "http://firmware.example/stats.json";
    /**
     * The cached name-list response lives for one hour, converted here to 3,600,000 milliseconds.
     */
    private static HttpResponseCache responseCache =  HttpResponseCache.getResponseCacheWithTTL(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS));
    /**
     * Last parsed index-to-name map. getStatNames replaces it whenever the cache's update time
     * changes during a fetch.
     */
    private static Map<Integer, String> cachedStatNames = null;

    // Order must be preserved
    private final LinkedHashMap<String, UnsignedInteger> mStats = new LinkedHashMap<String, UnsignedInteger>();

    public void addStatsFromBuffer(ByteBuffer buf) {
        // A length not divisible by 4 discards the whole buffer; for example, 10 bytes stores
        // nothing rather than two stats.
        if (buf.remaining() % 4 != 0) {
            DebugUtils.elog("PblAndroid", "Stats message buffer is not a multiple of uint32");
            return;
        }

        while (buf.remaining() >= 4) {
            // The next stat index is the number of stats already stored, so numbering continues
            // across buffers. If no name table is available, the remaining bytes are left unread.
            final String statName = getStatNameById(mStats.size());
            if (statName == null) {
                // We couldn't retrieve the list of stat names - just bail
                return;
            }
            final UnsignedInteger stat = ByteUtils.getUint32FromBuffer(buf);
            mStats.put(statName, stat);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Iterates in insertion order, which the LinkedHashMap keeps, and prints one "name,value"
        // line per stat.
        for (String key : mStats.keySet()) {
            sb.append(key).append(",");
            sb.append(mStats.get(key).toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns null only when no name table is available at all. An index missing from the table
     * yields "unknown".
     */
    public static String getStatNameById (int index) {
        String statName;
        final Map<Integer, String> statNames = getStatNames();
        if (statNames == null) {
            return null;
        }

        if (!statNames.containsKey(index)) {
            // Unknown stat name
            statName = "unknown";
        } else {
            statName = statNames.get(index);
        }

        return statName;
    }

    /**
     * Get the stat names from the server.  If the list of names has been updated since the previous request
     * and the cache hasn't been flushed, build the new list and update the cache.  Otherwise return the
     * cached name list.
     */
    public static Map<Integer, String> getStatNames() {
        Map<Integer, String> statNames = null;
        boolean isCacheHit = false;  // Assume we will have to refresh the cache
        // The cache's update time is read before and after getResponse. If it changed, the call
        // fetched a fresh response, so the cached map is rebuilt.
        final long lastCacheUpdate = responseCache.getLastUpdate();
        // The URL is read from preferences under PREF_KEY_DEBUG_STATS_URL, with DEBUG_STATS_URI
        // passed as the default.
        final String debugStatsMapJson = responseCache.getResponse(new PebblePreferences().getStringData(WebservicesConstants.PREF_KEY_DEBUG_STATS_URL, DEBUG_STATS_URI), false);
        if (debugStatsMapJson == null) {
            DebugUtils.elog("PblAndroid", "Unable to retrieve stat names from server");
        } else {
            // Otherwise, check if the cache was updated
            isCacheHit = responseCache.getLastUpdate() == lastCacheUpdate;
            if (cachedStatNames == null || !isCacheHit) {
                // cached stat names don't exist OR we've seen an update to the stats list
                cachedStatNames = null;
                // If the JSON fails to parse, cachedStatNames stays null, and the next call parses
                // the cached response again.
                cachedStatNames = getStatNamesFromJson(debugStatsMapJson);
                statNames = cachedStatNames;
            } else {
                // Cached map exists and wasn't updated - return it
                statNames = cachedStatNames;
            }
        }
        return statNames;
    }

    /**
     * Gson converts the JSON object keys to Integer, so {"0":"a","1":"b"} maps index 0 to "a".
     * Malformed JSON is logged and returns null.
     */
    public static Map<Integer, String> getStatNamesFromJson(final String debugStatsMapJson) {
        Map<Integer, String> statNames = null;
        try {
            final Type type = new TypeToken<HashMap<Integer, String>>() {}.getType();
            statNames = new Gson().fromJson(debugStatsMapJson, type);
        } catch (JsonSyntaxException jse) {
            DebugUtils.elog("PblAndroid", "Unable to parse response", jse);
        }

        return statNames;
    }
}
