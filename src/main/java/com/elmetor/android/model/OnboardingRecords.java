/*
 * Keeps per-device onboarding progress (paired, connected, completed, furthest scene reached) in
 * an in-memory map keyed by Bluetooth address, and stores it as one JSON array string in app
 * preferences. It also holds a separate immutable system-wide record of tutorial, skip-switch and
 * firmware-update state. A single lazily built instance loads stored records when constructed,
 * drops those whose address is no longer among the paired devices, and answers questions such as
 * whether onboarding should start. The amendWith methods change records and write them back at
 * once, unless explicit write-back mode was selected. The system record is cached in a static slot
 * guarded by its own lock: callers read it with get(), derive a changed copy through a with
 * method, and store it with writeThrough. Most failures are swallowed and turn into fallback
 * values such as empty lists, blank records or false.
 */
package com.elmetor.android.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton store of per-address onboarding records. It also receives preference deletions through
 * keyDeleted, so that a cleared system record is reloaded.
 */
public class OnboardingRecords  implements com.elmetor.android.util.PebblePreferences.DataChangedAdvertisementI {

    /**
     * Appended to MASTER_PREFIX to form the preferences key "OnboardingRc_1", and written as each
     * record's "v" field. Loading reads only that key and keeps only entries whose "v" equals this
     * value, so changing it leaves earlier saved records unread.
     */
    public static final int MY_VER = 1;

    public static final String MASTER_PREFIX = "OnboardingRc_";
    /**
     * Together with __SPECIAL_SYSTEM_RECORD_VER this forms the key "OnboardingRcSystemRecord_1",
     * under which ConstSystemStateRecord is stored as one JSON string.
     */
    public static final String __SPECIAL_SYSTEM_RECORD_KEY_PREFIX = "OnboardingRcSystemRecord_";
    public static final int __SPECIAL_SYSTEM_RECORD_VER = 1;
    /**
     * JSON field names of one serialized OnboardRecord. fromJSONObject requires all of them except
     * SUBKEY_ONBOARDSCENE, which falls back to 0.
     */
    public static final String SUBKEY_VERSION = "v";
    public static final String SUBKEY_ADDR = "pebbleAddress";
    public static final String SUBKEY_COMPLETEDONBOARD = "completed";
    public static final String SUBKEY_PAIREDONCE = "paired";
    public static final String SUBKEY_CONNECTEDONCE = "connected";
    public static final String SUBKEY_ONBOARDSCENE = "lastSceneEncountered";

    /**
     * Called through DataChangedAdvertisementI when a preference key is deleted. The key compared
     * here must be built from the same prefix and version as the one getLoadThrough and
     * writeThrough use.
     */
    @Override
    public void keyDeleted(String key) {
        try {
            // Only deletion of the system record key leads to a reload here. Any exception raised
            // while reloading is swallowed, so the notification itself does not fail.
            if (key.equals(__SPECIAL_SYSTEM_RECORD_KEY_PREFIX+String.valueOf(__SPECIAL_SYSTEM_RECORD_VER))) {
                // get() keeps returning a cached non-default record, so force a reload here
                ConstSystemStateRecord.getLoadThrough();
            } else if (key.equals(2)) {
                onboardingRecordsCreate().flushedReload();
            }
        } catch ( final Exception e ) { }
    }

    /**
     * Builds a new PebblePreferences wrapper from the application context on each call. Every load
     * and store in this file goes through it.
     */
    protected static synchronized PebblePreferences preferences() {
        return new PebblePreferences(PebbleApplication.getAppContext());
    }

    /**
     * Protected so that the single instance comes from OnboardingRecordsIniter. Construction loads
     * stored records right away and prunes unpaired ones, which can already write back to
     * preferences.
     */
    protected OnboardingRecords() {
        createFromLowLevelData();
    }

    /**
     * When true, each amendWith call persists the whole map at once through gatedWriteback. When
     * false, changes stay in memory until writeback() or setImmediateWriteback() runs.
     */
    protected boolean mImmediateWriteback = true;

    public void setImmediateWriteback() {
        if (mImmediateWriteback != true) {
            mImmediateWriteback = true;
            // Switching back to immediate mode flushes any pending changes
            lowlevelStoreToPreferences();
        }
    }

    /**
     * Batches changes so that amendWith calls only update memory. writeback(), flushedReload,
     * pruning and promotion still write to storage regardless of this flag.
     */
    public void setExplicitWriteback() {
        mImmediateWriteback = false;
    }

    /**
     * Persists the whole map unconditionally, ignoring mImmediateWriteback.
     */
    public void writeback() {
        lowlevelStoreToPreferences();
    }

    /**
     * Called after each amendment so that persistence follows the current mode.
     */
    public void gatedWriteback() {
        if (mImmediateWriteback) {
            lowlevelStoreToPreferences();
        }
    }

    /**
     * Cache of records keyed by address. It is the source of truth between writes, and each stored
     * array is rebuilt from its values. It is read and changed only inside synchronized methods of
     * this instance.
     */
    protected Map<String, OnboardRecord> mHistory = new HashMap<String, OnboardRecord>();

    /**
     * Returns null when addr has no record. Callers treat null as "never seen".
     */
    protected synchronized OnboardRecord get(String addr) {
        OnboardRecord rv = null;
        try {
            rv = mHistory.get(addr);
        } catch ( final Exception e ) { }
        return rv;
    }

    /**
     * Serializes every non-null record into one JSON array and replaces the stored string in full,
     * so records removed from the map vanish from storage on the next write. A failed store is
     * dropped silently, leaving memory and storage out of step until a later write succeeds.
     */
    protected synchronized void lowlevelStoreToPreferences() {
        JSONArray ja = new JSONArray();
        Collection<OnboardRecord> allObjs = mHistory.values();
        for (OnboardRecord r : allObjs) {
            if (r != null) {
                ja.put(r.toJSONObject());
            }
        }
        try {
            PebblePreferences prefs = OnboardingRecords.preferences();
            prefs.setStringData(MASTER_PREFIX+String.valueOf(MY_VER), ja.toString());
        } catch ( final Exception e ) { }
    }

    //
    // Only returns objs with correct version
    //
    protected synchronized List<JSONObject> lowlevelLoadFromPreferences() {
        // Reads the single array string stored under "OnboardingRc_1". When reading or parsing the
        // array itself throws, the outer catch returns the list while it is still empty.
        ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
        PebblePreferences preferences = OnboardingRecords.preferences();
        try {
            String raw = preferences.getStringData(MASTER_PREFIX+String.valueOf(MY_VER), null);
            JSONArray ja = new JSONArray(raw);
            // Each element has its own try, so a non-object entry is skipped without losing the
            // rest.
            for (int i = 0; i < ja.length(); ++i) {
                try {
                    JSONObject jo = ja.getJSONObject(i);
                    if (jo != null) {
                        // An entry with no "v" counts as version 0 and is left out, as is any
                        // entry from another version.
                        int verForDataThis = jo.optInt(SUBKEY_VERSION, 0);
                        if (verForDataThis == MY_VER) {
                            dataList.add(jo);
                        }
                    }
                } catch ( final JSONException e ) { }
            }
        } catch ( final Exception e ) {}
        return dataList;
    }

   /**
    * Merges stored records into mHistory, then prunes addresses that are no longer paired. A
    * record already in memory wins over its stored copy, and entries with an empty or malformed
    * address are dropped. Returns {entries found with the right version, records actually added}.
    * For example, three stored entries, one duplicating a cached address and one with address "",
    * yield {3, 1}.
    */
   protected synchronized int[] createFromLowLevelData() {
        List<JSONObject> dataList = lowlevelLoadFromPreferences();
        int numLoaded = 0;
        for (JSONObject jo : dataList) {
            OnboardRecord r = OnboardRecord.fromJSONObject(jo);
            if (!r.isNull() && (mHistory.containsKey(r.pebbleAddress) != true)) {
                mHistory.put(r.pebbleAddress, r);
                ++numLoaded;
            }
        }
        //
        // Now clear out any not actually paired anymore pebbles
        //
        removeAnyNoLongerPairedPebblesRecords();
        int[] rv = new int[2];
        rv[0] = dataList.size();
        rv[1] = numLoaded;
        return rv;
    }

    /**
     * Marks the device as connected at least once and creates its record on first sight. Addresses
     * that fail isNullAddress (null, empty, or not in the uppercase colon form accepted by
     * BluetoothAdapter.checkBluetoothAddress) are ignored without error.
     */
    public synchronized void amendWithConnected(String addr) {
        if (OnboardRecord.isNullAddress(addr) != true) {
            try {
                OnboardRecord r = getWithCreateIfNecessary(addr);
                if (r != null) {
                    r.connectedAtLeastOnce = true;
                    gatedWriteback();
                }
            } catch ( final Exception e ) { }
        }
    }

    /**
     * Same flow as amendWithConnected, but sets the paired flag.
     */
    public synchronized void amendWithPaired(String addr) {
        if (OnboardRecord.isNullAddress(addr) != true) {
            try {
                OnboardRecord r = getWithCreateIfNecessary(addr);
                if (r != null) {
                    r.pairedAtLeastOnce = true;
                    gatedWriteback();
                }
            } catch ( final Exception e ) { }
        }
    }

    /**
     * Same flow as amendWithConnected, but sets the completed flag. This flag is what every "did
     * any complete" query checks.
     */
    public synchronized void amendWithCompleted(String addr) {
        if (OnboardRecord.isNullAddress(addr) != true) {
            try {
                OnboardRecord r = getWithCreateIfNecessary(addr);
                if (r != null) {
                    r.completedOnboardingAtLeastOnce = true;
                    gatedWriteback();
                }
            } catch ( final Exception e ) { }
        }
    }

    /**
     * Records the furthest onboarding scene reached; without overwriteAlways the stored value only
     * rises. With a stored 3, passing 2 keeps 3 and passing 5 stores 5; with overwriteAlways,
     * passing 2 stores 2. A new record starts at 0, so scene ids of 0 or below change nothing
     * unless overwriting.
     */
    public synchronized void amendWithLastSceneEncountered(String addr, int sceneSeqId, boolean overwriteAlways) {
        if (OnboardRecord.isNullAddress(addr) != true) {
            try {
                OnboardRecord r = getWithCreateIfNecessary(addr);
                if (overwriteAlways || (r.lastOnboardSceneEncountered < sceneSeqId)) {
                    r.lastOnboardSceneEncountered = sceneSeqId;
                }
                // Write-back follows the mode even when the scene value did not change.
                gatedWriteback();
            } catch ( final Exception e ) { }
        }
    }

    /**
     * Non-overwriting form, so the stored scene can only increase.
     */
    public synchronized void amendWithLastSceneEncountered(String addr, int sceneSeqId) {
        amendWithLastSceneEncountered(addr, sceneSeqId, false);
    }

    /**
     * Marks the tutorial as run for the running app version. If the version cannot be read, the
     * literal "*" is stored instead, so the set is still non-empty and shouldRunTutorial turns
     * false.
     */
    public static void updateSystemRecordWithTutorialCompletedForThisAppVersion() {
        String versionString = null;
        try {
            versionString = PebbleApplication.currentSelfReference().getFriendlyVersion();
        } catch ( final Exception e ) { }
        if (versionString == null) {
            versionString = "*";
        }
        updateSystemRecordWithTutorialCompletedForVersion(versionString);
    }

    /**
     * Reads the cached system record, derives a copy whose tutorial set is replaced, not added to,
     * by appVersionString, and stores that copy. For example, {"1.0"} with "2.0" becomes {"2.0"},
     * while a blank string leaves the existing set's contents as they were. Failures are
     * swallowed.
     */
    public static void updateSystemRecordWithTutorialCompletedForVersion(String appVersionString) {
        try {
            ConstSystemStateRecord sysRecord = ConstSystemStateRecord.get();
            ConstSystemStateRecord.writeThrough(sysRecord.withRanTutorialForAppThisAppVersion(appVersionString));
        } catch ( final Exception e ) { }
    }

    /**
     * Returns an immutable snapshot, or a blank ConstOnboardRecord (address "", scene -1) when the
     * address has no record or the lookup throws, so the result is never null. It does not call
     * conditionalReload, so it sees only what is already cached.
     */
    public ConstOnboardRecord getRecord(String pebbleBluetoothDeviceAddress) {
        ConstOnboardRecord cor = null;
        try {
            OnboardRecord r = get(pebbleBluetoothDeviceAddress);
            if (r != null) {
                cor = r.get();
            }
        } catch ( final Exception eee ) { }
        if (cor == null) {
            cor = new ConstOnboardRecord();
        }
        return cor;
    }

    /**
     * Inserts an empty record under addr when none exists. It does no address check itself, so
     * every caller validates first with isNullAddress.
     */
    protected synchronized OnboardRecord getWithCreateIfNecessary(String addr) {
        OnboardRecord r = get(addr);
        if (r == null) {
            r = new OnboardRecord(addr);
            mHistory.put(addr, r);
        }
        return r;
    }

    protected synchronized void conditionalReload() {
        if (mHistory.isEmpty()) {
            //
            // If the cached object map is empty, then reload completely from system.
            // Otherwise assume cached is correct.  NOTe therefore this requires a special
            // flush-reload to force cache and system synced up.
            //
            createFromLowLevelData();
        }
    }

    /**
     * Writes the cache out before reloading so that unsaved changes are not lost. Because
     * createFromLowLevelData keeps existing entries, the effect is to re-add stored records
     * missing from memory and to re-run pruning.
     */
    protected synchronized void flushedReload() {
        writeback();
        createFromLowLevelData();
    }

    /**
     * Logs each address with its JSON form under the ONBOARDING_LOG tag.
     */
    protected synchronized void debugLogOnboardingRecords() {
        Set<Map.Entry<String, OnboardRecord>> allEntries = mHistory.entrySet();
        for (Map.Entry<String, OnboardRecord> e : allEntries) {
            DebugUtils.dlog("ONBOARDING_LOG", "" + e.getKey() + " : " + (e.getValue().toString()));
        }
    }

    /**
     * Treats every currently paired device with a non-empty address as fully onboarded by setting
     * its paired, completed and connected flags. The amend calls still apply their own address
     * check, so a rejected address sets changed without creating a record. The closing writeback
     * persists even in explicit mode.
     */
    protected synchronized void promoteAllPairedToSuccessfulOnboardCompletion() {
        Collection<BluetoothDevice> allPaired = BluetoothCompatibilityHacks.listOfPairedPebbles();
        boolean changed = false;
        for (BluetoothDevice d : allPaired) {
            if (d != null) {
                String s = d.getAddress();
                if (!Strings.isNullOrEmpty(s)) {
                    amendWithPaired(s);
                    amendWithCompleted(s);
                    amendWithConnected(s);
                    changed = true;
                }
            }
        }
        if (changed) {
            writeback();
        }
    }

    /**
     * Reloads only if the cache is empty, then returns true as soon as one record has
     * completedOnboardingAtLeastOnce. With no records the result is false.
     */
    public synchronized boolean didAnyPebbleCompleteOnboarding() {
        conditionalReload();
        debugLogOnboardingRecords();
        boolean rv = false;
        Collection<OnboardRecord> allObjs = mHistory.values();
        for (OnboardRecord r : allObjs) {
            if (r.completedOnboardingAtLeastOnce) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * True only when records exist and none has completed onboarding. An empty map gives false, so
     * this method alone cannot detect the no-records case, which shouldStartOnboarding handles
     * separately.
     */
    public synchronized boolean doAllRecordsIndicateFail() {
        boolean rv = false;
        conditionalReload();
        debugLogOnboardingRecords();
        if (!mHistory.isEmpty()) {
            boolean foundValidRecord = false;
            Collection<OnboardRecord> allRecords = mHistory.values();
            for (OnboardRecord r : allRecords) {
                if (r.completedOnboardingAtLeastOnce) {
                    foundValidRecord = true;
                    break;
                }
            }
            if (!foundValidRecord) {
                rv = true;
            }
        }
        return rv;
    }

    /**
     * A default system record has an invalid tutorial set, so a fresh install gets true. If
     * loading the record throws, the result stays false and the tutorial is not run.
     */
    public boolean shouldRunTutorial() {
        boolean rv = false;
        //
        // True iff it has not yet been run for any app version
        //
        try {
            ConstSystemStateRecord sysRecord = ConstSystemStateRecord.get();
            rv = (sysRecord.qRanTutorialForAnyAppVersion() != true);
        } catch ( final Exception e ) { }
        return rv;
    }

    /**
     * Decides whether to show onboarding. When devices are paired but no records exist, those
     * devices are promoted to completed and the answer is false. For example, one paired device
     * with an empty store gives false and writes a completed record for that device, while no
     * paired device with an empty store gives true.
     */
    public synchronized boolean shouldStartOnboarding() {
        boolean rv = false;
        conditionalReload();
        boolean thereIsAPebblePaired = BluetoothCompatibilityHacks.areAnyPebblesPaired();
        boolean thereIsAtLeastOneRecord = (mHistory.isEmpty() != true);
        if (thereIsAPebblePaired && (!thereIsAtLeastOneRecord)) {
            //
            // Paired pebbles without any record are considered as having
            // completed onboarding, and onboarding is not shown
            //
            promoteAllPairedToSuccessfulOnboardCompletion();
        } else {
            //
            // Onboarding starts when no record shows a completed onboarding,
            // or when there are no records at all
            //
            if (doAllRecordsIndicateFail()) {
                rv = true;
            } else {
                // Reached either when records exist and at least one completed, or when there are
                // no records and nothing is paired. Only the second case gives true.
                if (thereIsAtLeastOneRecord != true) {
                    rv = true;
                }
            }
        }
        return rv;
    }

    /**
     * A null collection falls back to the whole cache through didAnyPebbleCompleteOnboarding,
     * which may reload. A non-null collection consults only cached records, skips null entries,
     * and gives false when it is empty.
     */
    public synchronized boolean didAnySpecifiedPebbleAddressesCompleteOnboard(Collection<String> specifiedPebbles) {
        boolean rv = false;
        if (specifiedPebbles != null) {
            for (String pebbleBluetoothDeviceAddress : specifiedPebbles) {
                if (pebbleBluetoothDeviceAddress != null) {
                    OnboardRecord r = get(pebbleBluetoothDeviceAddress);
                    if (r != null) {
                        if (r.completedOnboardingAtLeastOnce) {
                            rv = true;
                            break;
                        }
                    }
                }
            }
        } else {
            rv = didAnyPebbleCompleteOnboarding();
        }
        return rv;
    }

    /**
     * Same check as the address form, keyed by each device's getAddress(). Null devices are
     * skipped.
     */
    public synchronized boolean didAnySpecifiedPebbleDevicesCompleteOnboard(Collection<BluetoothDevice> specifiedPebbles) {
        boolean rv = false;
        if (specifiedPebbles != null) {
            for (BluetoothDevice pebbleBtDevice : specifiedPebbles) {
                if (pebbleBtDevice != null) {
                    OnboardRecord r = get(pebbleBtDevice.getAddress());
                    if (r != null) {
                        if (r.completedOnboardingAtLeastOnce) {
                            rv = true;
                            break;
                        }
                    }
                }
            }
        } else {
            rv = didAnyPebbleCompleteOnboarding();
        }
        return rv;
    }

    /**
     * Restricts the check to devices that are currently paired. An empty paired list
     * short-circuits to false before any per-device lookup.
     */
    public synchronized boolean didAnyCurrentlyPairedPebbleDevicesCompleteOnboard() {
        boolean rv = false;
        Collection<BluetoothDevice> allPaired = BluetoothCompatibilityHacks.listOfPairedPebbles();
        if (allPaired.isEmpty()) {
            //
            // No devices are paired, so no devices have completed onboarding
            //
            rv = false;
        } else {
            //
            // Delegate to the generalized check over the passed-in devices
            //
            rv = didAnySpecifiedPebbleDevicesCompleteOnboard(allPaired);
        }
        return rv;
    }

    /**
     * Drops every cached record whose address is empty or not among the currently paired devices,
     * then writes back if anything was removed. If no devices are reported as paired, every record
     * is removed, while a null key is left in place.
     */
    public synchronized void removeAnyNoLongerPairedPebblesRecords() {
        Collection<BluetoothDevice> allPaired = BluetoothCompatibilityHacks.listOfPairedPebbles();
        HashSet<String> pairedAddrs = new HashSet<String>();
        for (BluetoothDevice d : allPaired) {
            if (d != null) {
                String s = d.getAddress();
                if (!Strings.isNullOrEmpty(s)) {
                    pairedAddrs.add(s);
                }
            }
        }
        boolean changed = false;
        // Removal is deferred to a second loop because removing from mHistory while iterating its
        // keySet would throw ConcurrentModificationException.
        ArrayList<String> toRemove = new ArrayList<String>();
        Set<String> allAddrs = mHistory.keySet();
        for (String pebbleAddress : allAddrs) {
            if (pebbleAddress != null) {
                if (Strings.isNullOrEmpty(pebbleAddress)) {
                    //
                    // Empty address, purge it
                    //
                    toRemove.add(pebbleAddress);
                    changed = true;
                } else {
                    if (pairedAddrs.contains(pebbleAddress) != true) {
                        toRemove.add(pebbleAddress);
                        changed = true;
                    }
                }
            }
        }
        for (String addr : toRemove) {
            mHistory.remove(addr);
        }
        if (changed) {
            writeback();
        }
    }

    /**
     * Holder class: the JVM creates OBJ on first access to this class, which gives one lazily
     * built instance whose construction is thread-safe without explicit locking.
     */
    private static class OnboardingRecordsIniter {
        public static OnboardingRecords OBJ = new OnboardingRecords();
    }
    /**
     * Returns the singleton and registers it for preference change notifications on every call.
     * onboardingRecordsCreate returns the same object without registering.
     */
    public static OnboardingRecords onboardingRecords() {
        OnboardingRecords rv = onboardingRecordsCreate();
        PebblePreferences.pebblePreferences().registerForDataChanged(rv);
        return rv;
    }

    public static OnboardingRecords onboardingRecordsCreate() {
        OnboardingRecords rv = OnboardingRecordsIniter.OBJ;
        return rv;
    }

    /**
     * Makes the singleton write its cache out and merge stored records back in.
     */
    public static void reload() {
        onboardingRecordsCreate().flushedReload();
    }

    /**
     * Mutable per-address state held in mHistory and changed by the amendWith methods. Callers
     * outside this class get ConstOnboardRecord snapshots through getRecord.
     */
    protected static class OnboardRecord {
        public final String pebbleAddress;
        public boolean completedOnboardingAtLeastOnce;
        public boolean pairedAtLeastOnce;
        public boolean connectedAtLeastOnce;
        public int lastOnboardSceneEncountered;

        /**
         * An address counts as null when it is null, empty, or rejected by
         * BluetoothAdapter.checkBluetoothAddress. That check accepts only the form
         * "00:11:22:AA:BB:CC" with uppercase hex digits, so "00:11:22:aa:bb:cc" is treated as
         * null.
         */
        public static boolean isNullAddress(String pebbleAddress) {
            return ((pebbleAddress == null) || (pebbleAddress.isEmpty()) || (!BluetoothAdapter.checkBluetoothAddress(pebbleAddress)));
        }

        public boolean isNull() {
            return isNullAddress(pebbleAddress);
        }

        public boolean isValid() {
            return (!isNull());
        }

        /**
         * The empty address makes isNull() true, so createFromLowLevelData discards this record.
         */
        public OnboardRecord() {
            // Null record, used when a record cannot be parsed
            pebbleAddress = "";
        }

        public OnboardRecord(String addr) {
            pebbleAddress = addr;
        }

        /**
         * Copies the current field values, so later changes to this record do not affect the
         * returned snapshot.
         */
        public ConstOnboardRecord get() {
            return new ConstOnboardRecord(OnboardRecord.this);
        }

        /**
         * Writes all six fields, including the current MY_VER as "v", which is what
         * lowlevelLoadFromPreferences filters on. A failing put leaves the object partly filled
         * rather than throwing.
         */
        public JSONObject toJSONObject() {
            JSONObject jo = new JSONObject();
            try {
                jo.put(SUBKEY_ADDR, pebbleAddress);
                jo.put(SUBKEY_VERSION, MY_VER);
                jo.put(SUBKEY_COMPLETEDONBOARD, completedOnboardingAtLeastOnce);
                jo.put(SUBKEY_PAIREDONCE, pairedAtLeastOnce);
                jo.put(SUBKEY_CONNECTEDONCE, connectedAtLeastOnce);
                jo.put(SUBKEY_ONBOARDSCENE,lastOnboardSceneEncountered);
            } catch ( final Exception e ) { }
            return jo;
        }

        /**
         * The version, the address and the three flags are mandatory. If one is missing or cannot
         * be converted by org.json, the result is the blank record, while a missing scene defaults
         * to 0. The version's value is not compared here; that filter happens in
         * lowlevelLoadFromPreferences.
         */
        public static OnboardRecord fromJSONObject(JSONObject jo) {
            OnboardRecord rv = null;
            try {
                // Throws if the version key is missing
                jo.getInt(SUBKEY_VERSION);
                String addr = jo.getString(SUBKEY_ADDR);
                boolean lCompletedOnboardingAtLeastOnce = jo.getBoolean(SUBKEY_COMPLETEDONBOARD);
                boolean lPairedAtLeastOnce = jo.getBoolean(SUBKEY_PAIREDONCE);
                boolean lConnectedAtLeastOnce = jo.getBoolean(SUBKEY_CONNECTEDONCE);
                rv = new OnboardRecord(addr);
                rv.completedOnboardingAtLeastOnce = lCompletedOnboardingAtLeastOnce;
                rv.pairedAtLeastOnce = lPairedAtLeastOnce;
                rv.connectedAtLeastOnce = lConnectedAtLeastOnce;
                rv.lastOnboardSceneEncountered = jo.optInt(SUBKEY_ONBOARDSCENE, 0);
            } catch ( final Exception e ) { }
            if (rv == null) {
                rv = new OnboardRecord();
            }
            return rv;
        }

        @Override
        public String toString() {
            // Used for debug logging. Falls back to "{}" if string conversion throws.
            JSONObject jo = toJSONObject();
            String s = "{}";
            try {
                s = jo.toString();
            } catch ( final Exception e ) { }
            return s;
        }

        /**
         * Unparseable input gives the blank record instead of null.
         */
        public static OnboardRecord fromString(String s) {
            OnboardRecord rv = null;
            try {
                JSONObject jo = new JSONObject(s);
                rv = fromJSONObject(jo);
            } catch ( final Exception e ) { }
            if (rv == null) {
                rv = new OnboardRecord();
            }
            return rv;
        }

    }

    /**
     * Immutable system-wide state in which each value sits next to a Valid flag saying whether it
     * was set, and only valid values are serialized. The with methods return modified copies. get,
     * getLoadThrough and writeThrough manage a static cached instance backed by preferences.
     */
    public static final class ConstSystemStateRecord {

        public final String userIdentifier;
        public final boolean userIdentifierValid;

        /**
         * True only for the fallback record from the no-argument constructor. get() treats a
         * cached record like this as not loaded and reads storage again.
         */
        public final boolean defaultConstruction;

        public final int onbCountFwUpdateAttempts;
        public final boolean onbCountFwUpdateAttemptsValid;

        public final int onbCountFwUpdateSuccesses;
        public final boolean onbCountFwUpdateSuccessesValid;

        public final boolean onbLastFwUpdateAttemptWasSuccess;
        public final boolean onbLastFwUpdateAttemptWasSuccessValid;

        public final boolean onbTriedPrfFwUpdate;
        public final boolean onbTriedPrfFwUpdateValid;

        /**
         * After a load through fromJson this set is non-null, possibly empty. The no-argument
         * constructor leaves it null.
         */
        public final Set<String> ranTutorialForAppVersionSet;
        public final boolean ranTutorialForAppVersionSetValid;

        public final boolean onbMasterPermanentSkipSwitch;
        public final boolean onbMasterPermanentSkipSwitchValid;

        public final Set<String> onbSkipSwitchForAppVersionSet;
        public boolean onbSkipSwitchForAppVersionSetValid;

        /**
         * Exact string match against the stored set. An invalid set, or one that is null, yields
         * false.
         */
        public boolean qRanTutorialForAppVersion(String appVersionQuery) {
            boolean rv = false;
            try {
                if (ranTutorialForAppVersionSetValid && ranTutorialForAppVersionSet.contains(appVersionQuery)) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        /**
         * True when the set is valid and holds at least one version; shouldRunTutorial inverts
         * this result.
         */
        public boolean qRanTutorialForAnyAppVersion() {
            boolean rv = false;
            try {
                if (ranTutorialForAppVersionSetValid && ranTutorialForAppVersionSet.size() > 0) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        public boolean qMasterPermanentOnboardingSkipSwitch() {
            //
            // Important: If no such record exists, or not valid, the logic is deny unless expressly instructed to skip
            //
            boolean rv = false;
            try {
                if (onbMasterPermanentSkipSwitchValid && onbMasterPermanentSkipSwitch) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        public boolean qSkipOnboardingForAppVersion(String appVersionQuery) {
            //
            // Important: If no such record exists, or not valid, the logic is deny unless expressly instructed to skip
            //
            boolean rv = false;
            try {
                if (onbSkipSwitchForAppVersionSetValid && onbSkipSwitchForAppVersionSet.contains(appVersionQuery)) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        public boolean qSkipOnboardingForAnyAppVersion() {
            //
            // Important: If no such record exists, or not valid, the logic is deny unless expressly instructed to skip
            //
            boolean rv = false;
            try {
                if (onbSkipSwitchForAppVersionSetValid && onbSkipSwitchForAppVersionSet.size() > 0) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        /**
         * Fallback record: every value is invalid, both sets are null, and defaultConstruction is
         * true.
         */
        public ConstSystemStateRecord() {
            defaultConstruction = true;
            userIdentifier = null;
            userIdentifierValid = false;
            onbCountFwUpdateAttempts = 0;
            onbCountFwUpdateAttemptsValid = false;
            onbCountFwUpdateSuccesses = 0;
            onbCountFwUpdateSuccessesValid = false;
            onbLastFwUpdateAttemptWasSuccess = false;
            onbLastFwUpdateAttemptWasSuccessValid = false;
            onbTriedPrfFwUpdate = false;
            onbTriedPrfFwUpdateValid = false;
            ranTutorialForAppVersionSet = null;
            ranTutorialForAppVersionSetValid = false;
            onbMasterPermanentSkipSwitch = false;
            onbMasterPermanentSkipSwitchValid = false;
            onbSkipSwitchForAppVersionSet = null;
            onbSkipSwitchForAppVersionSetValid = false;
        }

        /**
         * Each set argument is copied into a new HashSet, so later changes to the caller's set do
         * not reach this record. A null set stays null because the copy attempt throws and is
         * caught.
         */
        public ConstSystemStateRecord(String newUserIdentifier, boolean newUserIdentifierValid,
                                      int newOnbCountFwUpdateAttempts,
                                      boolean newOnbCountFwUpdateAttemptsValid,
                                      int newOnbCountFwUpdateSuccesses,
                                      boolean newOnbCountFwUpdateSuccessesValid,
                                      boolean newOnbLastFwUpdateAttemptWasSuccess,
                                      boolean newOnbLastFwUpdateAttemptWasSuccessValid,
                                      boolean newOnbTriedPrfFwUpdate,
                                      boolean newOnbTriedPrfFwUpdateValid,
                                      Set<String> newRanTutorialForAppVersionSet,
                                      boolean newRanTutorialForAppVersionSetValid,
                                      boolean newOnbMasterPermanentSkipSwitch,
                                      boolean newOnbMasterPermanentSkipSwitchValid,
                                      Set<String> newOnbSkipSwitchForAppVersionSet,
                                      boolean newOnbSkipSwitchForAppVersionSetValid) {
            defaultConstruction = false;
            userIdentifier = newUserIdentifier;
            userIdentifierValid = newUserIdentifierValid;
            onbCountFwUpdateAttempts = newOnbCountFwUpdateAttempts;
            onbCountFwUpdateAttemptsValid = newOnbCountFwUpdateAttemptsValid;
            onbCountFwUpdateSuccesses = newOnbCountFwUpdateSuccesses;
            onbCountFwUpdateSuccessesValid = newOnbCountFwUpdateSuccessesValid;
            onbLastFwUpdateAttemptWasSuccess = newOnbLastFwUpdateAttemptWasSuccess;
            onbLastFwUpdateAttemptWasSuccessValid = newOnbLastFwUpdateAttemptWasSuccessValid;
            onbTriedPrfFwUpdate = newOnbTriedPrfFwUpdate;
            onbTriedPrfFwUpdateValid = newOnbTriedPrfFwUpdateValid;
            ranTutorialForAppVersionSet = tryMakeHSet(newRanTutorialForAppVersionSet);
            ranTutorialForAppVersionSetValid = newRanTutorialForAppVersionSetValid;
            onbMasterPermanentSkipSwitch = newOnbMasterPermanentSkipSwitch;
            onbMasterPermanentSkipSwitchValid = newOnbMasterPermanentSkipSwitchValid;
            onbSkipSwitchForAppVersionSet = tryMakeHSet(newOnbSkipSwitchForAppVersionSet);
            onbSkipSwitchForAppVersionSetValid = newOnbSkipSwitchForAppVersionSetValid;
        }

        /**
         * new HashSet(null) throws NullPointerException, which is swallowed, so null input returns
         * null.
         */
        private static Set<String> tryMakeHSet(Set<String> src) {
            HashSet<String> rv = null;
            try {
                rv = new HashSet<String>(src);
            } catch ( final Exception e ) { }
            return rv;
        }

        /**
         * A null identifier is stored as "" with valid false. Any non-null value, even "", is
         * marked valid.
         */
        public ConstSystemStateRecord withUserIdentifier(String newUserIdentifier) {
            return new ConstSystemStateRecord((newUserIdentifier == null) ? "" : newUserIdentifier, (newUserIdentifier != null),
                    onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                    onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                    onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                    onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        /**
         * Example: -3 is stored as 0 with valid false, while 0 or 7 are stored as given with valid
         * true.
         */
        public ConstSystemStateRecord withCountFwUpdateAttempts(int newOnbCountFwUpdateAttempts) {
            //
            // Include a range check, cannot be less than 0
            //
            return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                                              (newOnbCountFwUpdateAttempts<0) ? 0 : newOnbCountFwUpdateAttempts, (newOnbCountFwUpdateAttempts>=0),
                    onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                    onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                    onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        /**
         * Same clamping as withCountFwUpdateAttempts: a negative count becomes 0 and is marked
         * invalid.
         */
        public ConstSystemStateRecord withCountFwUpdateSuccesses(int newOnbCountFwUpdateSuccesses) {
            //
            // Include a range check, cannot be less than 0
            //
            return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                    onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                    (newOnbCountFwUpdateSuccesses<0) ? 0 : newOnbCountFwUpdateSuccesses, (newOnbCountFwUpdateSuccesses>=0),
                    onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                    onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        /**
         * Setting the value always marks it valid; the other fields are carried over unchanged.
         */
        public ConstSystemStateRecord withLastFwUpdateAsSuccess(boolean newOnbLastFwUpdateAttemptWasSuccess) {
            return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                    onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                    onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                    newOnbLastFwUpdateAttemptWasSuccess, true,
                    onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        /**
         * Like withLastFwUpdateAsSuccess, setting the flag marks it valid.
         */
        public ConstSystemStateRecord withTriedPrfFwUpdate(boolean newOnbTriedPrfFwUpdate) {
            return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                    onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                    onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                    onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                    newOnbTriedPrfFwUpdate, true,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        public ConstSystemStateRecord withRanTutorialForAppTheseVersions(Set<String> newRanTutorialForAppVersionSet) {
            return withRanTutorialForAppTheseVersions(newRanTutorialForAppVersionSet, false);
        }

        /**
         * Input counts as valid only when it is non-null and non-empty. With cumulativeAdditive
         * the result is the union; otherwise valid input replaces the old set and invalid input
         * keeps it. For example, old {"1.0"} with new {"2.0"} gives {"1.0","2.0"} when cumulative
         * and {"2.0"} when not. Validity is then recomputed from the resulting set's size.
         */
        public ConstSystemStateRecord withRanTutorialForAppTheseVersions(Set<String> newRanTutorialForAppVersionSet, boolean cumulativeAdditive) {
            //
            // Important: if not cumulative additive, existing data will be overwritten completely by valid new data!!
            //
            boolean inputValid = stringSetValidCheck(newRanTutorialForAppVersionSet);
            boolean outputValid = ranTutorialForAppVersionSetValid;
            // The else branch runs only when neither side holds usable data. It keeps the old set
            // and marks it invalid.
            if (inputValid || outputValid) {
                Set<String> newCompositeStringSet = formCompositeStringSet(ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid, newRanTutorialForAppVersionSet, inputValid, cumulativeAdditive);
                outputValid = stringSetValidCheck(newCompositeStringSet);
                return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                        onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                        onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                        onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                        onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                        newCompositeStringSet, outputValid,
                        onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                        onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
            } else {
                //
                // Both input and existing variable not valid, so just copy
                //
                return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                        onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                        onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                        onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                        onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                        ranTutorialForAppVersionSet, false,
                        onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                        onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
            }
        }

        public ConstSystemStateRecord withRanTutorialForAppThisAppVersion(String newRanTutorialForAppVersion) {
            return withRanTutorialForAppThisAppVersion(newRanTutorialForAppVersion, false);
        }

        /**
         * Wraps one version string in a set; null or whitespace-only input is passed on as null,
         * so it adds nothing. The string is stored untrimmed, and trimming happens only when the
         * set is serialized.
         */
        public ConstSystemStateRecord withRanTutorialForAppThisAppVersion(String newRanTutorialForAppVersion, boolean cumulativeAdditive) {
            //
            // Note this uses the logic from withRanTutorialForAppTheseVersions to implement the result
            //
            boolean isNewAppVersionValid = (newRanTutorialForAppVersion != null) && (newRanTutorialForAppVersion.trim().length() >= 1);
            if (isNewAppVersionValid) {
                HashSet<String> tutorialSet = new HashSet<String>();
                tutorialSet.add(newRanTutorialForAppVersion);
                return withRanTutorialForAppTheseVersions(tutorialSet, cumulativeAdditive);
            } else {
                return withRanTutorialForAppTheseVersions(null, cumulativeAdditive);
            }
        }

        /**
         * Setting the switch marks it valid, which qMasterPermanentOnboardingSkipSwitch requires
         * before it reports true.
         */
        public ConstSystemStateRecord withMasterPermanentSkipOnboardingSwitch(boolean newOnbMasterPermanentSkipSwitch) {
            return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                    onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                    onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                    onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                    onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                    ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                    newOnbMasterPermanentSkipSwitch, true,
                    onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
        }

        public ConstSystemStateRecord withSkipOnboardingSwitchForAppVersionSet(Set<String> newOnbSkipSwitchForAppVersionSet) {
            return withSkipOnboardingSwitchForAppVersionSet(newOnbSkipSwitchForAppVersionSet, false);
        }

        /**
         * Same merge rules as withRanTutorialForAppTheseVersions, applied to the skip-onboarding
         * set. The tutorial set passes through unchanged.
         */
        public ConstSystemStateRecord withSkipOnboardingSwitchForAppVersionSet(Set<String> newOnbSkipSwitchForAppVersionSet, boolean cumulativeAdditive) {
            //
            // Important: if not cumulative additive, existing data will be overwritten completely by valid new data!!
            //
            boolean inputValid = stringSetValidCheck(newOnbSkipSwitchForAppVersionSet);
            boolean outputValid = onbSkipSwitchForAppVersionSetValid;
            if (inputValid || outputValid) {
                Set<String> newCompositeStringSet = formCompositeStringSet(onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid, newOnbSkipSwitchForAppVersionSet, inputValid, cumulativeAdditive);
                outputValid = stringSetValidCheck(newCompositeStringSet);
                return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                        onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                        onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                        onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                        onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                        ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                        onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                        newCompositeStringSet, outputValid);
            } else {
                //
                // Both input and existing variable not valid, so just copy
                //
                return new ConstSystemStateRecord(userIdentifier, userIdentifierValid,
                        onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid,
                        onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid,
                        onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid,
                        onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid,
                        ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid,
                        onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid,
                        onbSkipSwitchForAppVersionSet, false);
            }
        }

        public ConstSystemStateRecord withSkipOnboardingSwitchForAppVersionSet(String newOnbSkipSwitchForThisAppVersion) {
            return withSkipOnboardingSwitchForAppVersionSet(newOnbSkipSwitchForThisAppVersion, false);
        }

        /**
         * Single-string form in which blank input becomes a null set. The cast on null picks the
         * Set overload; without it the call would be ambiguous between the Set and String
         * versions.
         */
        public ConstSystemStateRecord withSkipOnboardingSwitchForAppVersionSet(String newOnbSkipSwitchForThisAppVersion, boolean cumulativeAdditive) {
            //
            // Note this uses the logic from the set variant to implement the result
            //
            boolean isNewAppVersionValid = (newOnbSkipSwitchForThisAppVersion != null) && (newOnbSkipSwitchForThisAppVersion.trim().length() >= 1);
            if (isNewAppVersionValid) {
                HashSet<String> tutorialSet = new HashSet<String>();
                tutorialSet.add(newOnbSkipSwitchForThisAppVersion);
                return withSkipOnboardingSwitchForAppVersionSet(tutorialSet, cumulativeAdditive);
            } else {
                return withSkipOnboardingSwitchForAppVersionSet((Set<String>) null, cumulativeAdditive);
            }
        }

        /**
         * A set is valid only if it is non-null and has at least one element. For null, size()
         * throws, and the catch turns that into false.
         */
        private static boolean stringSetValidCheck(Set<String> set) {
            boolean rv = false;
            try {
                if (set.size() > 0) {
                    rv = true;
                }
            } catch ( final Exception e ) { }
            return rv;
        }

        /**
         * Convenience form that derives both validity flags from the sets' sizes before merging.
         */
        private static Set<String> formCompositeStringSet(Set<String> existingSet, Set<String> newSet, boolean cumulativeAdditive) {
            return formCompositeStringSet(existingSet, stringSetValidCheck(existingSet), newSet, stringSetValidCheck(newSet), cumulativeAdditive);
        }

        /**
         * In additive mode the result starts from the existing set, or from an empty one when that
         * set is invalid, and then adds the new set. Otherwise it is a copy of the new set if
         * valid, else of the existing one. Each returned set is a fresh HashSet, never one of the
         * inputs.
         */
        private static Set<String> formCompositeStringSet(Set<String> existingSet, boolean existingSetValid, Set<String> newSet, boolean newSetValid, boolean cumulativeAdditive) {
            Set<String> rv = null;
            if (cumulativeAdditive) {
                if (!existingSetValid) {
                    rv = new HashSet<String>();
                } else {
                    rv = new HashSet<String>(existingSet);
                }
                if (newSetValid) {
                    rv.addAll(newSet);
                }
            } else {
                if (newSetValid) {
                    rv = new HashSet<String>(newSet);
                } else {
                    //
                    // For this case, we either
                    //      a) Copy over old existing set (is valid)
                    //      b) Copy over old and invalid new set (not valid)
                    // In case (a) we keep old result and also there is no reason to reformulate a new set
                    // In case (b) we are returning invalid anyway, so just return old set and let consumer ignore content
                    //
                    rv = new HashSet<String>(existingSet);
                }
            }
            return rv;
        }

        /**
         * Resolves to the fromJson(String) overload, which parses the text first.
         */
        public static ConstSystemStateRecord fromJsonString(String srcString) {
            return fromJson(srcString);
        }

        /**
         * Reads each field from its wrapper object {"valid":..., "val":...}. The helpers catch
         * their own errors, so a missing field comes back as "", 0, false or an empty set with
         * valid false, without failing the record. The result has defaultConstruction false even
         * when every field is absent.
         */
        public static ConstSystemStateRecord fromJson(JSONObject src) {
            ConstSystemStateRecord outRec = null;
            try {
                outRec = new ConstSystemStateRecord(
                    extractStringVarFromVarObj(src, "userIdentifier"), isValidVarInVarObj(src, "userIdentifier"),
                    extractIntVarFromVarObj(src, "onbCountFwUpdateAttempts"), isValidVarInVarObj(src, "onbCountFwUpdateAttempts"),
                    extractIntVarFromVarObj(src, "onbCountFwUpdateSuccesses"), isValidVarInVarObj(src, "onbCountFwUpdateSuccesses"),
                    extractBooleanVarFromVarObj(src, "onbLastFwUpdateAttemptWasSuccess"), isValidVarInVarObj(src, "onbLastFwUpdateAttemptWasSuccess"),
                    extractBooleanVarFromVarObj(src, "onbTriedPrfFwUpdate"), isValidVarInVarObj(src, "onbTriedPrfFwUpdate"),
                    extractStringSetVarFromVarObj(src, "ranTutorialForAppVersionSet"), isValidVarInVarObj(src, "ranTutorialForAppVersionSet"),
                    extractBooleanVarFromVarObj(src, "onbMasterPermanentSkipSwitch"), isValidVarInVarObj(src, "onbMasterPermanentSkipSwitch"),
                    extractStringSetVarFromVarObj(src, "onbSkipSwitchForAppVersionSet"), isValidVarInVarObj(src, "onbSkipSwitchForAppVersionSet")
                );
            } catch ( final Exception ex ) {
                outRec = new ConstSystemStateRecord();
            }
            return outRec;
        }

        /**
         * Writes only fields whose Valid flag is set. Invalid fields are omitted and read back as
         * invalid by fromJson.
         */
        public JSONObject toJson() {
            JSONObject jobj = null;
            try {
                jobj = new JSONObject();
                addMyVar(jobj, "userIdentifier");
                addMyVar(jobj, "onbCountFwUpdateAttempts");
                addMyVar(jobj, "onbCountFwUpdateSuccesses");
                addMyVar(jobj, "onbLastFwUpdateAttemptWasSuccess");
                addMyVar(jobj, "onbTriedPrfFwUpdate");
                addMyVar(jobj, "ranTutorialForAppVersionSet");
                addMyVar(jobj, "onbMasterPermanentSkipSwitch");
                addMyVar(jobj, "onbSkipSwitchForAppVersionSet");
            } catch ( final Exception e ) {
                jobj = Constants.EmptyJsonObject();
            }
            return jobj;
        }

        /**
         * If serialization throws, Constants.EmptyJsonObjectString() supplies the fallback text.
         */
        public String toJsonString() {
            String v = "{}";
            try {
                v = toJson().toString();
            } catch ( final Exception e ) { v = Constants.EmptyJsonObjectString(); }
            return v;
        }

        @Override
        public String toString() {
            return toJsonString();
        }

        //
        // These add a value object inside it of the configured form:
        //      root: { "valid":boolean, "val":somedatatype }
        //
        // These work for the base constructor form (ctor with all variables flattened)
        //
        public static final String JSONKEY_userIdentifier = "userIdentifier";
        public static final String JSONKEY_onbCountFwUpdateAttempts = "onbCountFwUpdateAttempts";
        public static final String JSONKEY_onbCountFwUpdateSuccesses = "onbCountFwUpdateSuccesses";
        public static final String JSONKEY_onbLastFwUpdateAttemptWasSuccess = "onbLastFwUpdateAttemptWasSuccess";
        public static final String JSONKEY_onbTriedPrfFwUpdate = "onbTriedPrfFwUpdate";
        public static final String JSONKEY_ranTutorialForAppVersionSet = "ranTutorialForAppVersionSet";
        public static final String JSONKEY_onbMasterPermanentSkipSwitch = "onbMasterPermanentSkipSwitch";
        public static final String JSONKEY_onbSkipSwitchForAppVersionSet = "onbSkipSwitchForAppVersionSet";

        /**
         * Maps a field name to its typed writer. An unknown name leaves root unchanged.
         */
        private JSONObject addMyVar(JSONObject root, String key) {
            try {
                if (key.equals("userIdentifier")) {
                    addStringVarToJson(root, JSONKEY_userIdentifier, userIdentifier, userIdentifierValid);
                } else if (key.equals("onbCountFwUpdateAttempts")) {
                    addIntVarToJson(root, JSONKEY_onbCountFwUpdateAttempts, onbCountFwUpdateAttempts, onbCountFwUpdateAttemptsValid);
                } else if (key.equals("onbCountFwUpdateSuccesses")) {
                    addIntVarToJson(root, JSONKEY_onbCountFwUpdateSuccesses, onbCountFwUpdateSuccesses, onbCountFwUpdateSuccessesValid);
                } else if (key.equals("onbLastFwUpdateAttemptWasSuccess")) {
                    addBooleanVarToJson(root, JSONKEY_onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccess, onbLastFwUpdateAttemptWasSuccessValid);
                } else if (key.equals("onbTriedPrfFwUpdate")) {
                    addBooleanVarToJson(root, JSONKEY_onbTriedPrfFwUpdate, onbTriedPrfFwUpdate, onbTriedPrfFwUpdateValid);
                } else if (key.equals("ranTutorialForAppVersionSet")) {
                    addStringSetVarToJson(root, JSONKEY_ranTutorialForAppVersionSet, ranTutorialForAppVersionSet, ranTutorialForAppVersionSetValid);
                } else if (key.equals("onbMasterPermanentSkipSwitch")) {
                    addBooleanVarToJson(root, JSONKEY_onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitch, onbMasterPermanentSkipSwitchValid);
                } else if (key.equals("onbSkipSwitchForAppVersionSet")) {
                    addStringSetVarToJson(root, JSONKEY_onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSet, onbSkipSwitchForAppVersionSetValid);
                }
            } catch ( final Exception err ) { }
            return root;
        }

        /**
         * Adds {"val": val, "valid": true} under rootedKey only when valid, so the stored wrappers
         * written here carry valid true.
         */
        private JSONObject addStringVarToJson(JSONObject root, String rootedKey, String val, boolean valid) {
            if (valid) {
                try {
                    JSONObject varObj = new JSONObject();
                    varObj.put("val", val);
                    varObj.put("valid", true);
                    root.put(rootedKey, varObj);
                } catch ( final Exception e ) { }
            }
            return root;
        }

        /**
         * Integer counterpart of addStringVarToJson, with the same rule of skipping invalid
         * values.
         */
        private JSONObject addIntVarToJson(JSONObject root, String rootedKey, int val, boolean valid) {
            if (valid) {
                try {
                    JSONObject varObj = new JSONObject();
                    varObj.put("val", val);
                    varObj.put("valid", true);
                    root.put(rootedKey, varObj);
                } catch ( final Exception e ) {}
            }
            return root;
        }

        private JSONObject addBooleanVarToJson(JSONObject root, String rootedKey, boolean val, boolean valid) {
            if (valid) {
                try {
                    JSONObject varObj = new JSONObject();
                    varObj.put("val", val);
                    varObj.put("valid", true);
                    root.put(rootedKey, varObj);
                } catch ( final Exception e ) { }
            }
            return root;
        }

        /**
         * Writes the set as a JSON array of trimmed, non-blank strings; for example, {" 2.0 ", "
         * "} is written as ["2.0"]. If iteration throws, for instance on a null set marked valid,
         * the field is left out.
         */
        private JSONObject addStringSetVarToJson(JSONObject root, String rootedKey, Set<String> val, boolean valid) {
            try {
                if (valid) {
                    int countValidEntries = 0;
                    JSONArray ar = new JSONArray();
                    for (String s : val) {
                        String st = s.trim();
                        if (st.length() > 0) {
                            ++countValidEntries;
                            ar.put(st);
                        }
                    }
                    JSONObject varObj = new JSONObject();
                    varObj.put("val", ar);
                    varObj.put("valid", true);
                    root.put(rootedKey, varObj);
                }
            } catch ( final Exception e ) {}
            return root;
        }

        /**
         * optJSONObject returns null for a missing or non-object value, and the one-argument form
         * turns null into false.
         */
        private static boolean isValidVarInVarObj(JSONObject root, String jsonkeyForVarObj) {
            boolean rv = false;
            JSONObject varObj = null;
            try {
                varObj = root.optJSONObject(jsonkeyForVarObj);
                rv = isValidVarInVarObj(varObj);
            } catch ( final Exception e) {}
            return rv;
        }

        private static boolean isValidVarInVarObj(JSONObject varObj) {
            boolean rv = false;
            if (varObj != null) {
                try {
                    rv = varObj.optBoolean("valid", false);
                } catch ( final Exception ee) {}
            }
            return rv;
        }

        /**
         * Returns "" when the wrapper or its val is missing.
         */
        private static String extractStringVarFromVarObj(JSONObject root, String jsonkeyForVarObj) {
            String rv = "";
            JSONObject varObj = null;
            try {
                varObj = root.optJSONObject(jsonkeyForVarObj);
                rv = extractStringVarFromVarObj(varObj);
            } catch ( final Exception e) {}
            return rv;
        }

        private static String extractStringVarFromVarObj(JSONObject varObj) {
            String rv = "";
            try {
                rv = varObj.optString("val", "");
            } catch ( final Exception ee) { }
            return rv;
        }

        /**
         * Returns 0 when the wrapper or its val is missing or cannot be read as a number.
         */
        private static int extractIntVarFromVarObj(JSONObject root, String jsonkeyForVarObj) {
            int rv = 0;
            JSONObject varObj = null;
            try {
                varObj = root.optJSONObject(jsonkeyForVarObj);
                rv = extractIntVarFromVarObj(varObj);
            } catch ( final Exception e) {}
            return rv;
        }

        private static int extractIntVarFromVarObj(JSONObject varObj) {
            int rv = 0;
            try {
                rv = varObj.optInt("val", 0);
            } catch ( final Exception ee) { }
            return rv;
        }

        /**
         * Returns false when the wrapper or its val is absent.
         */
        private static boolean extractBooleanVarFromVarObj(JSONObject root, String jsonkeyForVarObj) {
            boolean rv = false;
            JSONObject varObj = null;
            try {
                varObj = root.optJSONObject(jsonkeyForVarObj);
                rv = extractBooleanVarFromVarObj(varObj);
            } catch ( final Exception e) {}
            return rv;
        }

        private static boolean extractBooleanVarFromVarObj(JSONObject varObj) {
            boolean rv = false;
            try {
                rv = varObj.optBoolean("val", false);
            } catch ( final Exception ee) { }
            return rv;
        }

        /**
         * Always yields a non-null set, so a loaded record carries a set even for fields that were
         * never stored.
         */
        private static Set<String> extractStringSetVarFromVarObj(JSONObject root, String jsonkeyForVarObj) {
            Set<String> rv = null;
            JSONObject varObj = null;
            try {
                varObj = root.optJSONObject(jsonkeyForVarObj);
                rv = extractStringSetVarFromVarObj(varObj);
            } catch ( final Exception e) {
                rv = new HashSet<String>();
            }
            return rv;
        }

        /**
         * Reads val as an array, skipping null and empty strings and trimming the rest. A missing
         * or non-array val leaves the set empty.
         */
        private static Set<String> extractStringSetVarFromVarObj(JSONObject varObj) {
            HashSet<String> rv = new HashSet<String>();
            try {
                JSONArray arv = varObj.getJSONArray("val");
                for (int i = 0; i < arv.length(); ++i) {
                    String s = arv.optString(i, null);
                    if (s != null) {
                        if (s.length() >= 1) {
                            rv.add(s.trim());
                        }
                    }
                }
            } catch ( final Exception ee) { }
            return rv;
        }

        /**
         * Unparseable text yields the default record with defaultConstruction true, which makes
         * get() try storage again on its next call.
         */
        public static ConstSystemStateRecord fromJson(String jsonStringSrc) {
            ConstSystemStateRecord rv = null;
            try {
                JSONObject src = new JSONObject(jsonStringSrc);
                rv = fromJson(src);
            } catch ( final Exception ee) {
                rv = new ConstSystemStateRecord();
            }
            return rv;
        }

        // Cached system record, also used as the lock for load and store
        private static final ConstSystemStateRecord[] sConstSystemStateRecord = { null };

        /**
         * Returns the cached record, loading from storage when the cache is empty or still holds a
         * default record. Until a real record has been stored, each call therefore reads
         * preferences again.
         */
        public static ConstSystemStateRecord get() {
            ConstSystemStateRecord rv = null;
            // Java monitors are reentrant, so calling getLoadThrough while holding this lock is
            // allowed.
            synchronized(sConstSystemStateRecord) {
                if (sConstSystemStateRecord[0] == null) {
                    rv = getLoadThrough();
                } else if (sConstSystemStateRecord[0].defaultConstruction) {
                    rv = getLoadThrough();
                } else {
                    rv = sConstSystemStateRecord[0];
                }
            }
            return rv;
        }

        /**
         * Always reads storage and replaces the cache, even when a loaded record is already
         * cached. keyDeleted relies on this to drop a stale copy.
         */
        public static ConstSystemStateRecord getLoadThrough() {
            synchronized(sConstSystemStateRecord) {
                try {
                    String storedStringSerializedData = "";
                    PebblePreferences prefs = OnboardingRecords.preferences();
                    storedStringSerializedData = prefs.getStringData( __SPECIAL_SYSTEM_RECORD_KEY_PREFIX+String.valueOf(__SPECIAL_SYSTEM_RECORD_VER), "");
                    sConstSystemStateRecord[0] = ConstSystemStateRecord.fromJson(storedStringSerializedData);
                } catch ( final Exception e ) {
                    sConstSystemStateRecord[0] = new ConstSystemStateRecord();
                }
                return sConstSystemStateRecord[0];
            }
        }

        /**
         * Updates the cache before storing. If the store throws, the cache keeps the new record
         * while preferences keep the old one. Null is ignored.
         */
        public static void writeThrough(ConstSystemStateRecord r) {
            if (r != null) {
                synchronized (sConstSystemStateRecord) {
                    try {
                        sConstSystemStateRecord[0] = r;
                        PebblePreferences prefs = OnboardingRecords.preferences();
                        prefs.setStringData(__SPECIAL_SYSTEM_RECORD_KEY_PREFIX + String.valueOf(__SPECIAL_SYSTEM_RECORD_VER), r.toJsonString());
                    } catch ( final Exception e ) {

                    }
                }
            }
        }

    }

    /**
     * Read-only snapshot of an OnboardRecord, handed to callers by getRecord.
     */
    public static final class ConstOnboardRecord {
        public final String pebbleAddress;
        public final boolean completedOnboardingAtLeastOnce;
        public final boolean pairedAtLeastOnce;
        public final boolean connectedAtLeastOnce;
        public final int lastOnboardSceneEncountered;

        /**
         * Same address rule as OnboardRecord.isNullAddress, so a blank snapshot is null by this
         * test.
         */
        public boolean isNull() {
            return ((pebbleAddress == null) || (pebbleAddress.isEmpty()) || (!BluetoothAdapter.checkBluetoothAddress(pebbleAddress)));
        }

        public boolean isValid() {
            return (!isNull());
        }

        /**
         * A null source gives the same blank values as the no-argument constructor. The blank
         * scene is -1, whereas a real record that never saw a scene reports 0, so the two can be
         * told apart.
         */
        public ConstOnboardRecord(OnboardRecord o) {
            if (o != null) {
                pebbleAddress = o.pebbleAddress;
                completedOnboardingAtLeastOnce = o.completedOnboardingAtLeastOnce;
                lastOnboardSceneEncountered = o.lastOnboardSceneEncountered;
                pairedAtLeastOnce = o.pairedAtLeastOnce;
                connectedAtLeastOnce = o.connectedAtLeastOnce;
            } else {
                pebbleAddress = "";
                completedOnboardingAtLeastOnce = false;
                lastOnboardSceneEncountered = -1;
                pairedAtLeastOnce = false;
                connectedAtLeastOnce = false;
            }
        }

        public ConstOnboardRecord() {
            // we use this for null, invalid, blank, error record
            pebbleAddress = "";
            completedOnboardingAtLeastOnce = false;
            lastOnboardSceneEncountered = -1;
            pairedAtLeastOnce = false;
            connectedAtLeastOnce = false;
        }
    }

}
