package com.elmetor.android.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DeviceUtils;

import java.util.List;

/**
 * Loads the list of apps reported as installed on the watch. The service passed in is not kept.
 */
public class InstalledAppsLoader extends AsyncTaskLoader<List<AppBankStatus.BankInfo>> {

    private List<AppBankStatus.BankInfo> mData;

    public InstalledAppsLoader(Context context, PebbleService service) {
        super(context);
    }

    @Override
    public List<AppBankStatus.BankInfo> loadInBackground() {
        List<AppBankStatus.BankInfo> bankInfoList = DeviceUtils.getLoadedAppsFromPebble(getContext());
        return bankInfoList;
    }

    @Override
    public void deliverResult(List<AppBankStatus.BankInfo> data) {
        // After a reset nobody receives this result, so the list is emptied and dropped.
        if (isReset()) {
            if (data != null) {
                data.clear();
            }
            return;
        }

        List<AppBankStatus.BankInfo> oldData = mData;
        mData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with
        // 'oldData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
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
    public void onCanceled(List<AppBankStatus.BankInfo> data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
