/*
 * Captures a snapshot of device, OS, app, last connected watch and preference details as immutable
 * public fields. getSupportInfo is the usual entry point. It reads Android Build constants, the
 * os.version system property, the last connected Pebble record, the accessibility check and two
 * preference values, then passes them positionally to the constructor.
 */
package com.elmetor.android.model;

import android.content.Context;
import android.os.Build;

import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.PebblePreferences;

public class SupportInfo {

    public final String deviceModel;
    public final String deviceManufacturer;
    public final String deviceBrand;
    /**
     * Filled from the os.version system property, which on Android reports the kernel version.
     */
    public final String deviceKernel;
    public final String osVersion;
    /**
     * Numeric API level from Build.VERSION.SDK_INT, while osVersion holds the release string.
     */
    public final int sdkVersion;
    public final String pebbleAppVersion;

    public final String pebbleSerialNumber;
    public final String pebbleBTAddress;
    public final String pebbleFwVersion;
    public final String pebbleRecoveryVersion;

    public final boolean accessibilityServiceEnabled;

    public final String releaseChannel;
    public final boolean dontAutoConnect;

    public SupportInfo(String deviceModel, String deviceManufacturer, String deviceBrand,
                       String deviceKernel, String osVersion, int sdkVersion, String pebbleAppVersion,
                       String pebbleSerialNumber, String pebbleBTaddress, String pebbleFwVersion,
                       String pebbleRecoveryVersion, boolean accessibilityServiceEnabled,
                       String releaseChannel, boolean dontAutoConnect) {
        this.deviceModel            = deviceModel;
        this.deviceManufacturer     = deviceManufacturer;
        this.deviceBrand            = deviceBrand;
        this.deviceKernel           = deviceKernel;
        this.osVersion              = osVersion;
        this.sdkVersion             = sdkVersion;
        this.pebbleAppVersion       = pebbleAppVersion;

        this.pebbleSerialNumber     = pebbleSerialNumber;
        this.pebbleBTAddress        = pebbleBTaddress;
        this.pebbleFwVersion        = pebbleFwVersion;
        this.pebbleRecoveryVersion  = pebbleRecoveryVersion;

        this.accessibilityServiceEnabled = accessibilityServiceEnabled;

        this.releaseChannel         = releaseChannel;
        this.dontAutoConnect        = dontAutoConnect;
    }

    public static SupportInfo getSupportInfo(Context ctx, String appVersion) {
        // Watch serial, Bluetooth address, firmware and recovery versions all come from this
        // record of the last connected watch.
        LastConnectedPebble lastConnectedPebble = new LastConnectedPebble(ctx);
        PebblePreferences preferences = new PebblePreferences(ctx);
        String kernel = System.getProperty("os.version");

        // Arguments are positional and must follow the constructor's parameter order. The release
        // channel is read from the PebblePreferences built on ctx and stored by enum constant
        // name. The auto-connect flag comes through the static PebblePreferences accessor instead.
        return new SupportInfo(
                android.os.Build.MODEL, android.os.Build.MANUFACTURER, android.os.Build.BRAND,
                kernel, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                appVersion,
                lastConnectedPebble.getSerialNumber(), lastConnectedPebble.getBTAddress(),
                lastConnectedPebble.getFirmwareVersion(), lastConnectedPebble.getRecoveryVersion(),
                AccessibilityUtils.isPebbleAccessibilityEnabled(ctx),
                preferences.getReleaseChannel().name(),
                PebblePreferences.pebblePreferences().getDontAutoConnect()
        );
    }
}
