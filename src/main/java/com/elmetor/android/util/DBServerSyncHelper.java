/*
 * Keeps the local locker table in step with the server. addToLocker and removeFromLocker first
 * check that the item carries the matching link, then call the server. Only on success do they
 * change the local database, notify the caller, and start syncLockerData, which fetches the full
 * locker from the server and writes it into the database. The caller's listener therefore hears
 * about the add or removal before the follow-up sync has finished, and that sync reports to no
 * listener.
 */
package com.elmetor.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.exception.NoConnectivityException;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.redesign.model.LockerData;

public class DBServerSyncHelper {
  
    private static final String TAG = DBServerSyncHelper.class.getSimpleName();
    
    public static void addToLocker(final Context context, final BaseItem item, final PebbleServer.DataReceived listener) {

        // A missing item, link set or add link fails at once: onError is called synchronously and
        // no request is made.
        if (item == null || item.links == null || TextUtils.isEmpty(item.links.add)) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        PebbleServer.addToLocker(context, item.links.add, new PebbleServer.DataReceived() {

            @Override
            public void onError() {
                DebugUtils.elog(TAG, "addToLocker - Error in adding an Item into the Locker");
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onDataReceived(Object data) {
                // The local write comes before the caller's callback, and the follow-up sync is
                // started only after that callback returns.
                DatabaseHelper.getInstance(context).addLockerDataItem(item);
                if (listener != null) {
                    listener.onDataReceived(data);
                }
                syncLockerData(context, null);
            }

        });
    }

    public static void removeFromLocker(final Context context, final BaseItem item, final PebbleServer.DataReceived listener) {

        // The same precondition as adding, but checked on the remove link; the failing item is
        // also logged.
        if(item == null || item.links == null || TextUtils.isEmpty(item.links.remove)) {
            DebugUtils.elog(TAG, "removeFromLocker failed. BaseItem:" + item );
            if(listener != null) {
                listener.onError();
            }
            return;
        }
        
        PebbleServer.removeFromLocker(context, item.links.remove, new PebbleServer.DataReceived() {

            @Override
            public void onError() {
                DebugUtils.elog(TAG, "removeFromLocker - Error in removing an Item from the Locker");
                if(listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onDataReceived(Object data) {
                DatabaseHelper.getInstance(context).removeLockerDataItem(item);
                if(listener != null) {
                    listener.onDataReceived(data);
                }
                syncLockerData(context, null);
            }
        });
    }
    
    public static void syncLockerData(final Context context, final PebbleServer.DataReceived listener) {
        try {
            // Of the three methods, only this one catches NoConnectivityException from the server
            // call and reports it to the listener as onError.
            PebbleServer.getLockerData(context, new PebbleServer.DataReceived() {

                @Override
                public void onError() {
                    DebugUtils.elog(TAG, "syncLockerData - Error in Synching Locker data");
                    if (listener != null) {
                        listener.onError();
                    }
                }

                @Override
                public void onDataReceived(Object data) {

                    // Only a LockerData result is stored, but any other result, including null, is
                    // still passed to the listener unchanged.
                    if (data != null && (data instanceof LockerData)) {
                        LockerData lockerData = (LockerData) data;
                        DatabaseHelper.getInstance(context).addLockerData(lockerData);
                    }
                    if (listener != null) {
                        listener.onDataReceived(data);
                    }
                }
            });
        } catch (NoConnectivityException e) {
            DebugUtils.elog(TAG, "NoConnectivityException in syncLockerData");
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
