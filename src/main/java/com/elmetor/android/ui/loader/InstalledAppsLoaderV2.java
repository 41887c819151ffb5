package com.elmetor.android.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.LoadedAppsCache;

import java.util.List;

/**
 * Loads the list of apps loaded on the watch, using the V2 firmware protocol, and keeps a copy in
 * LoadedAppsCache.
 */
public class InstalledAppsLoaderV2 extends AsyncTaskLoader<List<AppBankUuidInfo>> {

    private List<AppBankUuidInfo> mData;

    public InstalledAppsLoaderV2(Context context) {
        super(context);
    }

    @Override
    public List<AppBankUuidInfo> loadInBackground() {
        return DeviceUtils.getLoadedAppsFromPebbleV2(getContext());
    }

    @Override
    public void deliverResult(List<AppBankUuidInfo> data) {
        // After a reset nobody receives this result, so the list is emptied and dropped.
        if (isReset()) {
            if (data != null) {
                data.clear();
            }
            return;
        }

        // The cache copies the list, so clearing the old result below leaves it intact. This runs
        // on the main thread, as do the cache's other users.
        LoadedAppsCache.addToCache(data);

        List<AppBankUuidInfo> oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The new result is delivered, so the old one is no longer in use.
        if (oldData != null && oldData != data) {
            oldData.clear();
        }
    }

    @Override
    protected void onStartLoading() {
        // Reloads on every start, even when mData already holds a result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
