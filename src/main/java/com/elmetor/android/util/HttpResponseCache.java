/*
 * Fetches a URI's body with an HTTP GET and keeps the most recent successful body in memory. It
 * serves that body again for the same URI until CACHE_TTL milliseconds have passed since it was
 * fetched. Only one entry is held: the URI, the body and the fetch time. A different URI, or force
 * set to true, fetches again and replaces the entry. Any failure logs, returns null and leaves the
 * previous entry as it was.
 */
package com.elmetor.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The primary design intent of this class is so that the same (or similar) network request
 * will be cached according to some TTL (relative to the initial request, not
 * according to when it's read).
 */
public class HttpResponseCache {

    private long mLastUpdate = 0;
    private String mRequestedUri = null;
    private String mCachedResponse = null;
    /**
     * Maximum age in milliseconds, counted from the fetch time and not from when the entry is
     * read.
     */
    private final long CACHE_TTL;

    private HttpResponseCache(long cache_ttl) {
        CACHE_TTL = cache_ttl;
    }

    public static HttpResponseCache getResponseCacheWithTTL(long milliseconds) {
        return new HttpResponseCache(milliseconds);
    }

    public String getResponse(String uri, boolean force) {
        String result = null;
        // Example: with a TTL of 60000 and a fetch at t=1000, a call at t=40000 for the same uri
        // gives 39000 < 60000 and reuses the body; at t=61000 the age is 60000, which is not below
        // the TTL, so it fetches. A null uri never matches the cache.
        boolean useCache = !force && uri != null && uri.equals(mRequestedUri) && mCachedResponse != null
                && (System.currentTimeMillis() - mLastUpdate) < CACHE_TTL;

        if (useCache) {
            result = mCachedResponse;
        } else {
            try {
                HttpUriRequest request = new HttpGet(uri);
                HttpResponse httpResponse = new DefaultHttpClient().execute(request);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    int dataLength = (int) httpResponse.getEntity().getContentLength();
                    // A length of zero, or the negative value HttpEntity reports when the length
                    // is unknown, takes the null path below without storing anything.
                    if (dataLength > 0) {
                        // The buffer starts at the reported content length, so a typical body does
                        // not need to be resized.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(dataLength);
                        httpResponse = new DefaultHttpClient().execute(new HttpGet(uri));
                        httpResponse.getEntity().writeTo(byteArrayOutputStream);
                        result = byteArrayOutputStream.toString();
                    } else {
                        DebugUtils.elog("PblAndroid",
                                "Response from server is null.");
                        return null;
                    }

                } else {
                    DebugUtils.elog("PblAndroid",
                            "Response from server is not OK: "
                                    + responseCode);
                    return null;
                }
            } catch (ClientProtocolException e) {
                DebugUtils.elog("PblAndroid",
                        "Unable to retrieve response from server", e);
                return null;
            } catch (IOException e) {
                DebugUtils.elog("PblAndroid",
                        "Unable to retrieve response from server, IO issue ", e);
                return null;
            }

            // Only reached after a successful read, because every failure path returns early, so
            // the stored time is always the time of a real fetch.
            mCachedResponse = result;
            mRequestedUri = uri;
            mLastUpdate = System.currentTimeMillis();
        }

        return result;
    }

    public long getLastUpdate() {
        return mLastUpdate;
    }

    public void clearCache() {
        // Dropping only the body is enough to force the next fetch, since useCache requires a
        // non-null body; mRequestedUri and mLastUpdate keep their values.
        mCachedResponse = null;
    }

    public String getCachedResponse() {
        return mCachedResponse;
    }

}
