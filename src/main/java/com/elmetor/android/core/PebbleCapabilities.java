/*
 * Answers feature questions about the connected watch by checking its reported firmware against
 * fixed minimum version tags. A real instance wraps a VersionsResponse. The default instance holds
 * none and overrides every query to return false; getDefaultCapabilities hands out that instance
 * for use before any versions are known.
 */
package com.elmetor.android.core;

import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo.FirmwareVersion;

public class PebbleCapabilities {

    /**
     * Null only when built through the protected constructor, where every base query would throw
     * on dereference.
     */
    private final VersionsResponse remoteVersions;
    private static final FirmwareVersion DEBUG_STATS = FirmwareVersion.getFromVersionTag("v1.10.0");
    private static final FirmwareVersion MULTI_GEN_LOG_STORAGE = FirmwareVersion.getFromVersionTag("v1.10.0");
    private static final FirmwareVersion APP_MSG_SUPPORT = FirmwareVersion.getFromVersionTag("v1.10.0");
    private static final FirmwareVersion SPOOLING_SUPPORT = FirmwareVersion.getFromVersionTag("v2.0");
    // Minimum version for firmware update acks and buffered recovery firmware updates
    private static final FirmwareVersion HAPPY_MEAL = FirmwareVersion.getFromVersionTag("v1.8.1");

    /**
     * Only for subclasses that override every query, since the base methods read remoteVersions.
     */
    protected PebbleCapabilities() {
        this.remoteVersions = null;
    }

    public PebbleCapabilities(final VersionsResponse watchVersions) {
        this.remoteVersions = watchVersions;
    }

    public boolean remoteIsInRecoveryMode() {
        // Read from the firmware's own recovery flag rather than by version comparison.
        return remoteVersions.getNormalFirmwareVersionInfo().isRecovery();
    }

    public boolean remoteSendsFirmwareUpdateAck() {
        return remoteVersions.supports(HAPPY_MEAL);
    }

    public boolean remoteSupportsBufferedPrfUpdates() {
        // Uses the same threshold as firmware update acks, so the two answers always match.
        return remoteVersions.supports(HAPPY_MEAL);
    }

    public boolean remoteSupportsAppMessage() {
        return remoteVersions.supports(APP_MSG_SUPPORT);
    }

    public boolean remoteSupportsSpooling() {
        return remoteVersions.supports(SPOOLING_SUPPORT);
    }

    public boolean remoteSupportsMultiGenerationLogStorage() {
        return remoteVersions.supports(MULTI_GEN_LOG_STORAGE);
    }

    public boolean remoteSupportsDebugStats() {
        return remoteVersions.supports(DEBUG_STATS);
    }

    /**
     * Starting value of PebbleConnection's cached capabilities, reporting every feature as
     * unsupported.
     */
    private static class DefaultCapabilities extends PebbleCapabilities {
        public DefaultCapabilities() {
            super();
        }

        public boolean remoteIsInRecoveryMode() { return false; }
        public boolean remoteSendsFirmwareUpdateAck() { return false; }
        public boolean remoteSupportsBufferedPrfUpdates() { return false; }
        public boolean remoteSupportsAppMessage() { return false; }
        public boolean remoteSupportsSpooling() { return false; }
        public boolean remoteSupportsMultiGenerationLogStorage() { return false; }
        public boolean remoteSupportsDebugStats() { return false; }
    }

    /**
     * Returns a fresh instance per call; each one answers false to every query.
     */
    public static PebbleCapabilities getDefaultCapabilities() {
        return new DefaultCapabilities();
    }
}
