/*
 * Helpers for Android Bluetooth pairing, sockets and device lists, several of which reach hidden
 * BluetoothDevice methods through reflection. The paired-device checks start from
 * getBondedDevicesGuarded, which never returns null, and skip devices with an empty address. The
 * Pebble checks then hand each remaining device to PebbleDeviceSearchResults to decide whether it
 * is a Pebble. Pairing and channel-1 socket creation hold the PebbleBluetoothAdapter.INSTANCE
 * monitor while they call into the device. Failures in the reflective calls are logged and turned
 * into a null result or a plain return instead of being thrown.
 */
package com.elmetor.android.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elmetor.android.AppConfig.DebugDomain;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.PebbleBluetoothAdapter;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothCompatibilityHacks {
    static final boolean D = true;
    static final String TAG = "pairhack";

    /**
     * True at the first bonded device the discovery check accepts as a Pebble; devices with a null
     * or empty address are skipped with a warning, and an empty bonded set gives false.
     */
    public static boolean areAnyPebblesPaired()
    {
        for (final BluetoothDevice d : getBondedDevicesGuarded())
        {
            if( Strings.isNullOrEmpty(d.getAddress()) ) {
                DebugUtils.wlog("PblAndroid", "Null address for Bluetooth device: " + d.toString());
                continue;
            }
            BluetoothClass btClass = d.getBluetoothClass();
            if (PebbleDeviceSearchResults
                    .tryIdentifyPebbleFromSimpleDiscoveryResults(d, btClass, null, null))
            {
                return true;
            }
        }
        return false;
    }

    public static Collection<BluetoothDevice> listOfPairedPebbles()
    {
        // A HashSet, so the returned collection has no order.
        HashSet<BluetoothDevice> rv = new HashSet<BluetoothDevice>();
        for (final BluetoothDevice d : getBondedDevicesGuarded())
        {
            if( Strings.isNullOrEmpty(d.getAddress()) ) {
                DebugUtils.wlog("PblAndroid", "Null address for Bluetooth device: " + d.toString());
                continue;
            }
            BluetoothClass btClass = d.getBluetoothClass();
            if (PebbleDeviceSearchResults
                    .tryIdentifyPebbleFromSimpleDiscoveryResults(d, btClass, null, null))
            {
                rv.add(d);
            }
        }
        return rv;
    }

    public static boolean isDevicePaired(BluetoothDevice device)
    {
        for (final BluetoothDevice d : getBondedDevicesGuarded())
        {
            if( Strings.isNullOrEmpty(d.getAddress()) ) {
                DebugUtils.wlog("PblAndroid", "Null address for Bluetooth device: " + d.toString());
                continue;
            }
            // The match is exact, case-sensitive string equality of addresses; device must not be
            // null once any bonded device with an address is checked.
            if (d.getAddress().equals(device.getAddress()))
            {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static void pairDevice(BluetoothDevice device)
    {
        try {
            DebugUtils.debugLogDomain(DebugDomain.BT, "Starting pairing");

            // Locking the adapter's INSTANCE monitor serialises this with other code that locks
            // it, such as createRawRfcommSocket.
            synchronized (PebbleBluetoothAdapter.INSTANCE) {
                // Pairing is async; this only starts it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    device.createBond();
                } else {
                    // createBond is hidden before KitKat, so call it through reflection
                    Method m = device.getClass()
                            .getMethod("createBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                }
            }

            DebugUtils.debugLogDomain(DebugDomain.BT, "Finished pairing init");
        } catch(Exception e) {
            DebugUtils.elog(TAG, "Failed to pair device", e);
        }
    }

    public static void unpairDevice(BluetoothDevice device)
    {
        try {
            // removeBond is hidden, so call it through reflection
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            // Any failure, including a missing method, is logged and also sent as an analytics
            // debug event, and the caller is not told.
            m.invoke(device, (Object[]) null);

        } catch(Exception e) {
            DebugUtils.elog(TAG, "Failed to unpair device", e);

            PebbleAnalyticsLoggers.logMobileAppDebugEvent(e, "removeBond");
        }
    }

    public static BluetoothSocket createRawRfcommSocket(BluetoothDevice device)
    {
        BluetoothSocket socket = null;
        try {
            synchronized (PebbleBluetoothAdapter.INSTANCE) {
                // Calls the hidden createRfcommSocket(int) with channel 1; any failure leaves
                // socket null, so callers must check the result.
                Method m = device.getClass().getMethod("createRfcommSocket",
                        new Class[]{
                                int.class
                        });
                socket = (BluetoothSocket) m.invoke(device, 1);
            }
        }
        catch(Exception e) {
            DebugUtils.elog("PblAndroid", "createRawRfcommSocket failed", e);
        }
        return socket;
    }

    public static BluetoothSocket createRawRfcommSocketWithSpecificChannel(BluetoothDevice device, int channelNumber)
    {
        BluetoothSocket socket = null;
        try {
            // Same reflective call as createRawRfcommSocket, but with the caller's channel and
            // without taking the adapter lock.
            Method m = device.getClass().getMethod("createRfcommSocket",
                    new Class[] { int.class });

            socket = (BluetoothSocket) m.invoke(device, channelNumber);
        }
        catch(Exception e) {
            DebugUtils.elog("PblAndroid", "createRawRfcommSocketWithSpecificChannel (" + channelNumber + ") failed" ,e);
        }
        return socket;
    }

    @SuppressLint("NewApi")
    public static android.os.ParcelUuid[] getUuids(BluetoothDevice device) {
        // Below ICE_CREAM_SANDWICH_MR1 the public getUuids is not available, so the older path
        // finds it by reflection and returns null if that fails.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? gingerbreadGetUuids(device) : device.getUuids();
    }

    private static android.os.ParcelUuid[] gingerbreadGetUuids(BluetoothDevice device){
        android.os.ParcelUuid[] uuids = null;
        try{
            Class<?> cl = Class.forName("android.bluetooth.BluetoothDevice");
            Class[] par = {};
            Method method = cl.getMethod("getUuids", par);
            Object[] args = {};
            uuids = (android.os.ParcelUuid[]) (android.os.ParcelUuid[]) method.invoke(device, args);
        }
        catch(Exception e){

            DebugUtils.wlog("PblAndroid", "Caught exception while trying to obtain device UUIDs");
        }
        return uuids;
    }



    /**
     * Keeps bonded devices with a non-empty address and prefers those whose name starts with
     * "Pebble"; if none do, every bonded device is returned instead. For example, bonded "Pebble
     * X" and "Headset" gives just "Pebble X", while bonded "Headset" and "Car" gives both. A null
     * input gives an empty list.
     */
    public static ArrayList<BluetoothDevice> getBondedPebbles(Collection<BluetoothDevice> bondedDevices) {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        ArrayList<BluetoothDevice> filteredDevices = new ArrayList<BluetoothDevice>();
        if(bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if(device != null && !Strings.isNullOrEmpty(device.getAddress())) {
                    // -1 marks a device with no class and is used only in the log line.
                    int deviceClass = -1;
                    if(device.getBluetoothClass() != null) {
                        deviceClass = device.getBluetoothClass().getDeviceClass();
                    }
                    DebugUtils.debugLogDomain(DebugDomain.BT, String.format("%s (%s): state=%d, deviceClass=%d", device.getName(), device.getAddress(), device.getBondState(), deviceClass));
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        devices.add(device);
                        if (!Strings.isNullOrEmpty(device.getName()) && device.getName().startsWith("Pebble")) {
                            filteredDevices.add(device);
                        }
                    }
                }
            }

            if (filteredDevices.isEmpty()) {
                for (BluetoothDevice device : devices) {
                    if (device != null && !Strings.isNullOrEmpty(device.getAddress())) {
                        filteredDevices.add(device);
                    }
                }
            }
            // Sorts by name, using the address when the name is null or empty, with plain String
            // ordering, so "Zed" comes before "alpha".
            Collections.sort(filteredDevices, new Comparator<BluetoothDevice>() {
                @Override
                public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                    String lhsName = lhs.getName();

                    if(Strings.isNullOrEmpty(lhsName)) {
                        lhsName = lhs.getAddress();
                    }
                    String rhsName = rhs.getName();

                    if(Strings.isNullOrEmpty(rhsName)) {
                        rhsName = rhs.getAddress();
                    }
                    return lhsName.compareTo(rhsName);
                }
            });
        }
        return filteredDevices;
    }

    public static List<String> getInstalledBluetoothApps(Context c){
        Set<String> btEnabledPackages = new HashSet<String>();

        final String PERM_BLUETOOTH = "android.permission.BLUETOOTH";
        final String PERM_BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";

        PackageManager pm = c.getPackageManager();

        // Each installed app is queried again for its permissions; a package that is gone by then
        // throws NameNotFoundException, which is logged and skipped.
        final List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : installedApplications) {
            try{
                PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                String perms[] = pi.requestedPermissions;
                if (perms != null) {
                    for (String perm : perms) {
                        if ((PERM_BLUETOOTH.equals(perm)) ||
                                (PERM_BLUETOOTH_ADMIN.equals(perm))) {
                            // Either permission is enough; the set keeps each package once, so the
                            // returned list has no fixed order.
                            btEnabledPackages.add(applicationInfo.packageName);
                            break;
                        }
                    }
                }
            }
            catch(PackageManager.NameNotFoundException e) {
                DebugUtils.logException(e);
            }
        }

        return new ArrayList<>(btEnabledPackages);
    }

    /**
     * Never returns null: a null from the adapter or any exception becomes an empty set, so
     * callers can loop over the result directly.
     */
    public static Set<BluetoothDevice> getBondedDevicesGuarded()
    {
        DebugUtils.debugLogDomain(DebugDomain.BT, "entry");
        Set<BluetoothDevice> rv = null;
        try {

            rv = PebbleBluetoothAdapter.getBondedDevices();
            if( rv == null ) {
                DebugUtils.debugLogDomain(DebugDomain.BT, "returned null");
            }
        }
        catch(Exception e) {
            DebugUtils.debugLogDomain(DebugDomain.BT, "Exception: " + e.getMessage());
        }

        if( rv == null ) {
            rv = new HashSet<BluetoothDevice>();
        }
        DebugUtils.debugLogDomain(DebugDomain.BT, "exit; returning list of " + rv.size() + " items" );
        return rv;
    }

    /**
     * Removes whitespace, colons and hyphens and uppercases the rest, e.g. "ab:cd-ef 01" becomes
     * "ABCDEF01"; a null address throws inside the try and gives "".
     */
    public static String bluetoothDeviceAddressAsNormalizedString( String addr ) {
        String s = "";
        try{
            s = addr.replaceAll("\\s+", "");
            s = s.replaceAll(":", "");
            s = s.replaceAll("-", "");
            s = s.toUpperCase();
            if( s == null ) {
                s = "";
            }
        } catch(Exception e) { s = ""; }
        return s;
    }

    /**
     * Same idea for raw bytes: the ByteUtils hex dump has its whitespace removed and is
     * uppercased, and any exception gives "".
     */
    public static String getBluetoothDeviceAddressAsNormalizedString( byte[] addr )
    {
        String s = "";
        try{
            s = ByteUtils.hexDump( addr );
            s = s.replaceAll("\\s+", "");
            s = s.toUpperCase();
            if( s == null ) {
                s = "";
            }
        } catch(Exception e) { s = ""; }
        return s;
    }

    /**
     * Carries either a plain message or the pair of operations that clashed; getMessage builds
     * text from the pair only when both are set.
     */
    public static class UnsupportedBluetoothOpInterleaveException extends Exception {

        protected ExclusiveOps mAttemptedOp = null;
        protected ExclusiveOps mConflictingOp = null;

        public UnsupportedBluetoothOpInterleaveException(String m)
        {
            super(m);
        }

        /**
         * super() leaves the base message null, so if either op is null getMessage returns null.
         */
        public UnsupportedBluetoothOpInterleaveException(ExclusiveOps attemptedOp, ExclusiveOps conflictingOp)
        {
            super();
            mAttemptedOp = attemptedOp;
            mConflictingOp = conflictingOp;
        }

        /**
         * Kinds of Bluetooth operation that can be reported as clashing.
         */
        public enum ExclusiveOps {
            Connect,
            Pairing,
            Unpairing,
            Discovery
        }

        @Override
        public String getMessage() {
            if(mAttemptedOp != null && mConflictingOp != null) {
                return "attempted op '" + mAttemptedOp.toString() + "' conflicts with existing op '" + mConflictingOp.toString() + "'";
            }
            return super.getMessage();
        }
    }
}
