/*
 * Holds one shared, process-wide list of loaded app bank entries, which each addToCache call
 * replaces wholesale.
 */
package com.elmetor.android.util;

import com.elmetor.android.comm.message.AppBankUuidInfo;

import java.util.ArrayList;
import java.util.List;

public class LoadedAppsCache {

    private static List<AppBankUuidInfo> msAppBankList = new ArrayList<AppBankUuidInfo>();

    public static void addToCache(List<AppBankUuidInfo> loadedInfoList) {

        msAppBankList.clear();

        if(loadedInfoList != null){
            msAppBankList.addAll(loadedInfoList);
        }
    }

    /**
     * @return the msAppBankList
     */
    public static List<AppBankUuidInfo> getAppBankList() {
        // Returns the live list itself, so callers see later changes.
        return msAppBankList;
    }

    public static void clearAppBankList(){
        msAppBankList.clear();
    }

}
