package com.elmetor.android.testability;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

public class Emulator {
    /**
     * Returns true if the current system is a non-bluetooth-capable Android
     * emulator.
     */
    public static boolean isNonBluetoothEmulator() {
        // All four checks must hold. A real device that lacks a Bluetooth adapter is not treated
        // as an emulator.
        return (BluetoothAdapter.getDefaultAdapter() == null && Build.MODEL.toLowerCase().contains("sdk")
                && Build.MANUFACTURER.equals("unknown") && Build.BRAND.contains("generic"));
    }
}
