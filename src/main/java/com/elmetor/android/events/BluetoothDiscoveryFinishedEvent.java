/*
 * Event announcing that a Bluetooth discovery run has ended, tagged with which kind of discovery
 * it was.
 */
package com.elmetor.android.events;

import com.elmetor.android.Constants;

public class BluetoothDiscoveryFinishedEvent extends PebbleBusEvent {

    public final Constants.BluetoothDiscoveryType type;

    public BluetoothDiscoveryFinishedEvent(final Constants.BluetoothDiscoveryType discoveryType) {
        type = discoveryType;
    }

}
