/*
 * Keeps a few details of the most recently connected watch in a dedicated SharedPreferences file
 * named LastConnectedPebble. update writes all five values in one editor commit, and the getters
 * read them back individually, returning an empty string for any key that was never written.
 */
package com.elmetor.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetor.android.util.ByteUtils;

public class LastConnectedPebble {

    public static final String SHARED_PREFS_FILE_NAME = "LastConnectedPebble";
    private final SharedPreferences mSharedPreferences;
    private static final String FW_VERSION_KEY = "firmwareVersion";
    private static final String PRF_VERSION_KEY = "recoveryVersion";
    private static final String SERIAL_NUMBER_KEY = "serialNumber";
    private static final String BT_ADDRESS = "BTAddress";
    private static final String HW_VERSION_KEY = "hardwareVersion";

    public LastConnectedPebble(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
    }

    /**
     * All five keys are written in one editor, and commit() stores them synchronously. The
     * returned boolean is commit's success flag.
     */
    public boolean update(String firmwareVersion, String prfVersion, String serialNumber, byte[] BTAddress, String hardwareVersion) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putString(FW_VERSION_KEY, firmwareVersion);
        editor.putString(PRF_VERSION_KEY, prfVersion);
        editor.putString(SERIAL_NUMBER_KEY, serialNumber);
        editor.putString(HW_VERSION_KEY, hardwareVersion);
        // The BTAddress bytes are stored as ByteUtils.hexDump output, with all whitespace removed
        // and letters uppercased.
        String strBTAddress = ByteUtils.hexDump(BTAddress).replaceAll("\\s+", "").toUpperCase();
        editor.putString(BT_ADDRESS, strBTAddress);
        return editor.commit();
    }

    public String getFirmwareVersion() {
        return this.getStringOrDefault(FW_VERSION_KEY);
    }

    public String getRecoveryVersion() {
        return this.getStringOrDefault(PRF_VERSION_KEY);
    }

    public String getSerialNumber() {
        return this.getStringOrDefault(SERIAL_NUMBER_KEY);
    }

    public String getHardwareVersion() {
        return this.getStringOrDefault(HW_VERSION_KEY);
    }

    public String getBTAddress() {
        return this.getStringOrDefault(BT_ADDRESS);
    }

    /**
     * Returns "" rather than null when the key is absent, so every getter gives an empty string
     * before the first update.
     */
    private String getStringOrDefault(String key) {
        return mSharedPreferences.getString(key, "");
    }

    @Override
    public String toString() {
        return String.format("<LastConnectedPebble: hardwareVersion=%s; firmwareVersion=%s; recoveryVersion=%s, serialNumber=%s, BTAddress=%s>",
                this.getHardwareVersion(), this.getFirmwareVersion(),  this.getRecoveryVersion(),  this.getSerialNumber(), this.getBTAddress());
    }
}
