package com.elmetor.android.interfaces;

import android.os.ParcelUuid;

import com.elmetor.android.discovery.bluetooth.BTEntity;

/**
 * Interface definition for classes that wish to be notified of basic
 * Bluetooth Scanning Events.
 *
 */
public interface IBluetoothDiscoveryListener {

    /**
     * All four callbacks must be implemented, as none has a default body.
     */
    public void onStartedBasicScan();
    public void onEntDiscovered(final BTEntity ent);
    public void onEntGotNewlyReportedUuid(final BTEntity ent, final ParcelUuid uuid);
    public void onFinishedBasicScan();

}
