/*
 * Event carrying the Bluetooth device that was selected as the watch to work with.
 */
package com.elmetor.android.events;

import android.bluetooth.BluetoothDevice;

public class PebbleSelectedEvent extends PebbleBusEvent {

    public final BluetoothDevice selection;

    public PebbleSelectedEvent(final BluetoothDevice selection) {
        this.selection = selection;
    }

}
