package com.elmetor.android;

import com.elmetor.android.util.PebblePreferences;

/**
 * Which switchable features are on.
 */
public class Features {

    private Features() {
    }

    /**
     * Analytics data logged by the watch follows the user's analytics opt-in.
     */
    public static Feature getWatchAnalytics() {
        return PebblePreferences.pebblePreferences().shouldCollectUsageData() ? Feature.ON : Feature.OFF;
    }
}
