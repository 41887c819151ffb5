/*
 * Reads the list of apps loaded on the watch and indexes it by UUID into a ReturnData, whose flag
 * records whether any record had to be left out. legacyMethodQueryApps converts older bank records
 * and keeps the first record for a duplicate UUID, while queryApps stores the newer records
 * directly.
 */
package com.elmetor.android.migration;

import android.content.Context;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.util.DeviceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WatchApplicationQueries {


    /**
     * A record with a null UUID, or with a UUID already seen, marks the result IncompleteResult,
     * and the first record for a UUID is kept. Null records are skipped without affecting the
     * flag.
     */
    public static ReturnData legacyMethodQueryApps() {
        
        final List<AppBankStatus.BankInfo> appList = DeviceUtils.getLoadedAppsFromPebble(PebbleApplication.getAppContext());
        final Map<UUID, AppBankUuidInfo> rv = new HashMap<UUID, AppBankUuidInfo>();
        ReturnData.DescriptiveE allAccountedFor = ReturnData.DescriptiveE.CompleteResult;
        // A null list or a failing conversion stops the loop, but the entries gathered so far are
        // still returned, flagged IncompleteResult.
        try {
            for (AppBankStatus.BankInfo bankInfo : appList) {
                if (bankInfo != null) {
                    if (bankInfo.mAppUuid == null) { allAccountedFor = ReturnData.DescriptiveE.IncompleteResult; }
                    else {
                        if (rv.containsKey(bankInfo.mAppUuid)) { allAccountedFor = ReturnData.DescriptiveE.IncompleteResult; }
                        else {
                            rv.put(bankInfo.mAppUuid, AppBankUuidInfo.convertFromBankInfo(bankInfo));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // no treat, this is still usable
            allAccountedFor = ReturnData.DescriptiveE.IncompleteResult;
        }

        return new ReturnData(allAccountedFor, rv);
    }
    public static ReturnData queryApps() {
        return queryApps(null);
    }
    public static ReturnData queryApps(Context context) {
        // A null context falls back to the application context. Unlike the legacy query, a
        // repeated UUID replaces the earlier record without marking the result incomplete.
        final List<AppBankUuidInfo> appList = DeviceUtils.getLoadedAppsFromPebbleV2((context == null) ? (PebbleApplication.getAppContext()) : (context));
        final Map<UUID, AppBankUuidInfo> rv = new HashMap<UUID, AppBankUuidInfo>();
        ReturnData.DescriptiveE allAccountedFor = ReturnData.DescriptiveE.CompleteResult;
        try {
            for (AppBankUuidInfo bankInfo : appList) {
                if (bankInfo != null) {
                    if (bankInfo.uuid == null) { allAccountedFor = ReturnData.DescriptiveE.IncompleteResult; }
                    else {
                        rv.put(bankInfo.uuid, bankInfo);
                    }
                }
            }
        }
        catch (Exception e) {
            // no treat, this is still usable
            allAccountedFor = ReturnData.DescriptiveE.IncompleteResult;
        }

        return new ReturnData(allAccountedFor, rv);
    }


    /**
     * Pairs the UUID-keyed app map with a completeness flag. A null flag passed to the constructor
     * becomes __INVALID__, and the map is stored as passed, not copied.
     */
    public static class ReturnData {
        public static enum DescriptiveE { __INVALID__, CompleteResult, IncompleteResult }

        public final DescriptiveE descriptive;
        public final Map<UUID, AppBankUuidInfo> apps;

        /**
         * The no-argument form gives an empty map flagged __INVALID__.
         */
        public ReturnData() { descriptive = DescriptiveE.__INVALID__; apps = new HashMap<UUID, AppBankUuidInfo>(); }
        public ReturnData(DescriptiveE k, Map<UUID, AppBankUuidInfo> v) { descriptive = (k == null) ? (DescriptiveE.__INVALID__) : (k); apps = v; }
        public static ReturnData completeResult(Map<UUID, AppBankUuidInfo> d) { return new ReturnData(DescriptiveE.CompleteResult, d); }
        public static ReturnData incompleteResult(Map<UUID, AppBankUuidInfo> d) { return new ReturnData(DescriptiveE.IncompleteResult, d); }

    }
}
