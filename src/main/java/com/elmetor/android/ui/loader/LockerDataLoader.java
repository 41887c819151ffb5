/*
 * Loads the user's locker items from the local database on a background thread and, during the
 * same load, starts a server sync whose callback re-reads the database and delivers a second
 * result. Each result is a LockerInfo tagged DATABASE or SERVER, so the consumer can tell which
 * pass produced it. deliverResult caches each item's screenshot URL before handing the result on.
 * Server results are posted through a Handler so that deliverResult runs on the thread that built
 * the loader.
 */
package com.elmetor.android.ui.loader;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.util.DBServerSyncHelper;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.UiUtils;

import java.util.List;

public class LockerDataLoader extends AsyncTaskLoader<Object> {

    private LockerInfo mData;

    private Context mContext;

    /**
     * Bound to the Looper of the thread that runs the constructor, and used to bring server
     * callbacks back onto that thread.
     */
    private Handler mHandler;

    public LockerDataLoader(Context context) {
        super(context);
        this.mContext = context;
        mHandler = new Handler();
    }

    @Override
    public LockerInfo loadInBackground() {
        // The sync starts first, but the value returned below is the DATABASE-tagged result; a
        // SERVER-tagged one may follow from the callback.
        fetchDataFromServer();
        LockerInfo data = new LockerInfo();
        data.items = getItems();
        data.source = LockerDataSource.DATABASE;
        return data;
    }

    private List<BaseItem> getItems() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(mContext);
        return dbHelper.getApps();
    }

    /*
     * Syncs the locker data with the server. As soon as the server returns data,
     * the items are reloaded and delivered asynchronously.
     */
    private void fetchDataFromServer() {
        DBServerSyncHelper.syncLockerData(mContext, new PebbleServer.DataReceived() {
            @Override
            public void onError() {
                // Errors are ignored; the items already loaded from the database are still delivered
            }

            @Override
            public void onDataReceived(Object data) {
                final LockerInfo dataInfo = new LockerInfo();
                dataInfo.items = getItems();
                dataInfo.source = LockerDataSource.SERVER;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        deliverResult(dataInfo);
                    }
                });
            }
        });
    }

    @Override
    public void deliverResult(Object dataObj) {
        if (isReset()) {
            return;
        }

        // Every object delivered must be a LockerInfo with a non-null items list, because it is
        // cast and iterated without checks.
        LockerInfo data = (LockerInfo) dataObj;

        for (BaseItem item : data.items) {
            UiUtils.addAppUrlToCache(getContext(), item.uuid, item.screenshot_image);
        }

        LockerInfo oldData = mData;
        mData = data;

        // While stopped, the result is only kept in mData and is not passed on.
        if (isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    protected void onStartLoading() {
        // Always runs a fresh load, including a new sync, instead of redelivering mData.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
    }

    public static class LockerInfo {
        public List<BaseItem> items;

        public LockerDataSource source;

    }

    public enum LockerDataSource {
        DATABASE, SERVER
    }
}
