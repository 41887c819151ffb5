/*
 * Event carrying the manifest that describes a firmware update available for the watch.
 */
package com.elmetor.android.events;

import com.elmetor.android.model.FirmwareUpdateManifest;

public class FirmwareUpdateAvailableEvent extends PebbleBusEvent {

    public final FirmwareUpdateManifest manifest;

    public FirmwareUpdateAvailableEvent(final FirmwareUpdateManifest manifest) {
        this.manifest = manifest;
    }

}
