package com.elmetor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Describes the phone the app runs on.
 */
public class AndroidDeviceInfo {

    private static final String PREFS_FILE_NAME = "android_device_info";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * A random UUID made on the first call and kept in the app's private preferences, so it stays
     * the same for this phone until the app's data is cleared.
     */
    public String getDeviceUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    /** The name the user gave the phone (its Bluetooth name), else its model. */
    public String getDeviceName(Context context) {
        String name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        return (name == null) ? Build.MODEL : name;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
