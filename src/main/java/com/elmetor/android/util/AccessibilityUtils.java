/*
 * Reads the device's secure settings to tell whether the app's own accessibility service is
 * switched on.
 */
package com.elmetor.android.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityUtils {

    /**
     * Flattened component name: the package, a slash, then the class, matching how entries appear
     * in the enabled-services setting.
     */
    private static final String PEBBLE_ACCESSIBILITY_SERVICE = "com.elmetor.android/com.elmetor.android.receivers.PebbleAccessibilityService";

    private AccessibilityUtils() {}

    /**
     * Determine if the PebbleAccessibilityService is enabled in the device settings
     *
     * @param context context used to read the secure settings
     * @return True if enabled, otherwise false
     */
    public static boolean isPebbleAccessibilityEnabled(Context context) {
        // Stays 0 if the setting is missing, so such a device reports false rather than throwing.
        int accessibilityEnabled = 0;
        boolean accessibilityFound = false;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            DebugUtils.dlog("PblAndroid", "Could not find setting: " + Settings.Secure.ACCESSIBILITY_ENABLED);
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The services list is read only when accessibility as a whole is on (value 1); a null
        // list also yields false.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
                splitter.setString(settingValue);
                // The setting is one colon-separated string; each entry is compared ignoring case,
                // and the loop stops at the first match.
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();

                    if (accessibilityService.equalsIgnoreCase(PEBBLE_ACCESSIBILITY_SERVICE)) {
                        accessibilityFound = true;
                        break;
                    }
                }
            }
        }
        return accessibilityFound;
    }

}
