package com.elmetor.android.discovery;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elmetor.android.AppConfig;
import com.elmetor.android.comm.BluetoothConnectionManager;
import com.elmetor.android.core.PebbleCapabilities;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
This object is a singleton that acts as the "datamodel" for Pebble device discovery.
It contains the Pebble objects discovered during a scan and propagates additions and removals
to the attached displayable adapters and list listeners.
 */
public class PebbleDeviceSearchResults {

    // singleton instance
    private static PebbleDeviceSearchResults sInstance = null;

    // construct/init vars
    private PebbleDeviceSearchResults() {  // private so noone else can call
        mFoundPebbles = new HashMap<>();
        mUnclassifiedDevices = new HashMap<>();
        mAttachedDisplayableAdapters = new HashSet<>();
        mAttachedListListeners = new HashSet<>();
    }

    /**
     * Created lazily on first call; the method lock keeps two threads from building two instances.
     */
    public static synchronized PebbleDeviceSearchResults systemInstance() {
        if (sInstance == null) {
            sInstance = new PebbleDeviceSearchResults();
        }// if
        return sInstance;
    }// systemInstance

    // Description and content of the pebbles found in a device search.
    // Found pebble devices are kept keyed by their bluetooth address.
    // Devices whose discovery data is ambiguous are kept in a separate map.
    private Map<String, PebbleDetails> mFoundPebbles = null;
    /**
     * Filled by discoveredNewUnclassifiedDevice, keyed by btAddressString.
     */
    private Map<String, BTEntity> mUnclassifiedDevices = null;
    private Set<DisplayablePebbleDeviceSearchResultsAdapter> mAttachedDisplayableAdapters = null;
    private HashSet<PebbleDeviceSearchListListener> mAttachedListListeners = null;


    //----------------------------------------------------------------------------------------------------
    // Private static methods
    //----------------------------------------------------------------------------------------------------
    private static List<PebbleDetails> fakePebbleList() {
        // Entries built from plain strings, each showing its string as its name.
        List<PebbleDetails> fake = new ArrayList<>();
        fake.add(new PebbleDetails("fake1"));
        fake.add(new PebbleDetails("fake2"));
        fake.add(new PebbleDetails("fake3"));
        return fake;
    }


    //----------------------------------------------------------------------------------------------------
    // public methods
    //----------------------------------------------------------------------------------------------------
    /**
     * Attach a DisplayableSearchResrultsAdapter to the model.  This will give the model the ability to
     * directly call methods on the Adapter to propogate changes from Pebble To Displayable list.
     * @param d DisplayablePebbleDeviceSearchResultsAdapter or a subclass thereof
     * @param getAllCurrentPebbles true to inform immediately of all current pebbles (great for
     *                             static, startup population), or false if you don't really care
     */
    public void attachDisplayableAdapter(DisplayablePebbleDeviceSearchResultsAdapter d,
                                         boolean getAllCurrentPebbles) {
        if (d != null) {
            // The adapter is registered before the backfill below, so it also receives pebbles
            // reported afterwards.
            synchronized (mAttachedDisplayableAdapters) {
                mAttachedDisplayableAdapters.add(d);
            }// synchronized
            if (getAllCurrentPebbles) {
                notifyDisplayableOfAllCurrentPebbles(d);
            }
        }
    }// attachDisplayableAdapter

    /**
     * Attach a ListListener interface to the model.  This will make it possible to inform the
     * interface implementer when a pebble is found
     * @param listener PebbleDeviceSearchListListener
     */
    public void attachListListener(PebbleDeviceSearchListListener listener) {
        if (listener != null) {
            synchronized (mAttachedListListeners) {
                mAttachedListListeners.add(listener);
            }// sync
        }
    }// attachListListener

    /**
     * Remove the DisplayablePebbleDeviceSearchResultsAdapter, if present.
     * @param d DisplayablePebbleDeviceSearchResultsAdapter or a subclass thereof
     */
    public void detachDisplayableAdapter(DisplayablePebbleDeviceSearchResultsAdapter d) {
        if (d != null) {
            synchronized (mAttachedDisplayableAdapters) {
                mAttachedDisplayableAdapters.remove(d);
            }// synchronized
        }
    }// detachDisplayableAdapter

    /**
     * Remove the ListListener interface.
     * @param listener PebbleDeviceSearchListListener
     */
    public void detachListListener(PebbleDeviceSearchListListener listener) {
        if (listener != null) {
            synchronized (mAttachedListListeners) {
                mAttachedListListeners.remove(listener);
            }// sync
        }
    }// detachListListener

    /**
     * Notify the given DisplayablePebbleDeviceSearchResultsAdapter of all pebbles currently in the model
     * @param d the DisplayablePebbleDeviceSearchResultsAdapter or subclass
     */
    public void notifyDisplayableOfAllCurrentPebbles(DisplayablePebbleDeviceSearchResultsAdapter d) {
        // Iterates a copy from allFoundPebbleDetails, so the callbacks run without holding the
        // mFoundPebbles lock. d must not be null, and each pebble triggers a re-sort in the
        // adapter.
        for (PebbleDetails pd: allFoundPebbleDetails()) {
            d.callbackNewPebble(pd);
        }
    }// notifyDisplayableOfAllCurrentPebbles

    /**
     * Notify all of the attached DisplayablePebbleDeviceSearchResultsAdapters of a new pebble
     * @param newPebbleDetails the new PebbleDetails
     */
    public void notifyDisplayablesOfNewPebble(PebbleDetails newPebbleDetails) {
        // first deal with displayable adapters
        synchronized (mAttachedDisplayableAdapters) {
            // Uses ArrayAdapter.add directly, so unlike callbackNewPebble the adapter list is not
            // re-sorted here.
            for(DisplayablePebbleDeviceSearchResultsAdapter d: mAttachedDisplayableAdapters) {
                d.add(newPebbleDetails);
            }
        }
        // here is where we have to call all listener callback
        synchronized (mAttachedListListeners) {
            // Listeners learn only that the list changed, not which pebble was added, and they run
            // while this set's lock is held.
            for (PebbleDeviceSearchListListener listener: mAttachedListListeners) {
                listener.updateDiscoveryList();
            }
        }
    }// notifyDisplayablesOfNewPebble

    /**
     * Notify all of the attached DisplayablePebbleDeviceSearchResultsAdapters of a removed pebble
     * @param pebbleDetails
     */
    public void notifyDisplayablesOfRemovedPebble(PebbleDetails pebbleDetails) {
        synchronized (mAttachedDisplayableAdapters) {
            // pebbleDetails is null when removeFoundPebble gets an unknown address, and it is
            // passed to each adapter as is.
            for(DisplayablePebbleDeviceSearchResultsAdapter d: mAttachedDisplayableAdapters) {
                d.remove(pebbleDetails);
            }
        }
    }// notifyDisplayablesOfRemovedPebble

    /**
     * Use this to add a new discovery entity of unknown category
     * @param unclassdEnt BTEntity of unknown state
     */
    public void discoveredNewUnclassifiedDevice(BTEntity unclassdEnt) {
        if (mUnclassifiedDevices != null) {
            synchronized (mUnclassifiedDevices) {
                // First sighting per address wins, and later reports of the same address are
                // dropped. unclassdEnt must not be null.
                if (!mUnclassifiedDevices.containsKey(unclassdEnt.btAddressString())) {
                    mUnclassifiedDevices.put(unclassdEnt.btAddressString(), unclassdEnt);
                }
            }
        }// if was initd
    }// discoveredNewUnclassifiedDevice

    /**
     * Use this to report a new pebble...user of this object should be a callback from an Android implemented search result AND act as singleton proxy in between
     * @param pebblesEnt
     */
    public void reportNewPebble(BTEntity pebblesEnt) {
        if (pebblesEnt != null) {
            // Notification runs inside this block, so the lock order is mFoundPebbles, then the
            // adapter set, then the listener set. Other code taking these locks should keep that
            // order.
            synchronized (mFoundPebbles) {
                // Only the first report of an address creates an entry; later reports leave the
                // stored PebbleDetails unchanged.
                if (!mFoundPebbles.containsKey(pebblesEnt.btAddressString())) {
                    // new real pebble!
                    PebbleDetails pd = new PebbleDetails(pebblesEnt);
                    mFoundPebbles.put(pebblesEnt.btAddressString(), pd);

                    notifyDisplayablesOfNewPebble(pd);
                }
            }// sync
        }
    }// reportNewPebble

    public void removeFoundPebble(String btAddressStringOfPebble) {
        if (btAddressStringOfPebble != null) {
            synchronized (mFoundPebbles) {
                // Read before removal so the removed entry can be handed to the adapters, which
                // are notified even if the address was absent.
                PebbleDetails pd = mFoundPebbles.get(btAddressStringOfPebble);
                mFoundPebbles.remove(btAddressStringOfPebble);
                notifyDisplayablesOfRemovedPebble(pd);
            }// sync
        }
    }// removeFoundPebble

    public boolean isPebbleByBtAddress(String btAddressStringQuery) {  // true if the given address is a discovered pebble
        boolean result = false;
        if (btAddressStringQuery != null) {
            synchronized (mFoundPebbles) {
                // Keys are the exact strings from btAddressString, so lookup is case-sensitive.
                if (mFoundPebbles.containsKey(btAddressStringQuery)) {
                    result = true;
                }
            }// synchronized
        }// not null
        return result;
    }// isPebbleByBtAddress

    public PebbleDetails pebbleDetailsByAddress(String btAddressStringQuery) {
        PebbleDetails details = null;
        if (btAddressStringQuery != null) {
            synchronized (mFoundPebbles) {
                details = mFoundPebbles.get(btAddressStringQuery);
            }// sync
        }// != null
        return details;
    }// pebbleDetailsByAddress

    /**
     * Null when the address is unknown or the entry has no BTEntity.
     */
    public BluetoothDevice pebbleBluetoothDeviceRef(String btAddressStringQuery) {
        BluetoothDevice result = null;
        PebbleDetails d = pebbleDetailsByAddress(btAddressStringQuery);
        if (d != null && d.mBtDetails != null) {
            result = d.mBtDetails.mBtDevice;
        }
        return result;
    }// pebbleBluetoothDeviceRef

    public List<String> addressesOfFoundPebbles() {   // contract: a copy, not a live ref
        synchronized (mFoundPebbles) {
            return new ArrayList<>(mFoundPebbles.keySet());
        }// sync
    }// addressesOfFoundPebbles

    /**
     * A copy of the values in HashMap order, so callers can iterate it without the lock and
     * without seeing later changes.
     */
    public List<PebbleDetails> allFoundPebbleDetails() {
        synchronized (mFoundPebbles) {
            return new ArrayList<>(mFoundPebbles.values());
        }// sync
    }// allFoundPebbleDetails

    public int howManyFoundPebbles() {
        synchronized (mFoundPebbles) {
            return mFoundPebbles.size();
        }// sync
    }// howManyFoundPebbles

    /**
     * Decides from the Bluetooth class alone. A wrist watch counts as a Pebble, and an
     * uncategorized device counts only if its address starts with a known prefix. Any other class,
     * or a null class, does not count. btDevice must be non-null whenever btClass is.
     */
    public static boolean tryIdentifyPebbleFromSimpleDiscoveryResults(BluetoothDevice btDevice, BluetoothClass btClass, String optBtName, Short optBtRSSI) {
        boolean result = true;
        if (btClass != null) {
            if ( btClass.getDeviceClass() == 1796) {  // 0x0704: wearable wrist watch
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, btDevice.getAddress() + " => is a Pebble");
            } else if (btClass.getDeviceClass() == 7936) {  // 0x1F00: uncategorized
                // uncategorized class, fall back to the known Pebble address prefixes
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, btDevice.getAddress() + " => is uncategorized.  falling back to prefix search.");
                result = false;
                for (String prefix : BluetoothConnectionManager.KnownAddressPrefixes) {
                    // Both sides are lower-cased, so prefixes match regardless of letter case.
                    if (btDevice.getAddress().toLowerCase().startsWith(prefix.toLowerCase())) {
                        result = true;
                        break;
                    }
                }
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, btDevice.getAddress() + " => is NOT a Pebble (class = "+btClass.toString() + ")");
                result = false;
            }
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "got a NULL bt class");
            result = false;
        }
        return result;
    }// tryIdentifyPebbleFromSimpleDiscoveryResults





    //----------------------------------------------------------------------------------------------------
    // Private Child Classes
    //----------------------------------------------------------------------------------------------------
    // This class is to represent devices found during search that are unknown
    // in the hopes that we can become incrementally smarter about the device and categorize it as a Pebble if possible
    private static class UnclassifiedDeviceStatus {
        public BTEntity mBtDetails;
        public int mNumberOfPasses;  // number of times seen
        public UnclassifiedDeviceStatus(BTEntity btDetails) {
            mBtDetails = null;
            mNumberOfPasses = 0;
            mBtDetails = btDetails;
        }// ctor
    }// UnclassifiedDeviceStatus


    /**
     * A discovered Pebble. Identity (equals, hashCode, compareTo) comes from the wrapped BTEntity,
     * and mDeviceName caches the first display name computed in the constructor.
     */
    public static class PebbleDetails implements Comparable<PebbleDetails> {
        public BTEntity mBtDetails;
        public PebbleCapabilities mPblCaps;
        public String mDeviceName;

        public String mDebugString;

        public PebbleDetails(BTEntity btDetails) {
            mDebugString = "(bad device)";
            mBtDetails = null;
            mPblCaps = null;
            // mDeviceName must be null when displayNameInList first runs, so the name comes from
            // the BTEntity and not from a cached value.
            mDeviceName = null;

            mBtDetails = btDetails;
            mPblCaps = null;
            mDeviceName = displayNameInList();
        }

        public PebbleDetails(BTEntity btDetails, PebbleCapabilities pblCaps) {
            mDebugString = "(bad device)";
            mBtDetails = null;
            mPblCaps = null;
            mDeviceName = null;

            mBtDetails = btDetails;
            mPblCaps = pblCaps;
            mDeviceName = displayNameInList();
        }

        /**
         * Entry without a BTEntity; its display name is dbg itself.
         */
        public PebbleDetails(String dbg) {
            mBtDetails = null;
            mPblCaps = null;
            mDeviceName = null;

            mDebugString = dbg;
            mDeviceName = displayNameInList();

        }


        /**
         * Falls back in order: BT name, cached mDeviceName, a name built from the address, then
         * mDebugString. After construction an empty BT name returns the cached name rather than
         * rebuilding it.
         */
        public String displayNameInList() {
            String btNameString;

            if (mBtDetails == null) {
                btNameString = mDebugString; // we must be a fake object for testing
            } else {
                btNameString = mBtDetails.btNameString();
                if (btNameString.isEmpty()) {
                    if (!TextUtils.isEmpty(mDeviceName)) {
                        btNameString = mDeviceName;
                    } else {
                        // no bt name: build one from the last 2 bytes of the MAC, e.g. Pebble 89AB
                        btNameString = mBtDetails.btAddressString();
                        if (btNameString == null) {
                            btNameString = mDebugString;
                        } else if (btNameString.isEmpty()) {
                            btNameString = mDebugString;
                        } else {
                            // For "11:22:33:44:89:AB" the last two parts are "89" and "AB", giving
                            // "Pebble 89AB". An address without a colon yields mDebugString.
                            String[] parts = btNameString.split(":");
                            if (parts.length < 2) {
                                btNameString = mDebugString;
                            } else {
                                btNameString = "Pebble " + parts[parts.length - 2] + parts[parts.length - 1];
                            }
                        }

                    }
                } // if name empty
            }// not fake
            return btNameString;
        } // displayNameInList


        @Override
        public int hashCode() {
            // A PebbleDetails without a BTEntity hashes to 0, because the null dereference is
            // caught.
            int result = 0;
            try {
                result = mBtDetails.hashCode();
            } catch (Exception ex) { }
            return result;
        }// hashCode

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            // Equal only when both wrap equal BTEntity objects. With no BTEntity on this side the
            // result is false.
            if (o instanceof PebbleDetails) {
                try {
                    result = mBtDetails.equals(((PebbleDetails) o).mBtDetails);
                } catch (Exception ex) { result = false; }
            }// instanceof
            return result;
        }// equals

        @Override
        public int compareTo(PebbleDetails another) {
            // Any failure in the comparison, such as a missing BTEntity, yields -1.
            int result = -1;

            try {
                result = Comparator.cmp(this, another);
            } catch (Exception ex) { }
            return result;
        }





        public static class Comparator implements java.util.Comparator<PebbleDetails> {
            @Override
            public int compare(PebbleDetails lhs, PebbleDetails rhs) {
                return cmp(lhs, rhs);
            }

            /**
             * Orders by BTEntity.compareTo, giving -1 when lhs has no BTEntity.
             */
            public static int cmp(PebbleDetails lhs, PebbleDetails rhs) {
                int i = -1;
                try {
                    i = lhs.mBtDetails.compareTo(rhs.mBtDetails);
                } catch (Exception ex) { }
                return i;
            }
        }

        /**
         * Sorts display names starting with "pebble" before all others; two "pebble" names
         * are ordered by the last 4 characters of their normalized bluetooth address.
         */
        public static class Last4StyleDisplayNameComparator implements java.util.Comparator<PebbleDetails> {
            @Override
            public int compare(PebbleDetails lhs, PebbleDetails rhs) {
                return cmp(lhs, rhs);
            }

            public static int cmp(PebbleDetails lhs, PebbleDetails rhs) {
                int i = -1;
                try {
                    // let's benefit from case insensitivity via toLowerCase on ascii
                    String dlhs = lhs.displayNameInList().toLowerCase();
                    String drhs = rhs.displayNameInList().toLowerCase();
                    // Lower-casing uses the default locale. Two names that both lack the "pebble"
                    // start compare equal.
                    if (!dlhs.startsWith("pebble")) {
                        // lhs is not named "pebble": it sorts after a "pebble" rhs
                        i = drhs.startsWith("pebble") ? 1 : 0;
                    } else {
                        if (drhs.startsWith("pebble")) {
                            // both are named "pebble"...use the last 4 of the bt address now
                            String lhss = BluetoothCompatibilityHacks.bluetoothDeviceAddressAsNormalizedString(lhs.mBtDetails.btAddressString());
                            // Takes the last 4 characters of the normalized address. A string
                            // shorter than 4 throws, is caught, and leaves -1.
                            lhss = lhss.substring(lhss.length() - 4);
                            String rhss = BluetoothCompatibilityHacks.bluetoothDeviceAddressAsNormalizedString(rhs.mBtDetails.btAddressString());
                            rhss = rhss.substring(rhss.length() - 4);
                            i = lhss.compareToIgnoreCase(rhss);
                        }
                        // else: rhs is not named "pebble", lhs sorts first
                    }// if lhs not internal "Pebble"
                } catch (Exception ex) { }
                return i;
            }
        }// Last4StyleDisplayNameComparator


    }// PebbleDetails


}// PebbleDeviceSearchResults
