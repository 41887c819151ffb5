package com.elmetor.android.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PendingRequestsHelper {

    /**
     * These are two separate static stores, one keyed by uuid and one by transaction id, and they
     * live as long as the process. They are plain HashMaps with no locking, so calls from several
     * threads need outside synchronization. Adding under an existing key replaces the earlier
     * request.
     */
    private static Map<String, JSONObject> msRequestsMap = new HashMap<String, JSONObject>();
    private static Map<String, JSONObject> msTryRequestsMap = new HashMap<String, JSONObject>();

    /*
     * Add a JSON request to the Map.
     * Returns false, without adding, if the key is empty or the request is null.
     */
    public static boolean addRequest(String uuid, JSONObject requestJSON) {
        if (TextUtils.isEmpty(uuid) || requestJSON == null) {
            return false;
        }
        msRequestsMap.put(uuid, requestJSON);
        return true;
    }

    /*
     * Add a JSON try request to the Map.
     * Returns false, without adding, if the key is empty or the request is null.
     */
    public static boolean addTryRequest(String transactionid, JSONObject requestJSON) {
        if (TextUtils.isEmpty(transactionid) || requestJSON == null) {
            return false;
        }
        msTryRequestsMap.put(transactionid, requestJSON);
        return true;
    }

    /*
     * Retrieve a JSON request from the Map.
     * If the UUID exists in the Map the request will be returned and removed from the Map.
     * Users should remember to re-add the JSON into the Map manually, if the retrieval was unsuccessful.
     * Returns null for an empty uuid.
     */
    public static JSONObject getRequestAndRemove(String uuid) {
        JSONObject requestJSON = null;
        if (TextUtils.isEmpty(uuid)) {
            return requestJSON;
        }
        // A key that is not in the map also gives null.
        return msRequestsMap.remove(uuid);
    }

    /*
     * Retrieve a JSON try request from the Map.
     * If the key exists in the Map the request will be returned and removed from the Map.
     * Users should remember to re-add the JSON into the Map manually, if the retrieval was unsuccessful.
     * Returns null for an empty key.
     */
    public static JSONObject getTryRequestAndRemove(String key) {
        JSONObject requestJSON = null;
        if (TextUtils.isEmpty(key)) {
            return requestJSON;
        }
        return msTryRequestsMap.remove(key);
    }

    /*
     * Retrieve a boolean which specifies whether this transaction id has a pending try (not success/fail) request.
     * Returns false for an empty transactionid.
     */
    public static boolean hasTryRequest(String transactionid) {
        boolean hasRequest = false;
        if (TextUtils.isEmpty(transactionid)) {
            return hasRequest;
        }
        // Null values are never stored, so a non-null get is equivalent to containsKey. Unlike the
        // getters above, this check leaves the request in the map.
        return (msTryRequestsMap.get(transactionid) != null);
    }
}
