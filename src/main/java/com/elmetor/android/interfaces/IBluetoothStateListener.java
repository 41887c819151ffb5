package com.elmetor.android.interfaces;

/**
 * Interface definition for classes that wish to be notified of changes in the
 * Bluetooth device state.
 *
 * E.g. when the device's system Bluetooth interface was turned On or Off.
 */
public interface IBluetoothStateListener {

    /**
     * Implementers must provide all four; the two transition callbacks report direction by name.
     */
    public void bluetoothIsOn();
    public void bluetoothIsOff();
    public void bluetoothIsChangingStateOff2On();
    public void bluetoothIsChangingStateOn2Off();

}
