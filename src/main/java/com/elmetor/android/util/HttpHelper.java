/*
 * Wraps the Ion HTTP library for GET and POST requests, in callback and blocking forms. The
 * callback forms pass a PebbleFutureCallback to Ion, which routes the outcome to
 * ExecutionStatusListener.onError or onCompleted. The blocking forms call get() on Ion's future
 * and return null when any exception is thrown. When a token is given, addAuthHeaderForToken adds
 * a Bearer Authorization header, and extra headers are added only if their value is not blank.
 * POST bodies are sent as JSON objects.
 */
package com.elmetor.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.PebbleApplication;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpHelper {

    private final static String TAG = HttpHelper.class.getSimpleName();

    public interface CompletionListener {
        public void onComplete();
    }

    public interface ExecutionStatusListener {

        public void onCompleted(String response);

        public void onError(Exception e);

    }

    /**
     * Turns Ion's single (exception, result) callback into the listener's two methods; an
     * exception takes priority, and with a null listener the outcome is dropped.
     */
    private static class PebbleFutureCallback implements FutureCallback<String> {

        private ExecutionStatusListener mListener;

        public PebbleFutureCallback(ExecutionStatusListener listener) {
            mListener = listener;
        }

        @Override
        public void onCompleted(Exception e, String response) {
            if (mListener != null) {
                if (e != null) {
                    mListener.onError(e);
                } else {
                    mListener.onCompleted(response);
                }
            }
        }

    }

    /**
     * Plain GET with no auth or extra headers; the body reaches the listener as a string.
     */
    public static void executeGetOnServer(final Context context, final String url,
                                          final ExecutionStatusListener listener) {
        DebugUtils.dlog(TAG, "executeGetOnServer - url:" + url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new PebbleFutureCallback(listener));

    }


    /**
     * GET with an optional Bearer token and extra headers.
     */
    public static void executeGetOnServer(final Context context, final String url, final String authToken,
                                          final List<KeyValuePair> headers, final ExecutionStatusListener listener) {
        DebugUtils.dlog(TAG, "executeGetOnServer - url:" + url);
        Builders.Any.B  builder = Ion.with(context).load(url);

        addAuthHeaderForToken(builder, authToken);

        if (headers != null && headers.size() > 0) {
            for(KeyValuePair keyValuePair: headers) {
                DebugUtils.dlog(TAG, "HEADER: " + keyValuePair);
                // Pairs whose value is null or only whitespace are skipped; for example, a pair
                // ("X-Id", "  ") sends no header.
                if (keyValuePair.value != null && !keyValuePair.value.trim().isEmpty()) {
                    builder.addHeader(keyValuePair.key, keyValuePair.value);
                }
            }
        }

        builder.asString().setCallback(new PebbleFutureCallback(listener));

    }

    public static String executeWaitGetOnServerAsString(final Context context, final String url, final String authToken,
                                                        final List<KeyValuePair> headers) {
        // Passes Integer.MAX_VALUE seconds, so the call waits until Ion finishes or fails.
        return executeWaitGetOnServerAsString(context, url, authToken, headers, Integer.MAX_VALUE);
    }


    public static String executeWaitGetOnServerAsString(final Context context, final String url, final String authToken,
                                                        final List<KeyValuePair> headers, final int timeoutForServerResponse) {

        // A timeout below 1 means no limit: 0 or -5 become Integer.MAX_VALUE seconds, while 30
        // stays 30 seconds.
        int timeoutInSeconds = timeoutForServerResponse < 1 ? (int) Integer.MAX_VALUE :  timeoutForServerResponse;

        DebugUtils.dlog(TAG, "executeGetOnServer - url:" + url);
        Builders.Any.B  builder = Ion.with(context).load(url);

        addAuthHeaderForToken(builder, authToken);

        if (headers != null && headers.size() > 0) {
            for(KeyValuePair keyValuePair: headers) {
                DebugUtils.dlog(TAG, "HEADER: " + keyValuePair);
                if (keyValuePair.value != null && !keyValuePair.value.trim().isEmpty()) {
                    builder.addHeader(keyValuePair.key, keyValuePair.value);
                }
            }
        }

        String rv = null;

        try {
            // Blocks the calling thread. A timeout, network error or interruption is logged and
            // leaves rv null, so a null return stands for any failure.
            rv = builder.asString().get(timeoutInSeconds, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            DebugUtils.logException(e);
        }

        return rv;

    }

    /**
     * Blocking GET whose reply is parsed as a JSON object, with no timeout of its own; any
     * exception thrown by the request or parse gives null.
     */
    public static JsonObject executeWaitForJsonGetOnServerEx(final Context context, final String url,
                                                             final String accessToken) {

        DebugUtils.dlog(TAG, "executeGetOnServer - url:" + url);

        JsonObject jsonResponse = null;

        try {
            Builders.Any.B request = Ion.with(context).load(url);
            addAuthHeaderForToken(request, accessToken);
            jsonResponse = request.
                    asJsonObject().
                    get();
        } catch (Exception e) {
            // Any failure results in a null response
        }

        return jsonResponse;

    }

    protected static void addAuthHeaderForToken(Builders.Any.B request, final String accessToken) {
        // A null or empty token adds no header, so the request is sent without authorization.
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    public static void executePostOnServer(final Context context, final String url, final String accessToken, HashMap<String, String> postParams,
                                           final ExecutionStatusListener listener) {

        JsonObject json = new JsonObject();
        // Builds a flat JSON object of string properties, skipping null or empty values; for
        // example, {a:"1", b:""} sends {"a":"1"}. A null or empty map sends {}.
        if (postParams != null && postParams.size() > 0) {

            for (String key : postParams.keySet()) {
                String value = postParams.get(key);
                if (!TextUtils.isEmpty(value)) {
                    json.addProperty(key, value);
                }
            }

        }

        DebugUtils.dlog(TAG, "executePostOnServer - url:" + url + " params:" + json.toString());

        Builders.Any.B request = Ion.with(context).load(url);
        addAuthHeaderForToken(request, accessToken);
        request.setJsonObjectBody(json)
                .asString()
                .setCallback(new PebbleFutureCallback(listener));
    }

    public static void executePostOnServer(final Context context, final String url, HashMap<String, String> postParams,
                                           final ExecutionStatusListener listener) {
        // Passes a null token, so no Authorization header is added.
        HttpHelper.executePostOnServer(context, url, null, postParams, listener);
    }

    /**
     * Posts the given JSON, or {} when it is null, with no auth header; a null context falls back
     * to the application context.
     */
    public static void executePostOnServerEx(final Context context, final String url, final JsonObject postParamsAsJsonObject,
                                             final ExecutionStatusListener listener) {
        final JsonObject json = (postParamsAsJsonObject == null) ? new JsonObject() : postParamsAsJsonObject;

        DebugUtils.dlog(TAG, "executePostOnServer - url:" + url + " params:" + json.toString());

        Ion.with( (context == null) ?  PebbleApplication.getAppContext() : context ).load(url)
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new PebbleFutureCallback(listener));
    }

    /**
     * Blocking POST that returns the parsed JSON reply, or null on any exception. As in the
     * callback Ex form, a null context falls back to the application context and a null body
     * becomes {}.
     */
    public static JsonObject executeWaitForJsonPostOnServerEx(final Context context, final String url, final String accessToken,
                                                                           final JsonObject postParamsAsJsonObject) {

        final JsonObject json = (postParamsAsJsonObject == null) ? new JsonObject() : postParamsAsJsonObject;

        DebugUtils.dlog(TAG, "executePostOnServer - url:" + url + " params:" + json.toString());

        JsonObject jsonResponse = null;

        try {
            Builders.Any.B request = Ion.with((context == null) ? PebbleApplication.getAppContext() : context).load(url);
            addAuthHeaderForToken(request, accessToken);
            jsonResponse = request.setJsonObjectBody(json)
                    .asJsonObject()
                    .get();

        } catch (Exception e) {
            // Whatever the error it is both an error condition as well as a failure response condition
        }
        return jsonResponse;
    }

    /**
     * Header name and value; toString is what the header loops log, and it includes the value.
     */
    public static class KeyValuePair {

        public String key;
        public String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return new StringBuffer()
                    .append("key:")
                    .append(key)
                    .append(", value:")
                    .append(value)
                    .toString();
        }
    }

}
