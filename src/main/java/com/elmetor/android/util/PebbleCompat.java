package com.elmetor.android.util;

import android.os.Build;

/**
 * Checks for phones that differ from stock Android in ways the app cares about.
 */
public class PebbleCompat {

    private PebbleCompat() {}

    /** Amazon's Kindle Fire tablets: maker "Amazon", model "Kindle Fire" or "KF..." */
    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF"));
    }

    /** The package of the phone's built-in mail app: HTC ships its own, others the stock one. */
    public static String getDefaultMailApp() {
        if ("HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
            return "com.htc.android.mail";
        }
        return "com.android.email";
    }
}
