/*
 * Holds process-wide watch connection state in static fields: the connected Bluetooth device, the
 * last version response, the capabilities derived from it, and the desired and actual connection
 * states that the is* predicates combine. updateDeviceVersion is the one place that rebuilds
 * capabilities from a new response; it then notifies registered listeners. Until it runs,
 * getCapabilities returns defaults that report every feature as unsupported. Most accessors
 * synchronize on the class, while the listener set uses its own lock.
 */
package com.elmetor.android.core;

import android.bluetooth.BluetoothDevice;

import com.elmetor.android.Constants;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.util.DebugUtils;

import java.util.HashSet;

public class PebbleConnection {
    private static BluetoothDevice mConnectedDevice = null;
    private static PebbleCapabilities mCachedCapabilities = PebbleCapabilities.getDefaultCapabilities();
    private static VersionsResponse mLastConnectedDeviceVersion = null;

    public static interface DeviceVersionUpdatedListener {
        public void deviceVersionInfoUpdated();
    }

    private static Constants.PebbleConnectionState desiredConnectionState = Constants.PebbleConnectionState.UNKNOWN;
    private static Constants.PebbleConnectionState actualConnectionState = Constants.PebbleConnectionState.UNKNOWN;
    /**
     * Guarded by its own monitor rather than the class lock; because it is a HashSet, registering
     * one listener twice keeps a single entry.
     */
    private static HashSet<DeviceVersionUpdatedListener> sDeviceVersionUpdatedListeners = new HashSet<PebbleConnection.DeviceVersionUpdatedListener>();

    private PebbleConnection() {
    }

    public static synchronized BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public static synchronized void setConnectedDevice(BluetoothDevice mConnectedDevice) {
        PebbleConnection.mConnectedDevice = mConnectedDevice;
    }

    public static synchronized PebbleCapabilities getCapabilities() {
        return mCachedCapabilities;
    }

    public static synchronized void setPebbleCapabilities(PebbleCapabilities capabilities) {
        PebbleConnection.mCachedCapabilities = capabilities;
    }

    public static synchronized VersionsResponse getLastConnectedDeviceVersion() {
        return PebbleConnection.mLastConnectedDeviceVersion;
    }

    public static void registerDeviceVersionUpdatedListener(DeviceVersionUpdatedListener listener) {
        synchronized (sDeviceVersionUpdatedListeners) {
            sDeviceVersionUpdatedListeners.add(listener);
        }
    }

    public static void removeDeviceVersionUpdatedListener(DeviceVersionUpdatedListener listener) {
        synchronized (sDeviceVersionUpdatedListeners) {
            sDeviceVersionUpdatedListeners.remove(listener);
        }
    }

    /**
     * Capabilities are replaced before listeners run, and the class lock is still held, so a
     * listener that calls getCapabilities sees the new values. Listeners run on the caller's
     * thread and must not register or remove listeners inside the callback, since the set is being
     * iterated.
     */
    public static synchronized void updateDeviceVersion(VersionsResponse response) {
        PebbleConnection.mLastConnectedDeviceVersion = response;
        // The response and its normal firmware info must be non-null, or this line throws.
        Boolean inRecoveryMode = response.getNormalFirmwareVersionInfo().isRecovery();

        if (inRecoveryMode) {
            PebbleAnalyticsLoggers.logPRFDetectedEvent(response);
        }

        PebbleConnection.mCachedCapabilities = new PebbleCapabilities(response);
        synchronized (sDeviceVersionUpdatedListeners) {
            for (DeviceVersionUpdatedListener listener : sDeviceVersionUpdatedListeners) {
                listener.deviceVersionInfoUpdated();
            }
        }
    }

    public static synchronized Constants.PebbleConnectionState getDesiredConnectionState() {
        return desiredConnectionState;
    }

    public static synchronized void setDesiredConnectionState(Constants.PebbleConnectionState desiredConnectionState) {
        // Calls toString on the argument, so a null state throws here; connectionStateString
        // accepts null by using String.valueOf.
        DebugUtils.dlog("PblAndroid", "PebbleConnection setDesiredConnectionState = " + desiredConnectionState.toString());
        PebbleConnection.desiredConnectionState = desiredConnectionState;
    }

    public static synchronized Constants.PebbleConnectionState getActualConnectionState() {
        return actualConnectionState;
    }

    public static synchronized void setActualConnectionState(Constants.PebbleConnectionState actualConnectionState) {
        DebugUtils.dlog("PblAndroid", "PebbleConnection setActualConnectionState = " + actualConnectionState.toString());
        PebbleConnection.actualConnectionState = actualConnectionState;
    }

    public static synchronized String connectionStateString() {
        return String.format("desired=%s, actual=%s",
                String.valueOf(desiredConnectionState),
                String.valueOf(actualConnectionState));
    }

    /**
     * UNKNOWN counts as disconnected, so this returns true before any state is set.
     */
    public static synchronized boolean isDisconnected() {
        return actualConnectionState == Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED
                || actualConnectionState == Constants.PebbleConnectionState.UNKNOWN;
    }

    /**
     * True while the goal is connected but the actual state lags, e.g. desired
     * CONNECTED_AND_PAIRED with actual DISCONNECTED_AND_PAIRED; that same pair also makes
     * isDisconnected true.
     */
    public static synchronized boolean isConnecting() {
        return desiredConnectionState == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED
                && actualConnectionState != Constants.PebbleConnectionState.CONNECTED_AND_PAIRED;
    }

    public static synchronized boolean isConnected() {
        return actualConnectionState == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED;
    }

    /**
     * Paired covers both the connected state and the disconnected-but-paired state, so UNKNOWN and
     * every other state count as unpaired.
     */
    public static synchronized boolean isPaired() {
        return (actualConnectionState == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED
                || actualConnectionState == Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
    }
}
