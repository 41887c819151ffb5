/*
 * Gives fragments a shared way to install app bundles on the watch, remove them, and report the
 * outcome. Load requests go to PebbleService.sendBundle, and unload requests start PebbleService
 * with a delete action; both then show one shared progress dialog. Results come back as local
 * broadcasts. A receiver, registered between onStart and onStop, turns them into error dialogs,
 * toasts, dialog dismissal and calls to the three abstract hooks. Subclasses implement those hooks
 * and can override showAlertMessages and shouldShowLoadUnloadMessages to silence alerts and
 * toasts.
 */
package com.elmetor.android.redesign.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.UUID;

/**
 * Abstract Fragment class that provides standard methods to Load/Unload Apps from Watch
 * Provides common support for :
 * 1. Registering for Load/Unload Callbacks
 * 2. Showing common Installation Progress Dialog
 * 3. Processing errors during Load/Unload using msg dialogs
 * 4. Showing toast Msgs during Install/Uninstall
 */
public abstract class LoadUnloadBaseFragment extends BaseFragment2 {

    private static final String TAG = LoadUnloadBaseFragment.class.getSimpleName();

    /**
     * Single progress dialog. showInstallationProgress creates it on first use and reuses it for
     * every later load or unload; onDestroyView dismisses and clears it.
     */
    private ProgressDialog mProgressDlg;

    /**
     * Handles the five actions registered in registerBroadcastReceiver. Each branch sets
     * showProgress, isLoad and msg, and the shared tail after the branches acts on them.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            if (intent != null) {
                String action = intent.getAction();
                // With these defaults, an action that no branch changes (the update action and
                // progress broadcasts) keeps the dialog showing and is treated as a load.
                boolean showProgress = true;
                String msg = null;
                boolean isLoad = true;
                if ("com.elmetor.action.LOAD_BUNDLE_ERROR".equals(action)) {
                    int errorCode = intent.getIntExtra("errorCode", -1);
                    showProgress = false;
                    // processErrorCode shows the user-facing dialog or toast before the subclass
                    // hook sees the failure; the hook gets the bundle URI extra as appInfo.
                    processErrorCode(errorCode);
                    onAppLoadUnloadFailure(true,intent.getStringExtra("com.elmetor.action.LOAD_URI"),errorCode);
                } else if ("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE".equals(action)) {
                    onAppLoadUnloadSuccessful(true,intent);
                    showProgress = false;
                    if (showAlertMessages()) {
                        // The success toast is gated twice: here by showAlertMessages and later by
                        // shouldShowLoadUnloadMessages.
                        msg = "Loaded App/Watch-face successfully";
                    }
                }
                if ("com.elmetor.action.LOAD_BUNDLE_UPDATE".equals(action)) {
                }
                if ("com.elmetor.action.LOAD_BUNDLE_PROGRESS".equals(action)) {
                    // The current and max values arrive as string extras, so they are parsed here
                    // before reaching the hook.
                    int progValue = Integer.parseInt(intent.getStringExtra("current"));
                    int maxValue=Integer.parseInt(intent.getStringExtra("max"));
                    onAppLoadUnloadProgress(progValue,maxValue);
                }
                if ("com.elmetor.action.UNLOAD_WATCHAPP_RESULT".equals(action)) {
                    // The result code is sent as an enum ordinal and mapped back with values().
                    // When the extra is absent, the GENERAL_FAILURE ordinal is used, which lands
                    // in the failure branch.
                    @SuppressWarnings("deprecation") PebbleProtocol.AppRemoveResultCode result = PebbleProtocol.AppRemoveResultCode.values()[intent.getIntExtra("com.elmetor.action.RESULT_CODE", PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal())];
                    if (result == PebbleProtocol.AppRemoveResultCode.SUCCESS) {
                        msg = "Unloaded App/Watch-face successfully";
                        onAppLoadUnloadSuccessful(false,intent);
                    } else {
                        msg = "Error in Unloading App/Watch-face";
                        UUID uuid = (UUID) intent.getSerializableExtra("com.elmetor.action.APP_UUID");
                        DebugUtils.elog(TAG, "### Unload failed for UUID:" + uuid + " Result:" + result);
                        // The failure hook is called only when the broadcast carries the app UUID;
                        // without it, only the log line and the toast remain.
                        if (uuid != null) {
                            onAppLoadUnloadFailure(false,uuid.toString(),result.ordinal());
                        }
                    }
                    // Marks the tail call as an unload and hides the dialog for both success and
                    // failure.
                    isLoad = false;
                    showProgress = false;
                }
                // Common tail for every action: shows or hides the dialog from the flags set
                // above, then toasts msg when a branch set one.
                showInstallationProgress(isLoad, showProgress);
                if (!TextUtils.isEmpty(msg) && shouldShowLoadUnloadMessages()) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Subclasses override this to suppress the receiver's load/unload toasts; alert dialogs are
     * governed separately by showAlertMessages.
     */
    protected boolean shouldShowLoadUnloadMessages() {
        return true;
    }

    /**
     * Maps a non-negative code, taken as an ordinal of Constants.BundleLoadResult, to a dialog or
     * a short toast. Negative codes, such as the -1 default when the broadcast lacks errorCode,
     * show nothing.
     */
    private void processErrorCode(final int errorCode) {
        DebugUtils.elog(TAG, "### processErrorCode - errorCode:" + errorCode);
        if (errorCode >= 0) {
            Constants.BundleLoadResult error = Constants.BundleLoadResult.values()[errorCode];
            String errorMsg = null;
            switch (error) {
                case CANCELLED: {
                    errorMsg = "Cancelled!";
                    break;
                }
                case APP_BANKS_FULL: {
                    // Full app banks are logged for analytics even when showAlertMessages
                    // suppresses the dialog.
                    PebbleAnalyticsLoggers.logInstallAppFailedHitRemoteSpaceLimitEvent();
                    if (showAlertMessages()) {
                        UiUtils.showAlertDlg(getActivity(), getActivity().getSupportFragmentManager(), R.string.text_apps_full_dlg_title, R.string.text_apps_full_dlg_msg);
                    }
                    break;
                }
                // APP_LOAD_FAILED and BUNDLE_LOAD_TIMEOUT have empty bodies with no break, so they
                // fall through to DOWNLOAD_ERROR and show the same download-failed dialog.
                case APP_LOAD_FAILED: {
                    /* fall through */
                }
                case BUNDLE_LOAD_TIMEOUT: {
                    /* fall through */
                }
                case DOWNLOAD_ERROR: {
                    UiUtils.showAlertDlg(getActivity(), getActivity().getSupportFragmentManager(), R.string.text_error_dlg_title, R.string.text_download_failed_msg);
                    break;
                }
                case INVALID_APP_CRC: {
                    UiUtils.showAlertDlg(getActivity(), getActivity().getSupportFragmentManager(), R.string.text_error_dlg_title, R.string.text_invalid_app_crc_msg);
                    break;
                }
                case WRONG_SDK_VERSION: {
                    // Offers a firmware update. The click handler checks getActivity because the
                    // fragment may be detached by the time the button is pressed.
                    UiUtils.showCancelDialog(getActivity(),
                            getString(R.string.title_install_failed_fw_version),
                            getString(R.string.msg_need_to_update_fw_to_install),
                            getString(R.string.update_pebble),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PebbleAnalyticsLoggers.logButtonTappedEvent("update", "AppStore");
                                    if (getActivity() != null) {
                                        UiUtils.launchOnboardingFwUpdateSequence(getActivity());
                                    }
                                }
                            }
                    );

                    break;
                }
                default: {
                    errorMsg = "Unknown Error";
                }
            }
            // Only CANCELLED and unlisted codes set errorMsg; the dialog cases leave it null, so
            // no extra toast appears.
            if (!TextUtils.isEmpty(errorMsg)) {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected boolean showAlertMessages() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while the fragment is started, so broadcasts sent while
        // it is stopped are not seen here.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view; clearing the field makes the
        // next showInstallationProgress build a fresh one.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        super.onDestroyView();
    }

    private void registerBroadcastReceiver(){
        IntentFilter loadBundleIntentFilter = new IntentFilter();
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_PROGRESS");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_UPDATE");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_ERROR");
        loadBundleIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");
        loadBundleIntentFilter.addAction("com.elmetor.action.UNLOAD_WATCHAPP_RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                loadBundleIntentFilter);
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    public void loadOnDevice(BaseItem itemInfo) {
        loadOnDevice(itemInfo, false);
    }

    /**
     * With checkHost set, a URI that Utils.isTrusted rejects goes through a confirmation dialog
     * first. Items with an empty pbw_file are ignored, and no hook is called.
     */
    public void loadOnDevice(BaseItem itemInfo, boolean checkHost) {
        PebbleAnalyticsLoggers.logButtonTappedEvent("load", "MyPebblePopup");
        if (!TextUtils.isEmpty(itemInfo.pbw_file)) {
            Uri dataUri = Uri.parse(itemInfo.pbw_file);
            loadOnDevice(dataUri, checkHost);
        }
    }

    private void loadOnDevice(Uri dataUri, boolean checkHost) {
        if (dataUri != null) {
            if (checkHost && !Utils.isTrusted(dataUri)) {
                showUntrustedBundlelDlg(dataUri);
            } else {
                executeLoadTask(dataUri);
            }
        }
    }

    /**
     * Needs a live service with an active connection. Otherwise no bundle is sent, and the
     * subclass gets a NOT_CONNECTED failure with the URI string as appInfo; that toast appears
     * only when showAlertMessages allows it.
     */
    private void executeLoadTask(Uri dataUri) {
        final PebbleService serviceInstance = PebbleService.getInstance();
        if (serviceInstance != null && serviceInstance.hasActiveConnection()) {
            serviceInstance.sendBundle(dataUri, getActivity());
            showInstallationProgress(true, true);
        } else {
            if (showAlertMessages()) {
                Toast.makeText(getActivity(), getString(R.string.text_service_not_connected), Toast.LENGTH_SHORT).show();
            }
            onAppLoadUnloadFailure(true,dataUri.toString(),Constants.BundleLoadResult.NOT_CONNECTED.ordinal());
        }
    }

    /**
     * Asks PebbleService to delete the app via a start-service intent carrying the UUID, then
     * waits for UNLOAD_WATCHAPP_RESULT in the receiver. A null UUID only toasts. A missing
     * connection always toasts and reports NOT_CONNECTED, passing null as appInfo when the UUID is
     * null.
     */
    public void executeUnloadTask(UUID uuid) {
        final PebbleService serviceInstance = PebbleService.getInstance();
        if (serviceInstance != null && serviceInstance.hasActiveConnection()) {
            if (uuid != null) {
                // Launch Delete intent and wait for response
                Intent deleteItemIntent = new Intent(getActivity(), PebbleService.class);
                deleteItemIntent.setAction("com.elmetor.action.WATCHAPP_DELETE");
                deleteItemIntent.putExtra("com.elmetor.action.APP_UUID", uuid);
                getActivity().startService(deleteItemIntent);
                showInstallationProgress(false, true);
                PebbleAnalyticsLoggers.logDeleteAppEvent(uuid.toString());
            } else {
                Toast.makeText(getActivity(), getString(R.string.text_invalid_uuid), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.text_service_not_connected), Toast.LENGTH_SHORT).show();
            onAppLoadUnloadFailure(false, uuid != null ? uuid.toString() : null, Constants.BundleLoadResult.NOT_CONNECTED.ordinal());
        }
    }

    /**
     * Called when the user cancels the bundle confirmation dialog; it does nothing unless a
     * subclass overrides it.
     */
    public void onLoadCancelled() {
    }

    private void showUntrustedBundlelDlg(final Uri dataUri) {
        UiUtils.showOkCancelDialog(getActivity(),
                R.string.text_untrusted_bundle_dlg_title,
                String.format(getString(R.string.text_untrusted_bundle_dlg_msg), dataUri.toString()),
                // Ok handler
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming skips the check and loads the bundle directly.
                        executeLoadTask(dataUri);
                    }
                },
                // Cancel Handler
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onLoadCancelled();
                    }
                });
    }

    public void unloadFromDevice(final String appName, final UUID uuid) {
        // Asks the user to confirm before unloading; only the OK handler is given, so declining
        // calls no hook.
        UiUtils.showOkCancelDialog(getActivity(),
                R.string.text_unload_dlg_title,
                String.format(getString(R.string.text_unload_dlg_message), appName),
                // OK handler
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeUnloadTask(uuid);
                        dialog.dismiss();
                    }
                }
        );
    }

    public void unloadFromDevice(String uuid) {
        // Unloads without confirmation; a null or empty string does nothing.
        if (!TextUtils.isEmpty(uuid)) {
            executeUnloadTask(UUID.fromString(uuid));
        }
    }

    protected void showInstallationProgress(boolean isLoad, boolean showProgress) {
        // Creates the dialog lazily on the first call, then shows it when showProgress is true and
        // dismisses it otherwise.
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(getActivity(), 0);
            mProgressDlg.setMessage("Loading...");
        }
        if (showProgress) {
            mProgressDlg.show();
        } else {
            mProgressDlg.dismiss();
        }
    }

    /**
     * Sub-classes implement this to process App Load Unload Failure.
     * @param errorCode - Failure Error Code
     */
    protected abstract void onAppLoadUnloadFailure(boolean isLoad, String appInfo, int errorCode);

    /**
     * Sub-classes implement this to process App Load Unload progress.
     * @param progress - current progress value
     * @param maxvalue - maximum progress value
     */
    protected abstract void onAppLoadUnloadProgress(int progress, int maxvalue);

    /**
     * Sub-classes implement this to process App Load Unload Success.
     */
    protected abstract void onAppLoadUnloadSuccessful(boolean isLoad, Intent intent);
}
