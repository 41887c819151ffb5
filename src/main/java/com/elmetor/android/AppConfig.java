package com.elmetor.android;

/**
 * Build-wide switches.
 */
public class AppConfig {

    private AppConfig() {
    }

    /**
     * Areas of debug logging (DebugUtils.debugLogDomain); a domain logs only while isEnabled.
     */
    public enum DebugDomain {
        MISC(true),
        BT(true),
        ONBOARD(true),
        PACKAGES(true),
        TIMESYNC(true),
        INTERNALDEV_REPRIMAND(true);

        public final boolean isEnabled;

        DebugDomain(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }
    }
}
