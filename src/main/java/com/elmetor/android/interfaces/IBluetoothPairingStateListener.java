package com.elmetor.android.interfaces;

/**
 * Interface definition for classes that wish to be notified of changes in the
 * Bluetooth Pairing state.
 *
 * E.g. when a device was Paired or Unpaired from the system.
 */
public interface IBluetoothPairingStateListener {

    /**
     * Every callback receives only the device MAC address as a string, not a device object.
     */
    public void onPairingCancelled(final String deviceMacAddress);
    public void onPairedWith(final String deviceMacAddress);
    public void onUnPairedWith(final String deviceMacAddress);
    public void onPairingInitiated(final String deviceMacAddress);

}
