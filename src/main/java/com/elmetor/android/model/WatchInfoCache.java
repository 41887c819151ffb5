/*
 * Process-wide static cache of the latest AppBankStatus and VersionsResponse, each paired with the
 * wall-clock time it was last set. Until a setter runs, the getters return null and the timestamps
 * 0.
 */
package com.elmetor.android.model;

import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.VersionsResponse;

public final class WatchInfoCache {

    // utils
    private WatchInfoCache() {}


    // AppBankStatus
    private static AppBankStatus mAppBankStatus;
    private static long mAppBankStatusUpdatedAt;

    public static AppBankStatus getAppBankStatus() {
        return mAppBankStatus;
    }

    public static void setAppBankStatus(AppBankStatus appBankStatus) {
        // The timestamp is taken on every set, including when null is stored, so it records the
        // last update rather than the last non-null value.
        mAppBankStatusUpdatedAt = System.currentTimeMillis();
        mAppBankStatus = appBankStatus;
    }

    public static long getAppBankStatusUpdatedAt() {
        return mAppBankStatusUpdatedAt;
    }


    // VersionsResponse
    private static VersionsResponse mVersionsResponse;
    private static long mVersionsResponseUpdatedAt;

    public static VersionsResponse getVersionsResponse() {
        return mVersionsResponse;
    }

    public static void setVersionsResponse(VersionsResponse versionsResponse) {
        mVersionsResponseUpdatedAt = System.currentTimeMillis();
        mVersionsResponse = versionsResponse;
    }

    public long getVersionsResponseUpdatedAt() {
        return mVersionsResponseUpdatedAt;
    }

}
