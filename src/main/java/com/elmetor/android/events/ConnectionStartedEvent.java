/*
 * Event announcing that a connection attempt to the given Bluetooth device has begun.
 */
package com.elmetor.android.events;

import android.bluetooth.BluetoothDevice;

public class ConnectionStartedEvent extends PebbleBusEvent {

    public final BluetoothDevice device;

    public ConnectionStartedEvent(final BluetoothDevice device) {
        this.device = device;
    }

}
