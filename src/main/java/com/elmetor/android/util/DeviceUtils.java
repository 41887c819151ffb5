/*
 * Static helpers that query the paired device for its installed apps, choose which bonded
 * Bluetooth device to target, and start or stop the connection service through intents. The app
 * queries send a request through PebbleCommands and then block on the returned Future via
 * PebbleUtils.retrieveFuture, so a caller on the UI thread waits for the whole query.
 * getLoadedLockerAppsFromDevice builds on the V2 query and joins its results with locker rows from
 * DatabaseHelper by UUID string. Target selection filters the bonded devices with
 * BluetoothCompatibilityHacks. It then either returns the single match, or shows a dialog or
 * picker and returns null. Connecting goes through connectToDevice, which can defer the connect
 * through the static Handler while an earlier attempt is still in progress.
 */
package com.elmetor.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.AppBankUuid;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleCapabilities;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.model.WatchInfoCache;
import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.redesign.ui.BaseActivity;
import com.elmetor.android.ui.BondedDevicePickerFragment;
import com.elmetor.android.ui.webapps.JsKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Utility for device-related operations.
 */
public class DeviceUtils {

    /** Delay to be used by re-connect action if bluetooth is in the process of connecting */
    public static final long CONNECTION_DELAY_IF_CONNECTING_MS = 1500;
    /**
     * Created on the calling thread's looper each time a deferred connect is needed; the field
     * keeps only the most recent one.
     */
    private static Handler mHandler;


    /**
     * Query pebble for loaded apps
     *
     * @param context Caller context
     * @return The apps that are loaded on the Pebble associated with phone
     */
    @Deprecated
    public static List<AppBankStatus.BankInfo> getLoadedAppsFromPebble(Context context) {
        // Blocks for up to 10 seconds for the bank status reply; the result is null-checked below,
        // so a missing reply gives an empty list.
        Future<AppBankStatus> appBankResponse = PebbleCommands.getAppBanksStatus();
        AppBankStatus appBankStatus = PebbleUtils.retrieveFuture(appBankResponse, "PblAndroid", 10, TimeUnit.SECONDS);
        // Stores the reply in WatchInfoCache before filtering, including a null reply, so the
        // cache reflects the latest query.
        WatchInfoCache.setAppBankStatus(appBankStatus);

        List<AppBankStatus.BankInfo> bankInfoList = new LinkedList<AppBankStatus.BankInfo>();
        if (appBankStatus != null) {
            for (AppBankStatus.BankInfo b : appBankStatus.getBanks()) {
                // Only occupied banks are returned; empty slots are skipped.
                if (b.mOccupied) {
                    bankInfoList.add(b);
                }
            }
        }
        return bankInfoList;
    }

    /**
     * Query pebble for loaded apps using V2 firmware protocol
     *
     * @param context Caller context
     * @return List of AppBankUuidInfo, which is a list of the apps that are loaded on the Pebble associated with phone
     */
    public static List<AppBankUuidInfo> getLoadedAppsFromPebbleV2(Context context) {
        // Two phases: first the list of installed UUIDs with a 10 s wait, then one request per
        // UUID with a 5 s wait each. Total time therefore grows with the app count; for example, 8
        // apps can take up to 10 + 8×5 = 50 seconds.
        Future<AppBankUuid> uuidListRes = PebbleCommands.getUUIDsList();
        AppBankUuid appBankUuidList = PebbleUtils.retrieveFuture(uuidListRes, "PblAndroid", 10, TimeUnit.SECONDS);

        List<AppBankUuidInfo> loadedInfoList = new ArrayList<AppBankUuidInfo>();
        AppBankUuidInfo appBankUuidInfo;
        if (appBankUuidList != null) {
            for (UUID uuid : appBankUuidList.getUUIDs()) {
                Future<AppBankUuidInfo> uuidAppInfoRes = PebbleCommands.getUUIDAppInfo(uuid);
                appBankUuidInfo = PebbleUtils.retrieveFuture(uuidAppInfoRes, "PblAndroid", 5, TimeUnit.SECONDS);
                // An app whose detail request returns null is dropped, and the rest of the list is
                // still returned.
                if (appBankUuidInfo != null) {
                    JsKit.JsInstalledApplicationInfo appInfo = Utils.getConfigurationInfo(appBankUuidInfo.uuid);
                    // isConfigurable is true only when local configuration info exists for the
                    // UUID and reports UI components; with no info it is false.
                    appBankUuidInfo.isConfigurable = appInfo != null ? appInfo.doesAppHaveUiComponents() : false;
                    loadedInfoList.add(appBankUuidInfo);
                }
            }
        }

        return loadedInfoList;
    }

    /**
     * Query pebble for loaded apps and match with corresponding items in locker
     *
     * @param context Caller context
     * @return List of BaseItem, which is a list of the items that are loaded on the Pebble associated with phone
     */
    public static List<BaseItem> getLoadedLockerAppsFromDevice(Context context) {
        List<BaseItem> loadedItems = new ArrayList<>();
        Map<String, BaseItem> lockerItemsMap = new HashMap<>();
        // Locker items are indexed by their uuid string so each loaded app is found by a map
        // lookup; if two items share a uuid, the later one in the list wins.
        List<BaseItem>  items = DatabaseHelper.getInstance(context).getLockerItems();
        for (BaseItem baseItem : items) {
            lockerItemsMap.put(baseItem.uuid, baseItem);
        }

        // Match the loaded apps with locker items.
        List<AppBankUuidInfo> loadedApps = getLoadedAppsFromPebbleV2(context);
        for (AppBankUuidInfo uuidInfo : loadedApps) {
            if (uuidInfo.uuid != null) {
                // The key is UUID.toString(), the lowercase hyphenated form, so locker uuids only
                // match when stored in that same form. Loaded apps with no locker row are left
                // out, and the result follows the device's order.
                BaseItem item = lockerItemsMap.get(uuidInfo.uuid.toString());
                if (item != null) {
                    loadedItems.add(item);
                }
            }
        }

        return loadedItems;
    }

    public static boolean isV2FirmwareVersionInstalledOnDevice(Context context) {
        LastConnectedPebble lastConnected = new LastConnectedPebble(context);
        String firmwareVersion = lastConnected.getFirmwareVersion();
        DebugUtils.dlog("PblAndroid", "isV2FirmwareVersionInstalledOnDevice - firmwareVersion:" + firmwareVersion);
        // Treats the device as V2 when no firmware version is recorded (null or empty) or when the
        // recorded string starts with "v2". For example, "v2.9" gives true, "v3.0" gives false and
        // "" gives true.
        return (TextUtils.isEmpty(firmwareVersion) || firmwareVersion.startsWith("v2"));
    }

    /**
     * Sets the automatic-reconnect preference and then asks the connection service to connect to
     * the device with the given retry limit; the callers in this class pass -1. A null device does
     * nothing.
     */
    public static void connectToDevice(final Context context, final BluetoothDevice device, int limitNumberOfRetries) {
        if (device != null) {
            DebugUtils.ilog("PblAndroid", "About to init connection to: " + device.getAddress());
            final Intent i = new Intent();
            PebblePreferences.pebblePreferences().automaticallyReconnect();
            i.setAction("com.elmetor.action.CONNECT"); // connect to Pebble
            i.putExtra("TARGET", device);
            i.putExtra("LIMIT_NUM_RETRIES", limitNumberOfRetries);
            context.startService(i);
        }
    }

    /**
     * Passes no context and turns onboarding off, so when the filter finds no device the
     * no-bonded-devices dialog is shown instead of onboarding.
     */
    public static BluetoothDevice getTargetPebble(final FragmentManager frgMgr) {
        return getTargetPebble(null, frgMgr, false);
    }

    /**
     * Returns a device only when exactly one bonded device passes the filter; otherwise
     * selectTargetPebble shows UI and null is returned. A null or empty bonded set returns null at
     * once, without any dialog.
     */
    public static BluetoothDevice getTargetPebble(final Context context, final FragmentManager frgMgr, final boolean showOnboarding) {
        BluetoothDevice selectedItem = null;

        final Set<BluetoothDevice> bluetoothDevices = BluetoothCompatibilityHacks.getBondedDevicesGuarded();
        if (bluetoothDevices == null || bluetoothDevices.isEmpty()) {
            return selectedItem;
        }

        final List<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>(bluetoothDevices);

        selectedItem = selectTargetPebble(context, frgMgr, bondedDevices, showOnboarding);
        if (selectedItem == null) {
            selectedItem = null;
        }

        return selectedItem;
    }

    /**
     * Non-interactive variant: returns the single filtered bonded device, or null when there are
     * none or several, and never shows UI.
     */
    public static BluetoothDevice getTargetPebble() {
        BluetoothDevice device = null;

        final Set<BluetoothDevice> bluetoothDevices = BluetoothCompatibilityHacks.getBondedDevicesGuarded();
        if (bluetoothDevices == null || bluetoothDevices.isEmpty()) {
            return device;
        }

        final List<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>(bluetoothDevices);
        List<BluetoothDevice> bondedPebbles = BluetoothCompatibilityHacks.getBondedPebbles(bondedDevices);
        if (bondedPebbles != null && bondedPebbles.size() == 1) {
            device = bondedPebbles.get(0);
        }

        return device;
    }

    /**
     * With zero matches it starts onboarding (when requested) or shows the no-bonded dialog. With
     * one match it returns that device. With two or more it shows the picker and returns null, so
     * the user's choice arrives through BondedDevicePickerFragment rather than through this return
     * value.
     */
    private static BluetoothDevice selectTargetPebble(final Context context,
                                                      final FragmentManager frgMgr,
                                                      final List<BluetoothDevice> bondedDevices,
                                                      final boolean showOnboarding) {
        BluetoothDevice device = null;
        ArrayList<BluetoothDevice> bondedPebbles = BluetoothCompatibilityHacks.getBondedPebbles(bondedDevices);

        if (bondedPebbles.isEmpty()) {
            if (showOnboarding) {
                UiUtils.launchOnboardingConnectionSequence(context);
            } else {
                showNoBondedDevicesDialog(frgMgr);
            }

        } else if (bondedPebbles.size() == 1) {
            device = bondedPebbles.get(0);

        } else {
            displayDevicePicker(frgMgr, bondedPebbles);
        }
        return device;
    }

    private static void showNoBondedDevicesDialog(final FragmentManager frgMgr) {
        // Built on demand: Cancel only dismisses the dialog, and Pair Device opens the system
        // Bluetooth settings screen.
        final DialogFragment df = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(final Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity())
                        .setTitle("Could not find Pebble")
                        .setMessage("Press 'Pair Device' to go to the Bluetooth settings screen and pair Pebble with your phone.")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                            }
                        })
                        .setPositiveButton("Pair Device", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .create();
            }

        };

        // The tag "noBondedDevices" identifies this fragment in the FragmentManager.
        df.show(frgMgr, "noBondedDevices");

    }

    private static void displayDevicePicker(final FragmentManager frgMgr, final ArrayList<BluetoothDevice> devices) {
        final BondedDevicePickerFragment devicePicker = BondedDevicePickerFragment.newInstance(devices);

        devicePicker.show(frgMgr, "devicePicker");
    }

    public static void disconnectPebble(Context context) {
        // Acts only when a connection is not already disconnected. It clears the
        // automatic-reconnect preference, the opposite of what connectToDevice sets, before
        // sending the disconnect action.
        if (!PebbleConnection.isDisconnected()) {
            Intent i;
            i = new Intent("com.elmetor.action.DISCONNECT");
            PebblePreferences.pebblePreferences().doNotAutomaticallyReconnect();
            context.startService(i);
        }
    }

    /**
     * When the context is a BaseActivity, the connecting dialog is shown first.
     */
    public static void connectToDevice(final Context context, final BluetoothDevice device) {
        if (device != null) {
            if (context instanceof BaseActivity) {
                BaseActivity act = (BaseActivity) context;
                act.showConnectingDialogFragment();
            }

            // If an attempt is already connecting, it disconnects first and posts the connect 1500
            // ms later. disconnectPebble clears auto-reconnect, and the delayed connect sets it
            // again. Otherwise the connect starts at once with retry limit -1.
            if (PebbleConnection.isConnecting()) {
                disconnectPebble(context);
                mHandler = new Handler();
                mHandler.postDelayed(new PebbleRunnable(context, device), CONNECTION_DELAY_IF_CONNECTING_MS);
            } else {
                connectToDevice(context, device, -1);
            }
        }
    }

    /**
     * Holds the context and device for the delayed connect, which keeps the context reachable
     * until the posted run executes.
     */
    static private class PebbleRunnable implements Runnable {

        private Context context;
        private BluetoothDevice device;

        public PebbleRunnable(final Context context, final BluetoothDevice device) {
            this.context = context;
            this.device = device;
        }
        @Override
        public void run() {
            DeviceUtils.connectToDevice(context, device, -1);
        }
    }

    /**
     * Connects only when exactly one bonded device passes the filter. With none or several it does
     * nothing and shows no dialog.
     */
    public static void connectToDevice(final Context context) {
        BluetoothDevice d =  DeviceUtils.getTargetPebble();
        if (d != null) {
            connectToDevice(context, d, -1);
        }
    }

    /**
     * True only when the device is connected, a last-known version response and a cached manifest
     * both exist, the device is not in recovery mode, and its normal firmware timestamp is at
     * least the manifest's. Any missing piece gives false; for example, timestamps 1000 vs 1000
     * give true and 999 vs 1000 give false.
     */
    public static boolean isConnectedPebbleUpToDate() {
        boolean upToDate = false;

        if (PebbleConnection.isConnected()) {
            VersionsResponse lastKnownVersionResponse = PebbleConnection.getLastConnectedDeviceVersion();
            if (lastKnownVersionResponse != null) {
                FirmwareUpdateManifest manifest = FirmwareUpdateManifest.getCachedManifest();
                if (manifest != null) {

                    PebbleCapabilities capabilities = new PebbleCapabilities(lastKnownVersionResponse);

                    if (!capabilities.remoteIsInRecoveryMode()) { // if in recovery mode, it isn't upToDate
                        // With timestamp stored for version, determine if an update is needed
                        long currentFirmwareTimestamp = lastKnownVersionResponse.getNormalFirmwareVersionInfo().getTimestamp();
                        if (currentFirmwareTimestamp >= manifest.normal.timestamp) {
                            upToDate = true;
                        }
                    }
                }
            }
        }
        return upToDate;
    }

}
