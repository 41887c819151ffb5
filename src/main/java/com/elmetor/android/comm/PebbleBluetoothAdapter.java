/*
 * Wraps the default Android BluetoothAdapter in static helpers. Each helper locks on the single
 * enum constant, so calls from different threads run one at a time. On a device with no Bluetooth
 * adapter, the getters return null and the actions do nothing.
 */
package com.elmetor.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public enum PebbleBluetoothAdapter {
  INSTANCE;

  public static BluetoothDevice getRemoteDevice(String deviceAddress) {
    synchronized (INSTANCE) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      return adapter == null ? null : adapter.getRemoteDevice(deviceAddress);
    }
  }

  public static Set<BluetoothDevice> getBondedDevices() {
    synchronized (INSTANCE) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      return adapter == null ? null : adapter.getBondedDevices();
    }
  }

  public static void cancelDiscovery() {
    synchronized (INSTANCE) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) adapter.cancelDiscovery();
    }
  }

  public static void startDiscovery() {
    synchronized (INSTANCE) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) adapter.startDiscovery();
    }
  }

  /**
   * Turning the radio off and then on restarts it. Both platform calls are asynchronous, so the
   * lock covers only the two requests, not the restart itself.
   */
  public static void disableEnableAdapter() {
    synchronized (INSTANCE) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
        adapter.disable();
        adapter.enable();
      }
    }
  }
}
