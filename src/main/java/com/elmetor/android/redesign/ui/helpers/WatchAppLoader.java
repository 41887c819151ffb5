/*
 * Passes watch app load and unload requests to the watch service and turns the service's local
 * broadcasts back into listener callbacks. A caller builds it with a non-null listener, calls
 * registerBroadcasts before loadOnDevice or unloadFromDevice so the results are heard, and calls
 * unregisterBroadcasts when it is done. Loading hands the bundle URI to PebbleService.sendBundle,
 * and unloading starts the service with a delete intent that carries the UUID. Failures found
 * before any request is sent (an empty file, no connection, a null UUID) go straight to the same
 * listener methods that the receiver uses.
 */
package com.elmetor.android.redesign.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.redesign.model.BaseItem;

import java.util.UUID;

public class WatchAppLoader {

    private static final String TAG = WatchAppLoader.class.getSimpleName();

    public interface WatchAppLoadListener {

        void onAppLoadFailure(String failedURL, int appLoadFailureReason);

        void onAppLoadProgress(int progress, int totalSize);

        void onAppLoadSuccess(String url);

        void onAppUnloadFailure(String failedURL, int errorCode);

        void onAppUnloadSuccess(Intent intent);

    }

    private WatchAppLoadListener mListener;

    private Context mContext;

    /**
     * Dispatches on the action string: load errors, load completion, progress and unload results
     * each go to one listener callback. Any other action, and any intent with no action, is
     * ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals("com.elmetor.action.LOAD_BUNDLE_ERROR")) {
                // A broadcast with no errorCode extra is reported as -1.
                int errorCode = intent.getIntExtra("errorCode", -1);
                String errorMsg = intent.getStringExtra("com.elmetor.action.LOAD_URI");
                mListener.onAppLoadFailure(errorMsg, errorCode);
            } else if (action.equals("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE")) {
                String uri = intent.getStringExtra("com.elmetor.action.LOAD_URI");
                mListener.onAppLoadSuccess(uri);
            } else if (action.equals("com.elmetor.action.LOAD_BUNDLE_PROGRESS")) {
                String currentStr = intent.getStringExtra("current");
                String maxStr = intent.getStringExtra("max");
                // The progress values arrive as string extras, so both must hold decimal integers
                // for the parse to succeed.
                int currentValue = Integer.parseInt(currentStr);
                int maxValue = Integer.parseInt(maxStr);
                mListener.onAppLoadProgress(currentValue, maxValue);
            } else if (action.equals("com.elmetor.action.UNLOAD_WATCHAPP_RESULT")) {
                int resultCode = intent.getIntExtra(
                        "com.elmetor.action.RESULT_CODE",
                        PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal());
                // The result code is an enum ordinal, so values()[ordinal] turns it back into the
                // constant. A broadcast with no code falls back to GENERAL_FAILURE.
                PebbleProtocol.AppRemoveResultCode result = PebbleProtocol.AppRemoveResultCode.values()[resultCode];
                if (result == PebbleProtocol.AppRemoveResultCode.SUCCESS) {
                    mListener.onAppUnloadSuccess(intent);
                } else {
                    // The failure callback gets the UUID as a string, read from the same extra key
                    // that unloadFromDevice puts on its delete intent.
                    String data = intent.getSerializableExtra("com.elmetor.action.APP_UUID").toString();
                    mListener.onAppUnloadFailure(data, result.ordinal());
                }

            }
        }

    };

    /**
     * Each callback path calls mListener without a null check, so a null listener is rejected
     * here; the context is stored unchecked.
     */
    public WatchAppLoader(Context ctx, WatchAppLoadListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("WatchAppLoader requires a non-null WatchAppLoadListener.");
        }
        mListener = listener;
        mContext = ctx;
    }

    private Context getContext() {
        return mContext;
    }

    public void registerBroadcasts() {
        IntentFilter loadBundleIntentFilter = new IntentFilter();
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_PROGRESS");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_UPDATE");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_ERROR");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");
        loadBundleIntentFilter.addAction("com.elmetor.action.UNLOAD_WATCHAPP_RESULT");
        // Registering through LocalBroadcastManager means only broadcasts sent inside this process
        // reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, loadBundleIntentFilter);
    }

    /**
     * Logs the tap, then fails with APP_LOAD_FAILED if pbw_file is null or empty, or with
     * NOT_CONNECTED if there is no service or no active connection. Otherwise the bundle is sent,
     * and progress, success or error arrive later as broadcasts.
     */
    public void loadOnDevice(BaseItem item) {
        PebbleAnalyticsLoggers.logButtonTappedEvent("load", "MyPebblePopup");
        Uri dataUri = null;
        if (!TextUtils.isEmpty(item.pbw_file)) {
            dataUri = Uri.parse(item.pbw_file);
        }
        if (dataUri == null) {
            mListener.onAppLoadFailure(item.pbw_file, Constants.BundleLoadResult.APP_LOAD_FAILED.ordinal());
        } else {
            PebbleService serviceInstance = PebbleService.getInstance();
            if (serviceInstance != null && serviceInstance.hasActiveConnection()) {
                serviceInstance.sendBundle(dataUri, getContext());
            } else {
                mListener.onAppLoadFailure(dataUri.toString(), Constants.BundleLoadResult.NOT_CONNECTED.ordinal());
            }
        }
    }

    /**
     * A null string goes to the UUID overload, which reports GENERAL_FAILURE. UUID.fromString
     * throws IllegalArgumentException for a malformed string.
     */
    public void unloadFromDevice(String uuidString) {
        if (uuidString == null) {
            unloadFromDevice((UUID) null);
            return;
        }
        unloadFromDevice(UUID.fromString(uuidString));
    }

    /**
     * The delete runs asynchronously in the service, and its outcome comes back through the
     * UNLOAD_WATCHAPP_RESULT broadcast. The analytics event is logged only when the request is
     * actually sent.
     */
    public void unloadFromDevice(UUID uuid) {
        if (uuid == null) {
            mListener.onAppUnloadFailure(null, PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal());
        } else {
            PebbleService serviceInstance = PebbleService.getInstance();
            if (serviceInstance != null && serviceInstance.hasActiveConnection()) {
                Intent deleteItemIntent = new Intent(getContext(), PebbleService.class);
                deleteItemIntent.setAction("com.elmetor.action.WATCHAPP_DELETE");
                deleteItemIntent.putExtra("com.elmetor.action.APP_UUID", uuid);
                getContext().startService(deleteItemIntent);
                PebbleAnalyticsLoggers.logDeleteAppEvent(uuid.toString());

            } else {
                mListener.onAppUnloadFailure(uuid.toString(),
                        PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal());
            }
        }
    }

    /**
     * Must pair with an earlier registerBroadcasts on the same context.
     */
    public void unregisterBroadcasts() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

}
