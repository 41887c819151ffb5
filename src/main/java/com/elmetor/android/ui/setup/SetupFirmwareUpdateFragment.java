/*
 * Runs the firmware-update step of a setup flow as one fragment that swaps between subscene
 * layouts: a prompt, a checking view, an installing view, a completion view, and two PRF subscenes
 * (reset instructions and waiting for PRF). Both onCreateView and onResume dispatch on
 * mCurrentlySelectedSubsceneId, and each resume handler moves forward by calling updateToSubscene
 * with the next layout id. Install progress arrives through the PackageInstaller status-sink
 * callbacks, and connection changes arrive through an Otto @Subscribe handler. Those two paths, a
 * 120-second PRF reconnection timer and a named reboot watchdog decide when the scene finishes and
 * with which SceneResult. The static FIRMWARE_AVAILABLE and UPGRADING_FROM_FIRMWARE_VERSION carry
 * the chosen update between subscenes. mFailedFwUpdateCount is kept across recreation through the
 * instance-state bundle, and any positive count forces the PRF reset instructions before another
 * attempt.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.migration.FirmwareUpdateNagger;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.ui.setup.model.SetupSceneState.SceneResult;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.UiUtils;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as an install-status sink with the current PackageInstaller on attach and
 * deregisters on detach. The outcome of the scene is held in mSceneResult until finishScene
 * reports it.
 */
public class SetupFirmwareUpdateFragment extends SetupBaseFragment implements PackageInstaller.InstallStatusSinkI,
        SetupSceneLifecycle, UiUtils.SequentialUiUpdateHelper.HasAttachedActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores mFailedFwUpdateCount and onCreateView
     * restores it.
     */
    private static final String BUNDLE_KEY_FAILED_FW_UPDATE_COUNT = "BUNDLE_KEY_FAILED_FW_UPDATE_COUNT";
    /**
     * Static, so the descriptor chosen while checking is still there when the installing and
     * completion subscenes resume. It is assigned only in onResumeCheckingForUpdatesScene, once a
     * from/to version pair is known.
     */
    private static MigrationActivityProxy.SimpleNextFirmwareDescriptor FIRMWARE_AVAILABLE = null;
    /**
     * Version the device is updating from (index 0 of the from/to pair). It is set together with
     * FIRMWARE_AVAILABLE and reset to null whenever the prompt subscene resumes.
     */
    private static VersionsResponse.FirmwareVersionInfo.FirmwareVersion UPGRADING_FROM_FIRMWARE_VERSION = null;
    /**
     * Starts as INCOMPLETE and is overwritten with an error or SUCCESS just before finishScene
     * reads it through getSceneResult.
     */
    private SceneResult mSceneResult = SceneResult.INCOMPLETE;
    private Button mButtonManualResetIntoPrf;
    /**
     * %1$s is replaced with the target version's toString, giving "Installing", a newline, then
     * the version. If there is no target or formatting throws, the plain default label below is
     * used instead.
     */
    private String mFwUpdateProgressLabelUnformattedText = "Installing\n%1$s";
    private static final String sFwUpdateProgressLabelDefaultText = "Installing";
    private Button mButtonCheckForUpdate;
    private Button mButtonCheckForUpdateNotNow;
    private TextView mFwUpdateProgressLabel;
    /**
     * Percentage from 0 to 100 computed in installProgress. It is reset to 0 each time the
     * installing view is built.
     */
    private int mFwUpdateProgress = 0;
    /**
     * Incremented when the availability check fails, when an install reports a non-success
     * milestone, and when the PRF reconnection timer expires. It is zeroed only by the completion
     * button, and any value above 0 makes isPrfRebootRequired true unless the device already
     * reports PRF.
     */
    private int mFailedFwUpdateCount = 0;
    /**
     * Set once an unexpected disconnect has already ended the scene. A later non-success install
     * callback then only logs instead of toasting and finishing a second time.
     */
    private boolean mIsHandlingDisconnection = false;
    /**
     * Progress-bar changes from installProgress are posted to this helper as Runnables rather than
     * applied directly inside the callback.
     */
    final private UiUtils.SequentialUiUpdateHelper sequentialUiUpdater = new UiUtils.SequentialUiUpdateHelper(this);
    /**
     * Re-arm delay for the reboot watchdog when it fires while the fragment is paused or stopped.
     */
    private final static int OFFSCENE_POLLING_WATCHDOG_INTERVAL_IN_SECONDS = 10;
    /**
     * Delay after a Normal install milestone before the device is treated as never having
     * reconnected.
     */
    private final static int HOW_LONG_IN_SECONDS_TO_REASONABLY_EXPECT_PEBBLE_RECONNECT = 45;
    /**
     * One watchdog per fragment instance; onDestroy cancels it.
     */
    private final PrfReconnectionWatchdog mPrfReconnectionWatchdog = new PrfReconnectionWatchdog();
    
    
    /*
    Construction
    */
    public SetupFirmwareUpdateFragment()
    {
        // The base layout id is the same as the prompt subscene's id, so a fresh fragment starts
        // on the prompt.
        super(R.layout.onboard_scn_check_for_updates);
    }
    
    /*
    Attachment lifecycle
    */
    
    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // instance() can return null when no installer is available. Attach then skips
        // registration, but onResumeInstallingScene registers again and throws if it is still
        // null.
        PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
        if (installerForConnectedPebbleIfAny != null) {
            installerForConnectedPebbleIfAny.registerForInstallStatus(this);
        }
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Restores the failure count after recreation; if the key is absent the count stays 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_FAILED_FW_UPDATE_COUNT)) {
                mFailedFwUpdateCount = savedInstanceState.getInt(BUNDLE_KEY_FAILED_FW_UPDATE_COUNT);
                DebugUtils
                        .debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Bundle says N failed FW update attempts; N="
                                + mFailedFwUpdateCount);
            }
        }
        
        // Not every subscene layout has a banner, so it is styled only when found.
        final TextView banner = (TextView) view.findViewById(R.id.onb_banner);
        
        final boolean doesViewHaveBanner = banner != null;
        if (doesViewHaveBanner) {
            final Typeface typeface = UiUtils.getFontRegular(getActivity());
            banner.setTypeface(typeface);
        }
        
        // PRF subscenes are checked first. The completion layout and any unlisted id return the
        // base view unchanged.
        if (isInPrfScene()) {
            view = createPrfView(view);
        } else {
            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_check_for_updates:
                    view = onCreateMainSceneView(view);
                    break;
                case R.layout.onboard_scn_check_for_updates_checking:
                    view = onCreateCheckingForUpdatesView(view);
                    break;
                case R.layout.onboard_scn_check_for_updates_installing:
                    view = onCreateInstallSceneView(view);
                    break;
                case R.layout.onboard_scn_check_for_updates_complete:
                    break;
            }
        }
    
        return view;
    }
    
    /**
     * Caches the two buttons that the prompt's resume handler then uses without null checks, so
     * this layout must contain both ids.
     */
    protected View onCreateMainSceneView(View constructedBaseView)
    {
        mButtonCheckForUpdate = (Button) constructedBaseView.findViewById(R.id.onb_update_btn_check_now);
        mButtonCheckForUpdateNotNow = (Button) constructedBaseView.findViewById(R.id.onb_update_btn_notnow);
        
        return constructedBaseView;
    }
    
    /**
     * The checking layout reuses the check button only so that its resume handler can grey it out.
     */
    protected View onCreateCheckingForUpdatesView(View constructedBaseView)
    {
        mButtonCheckForUpdate = (Button) constructedBaseView.findViewById(R.id.onb_update_btn_check_now);
        return constructedBaseView;
    }
    
    protected View onCreateInstallSceneView(View constructedBaseView)
    {
        // Progress starts from zero for every newly built installing view.
        mFwUpdateProgress = 0;
        
        mFwUpdateProgressLabel =
                (TextView) constructedBaseView.findViewById(R.id.onb_check_for_updates_install_progress_txtv);
        return constructedBaseView;
    }
    
    /*
    Runtime lifecycle
    */
    
    @Override public void onResume()
    {
        super.onResume();
        // With auto actions disabled, none of the checks or subscene transitions below run.
        if (autoActionsDisabled()) {
            return;
        }
        
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        
        // This check comes before the data check. It is true only when the device is disconnected
        // and no PRF wait or finished install explains the disconnect.
        if (isUnexpectedDisconnection()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
    
            /*
            handle this same way as other connectivity errors
            */
    
            mSceneResult = SceneResult.ERROR_NO_PEBBLE_CONNECTION;
            finishScene();
    
            return;
        }
        
        
        // Without a data connection the scene ends with ERROR_NO_INTERNET_CONNECTION before any
        // subscene logic runs.
        final boolean hasData = HttpUtils.hasDataConnection(getHostActivity().getApplicationContext());
        if (!hasData) {
            /*
            We can't perform the FW update w/o data connection
            Finish scene w/ special error
            */
            mSceneResult = SceneResult.ERROR_NO_INTERNET_CONNECTION;
            finishScene();
            return;
        }
        
        // PRF subscenes resume as they are; otherwise a required PRF reboot overrides whatever
        // non-PRF subscene was selected. For example, with one earlier failure and firmware that
        // does not report PRF, the prompt is replaced by the reset instructions.
        if (isInPrfScene()) {
            resumePrfView();
        } else if (isPrfRebootRequired()) {
            updateToSubscene(R.layout.onboard_prf_reset_instruction);
        } else {
            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_check_for_updates:
                    onResumeCheckForUpdatesPromptScene();
                    break;
                case R.layout.onboard_scn_check_for_updates_checking:
                    onResumeCheckingForUpdatesScene ();
                    break;
                case R.layout.onboard_scn_check_for_updates_installing:
                    onResumeInstallingScene();
                    break;
                case R.layout.onboard_scn_check_for_updates_complete:
                    onResumeUpdateComplete();
                    break;
                default:
                    // Reached for any non-PRF id other than the four update layouts.
                    throw new RuntimeException("Unsupported subscene: " + mCurrentlySelectedSubsceneId);
            }
        }
    }
    
    
    /**
     * Wraps a one-shot Timer whose non-null reference means the fragment is waiting for the device
     * to come back in PRF. isExpectingDisconnection relies on it so that the reboot's disconnect
     * does not end the scene.
     */
    private class PrfReconnectionWatchdog
    {
        /**
         * 120 seconds, i.e. 120000 ms, from tapping continue on the instructions.
         */
        private final static long TIMEOUT_MS = (120 * DateUtils.SECOND_IN_MILLIS);
        private Timer mPrfReconnectionWatchdogTimer = null;
        
        /**
         * Calling it while a timer is already pending only logs, so the timeout is never restarted
         * or doubled.
         */
        private synchronized void tryStart()
        {
            if (mPrfReconnectionWatchdogTimer != null) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Watchdog already started");
                return;
            }
        
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Kicking off a PRF reconnection timer");
        
            mPrfReconnectionWatchdogTimer = new Timer();
            mPrfReconnectionWatchdogTimer.schedule(getTimerTask(), TIMEOUT_MS);
        }

        /**
         * Calling it when no timer is pending only logs. Cancelling and clearing the reference
         * makes isWaitingForPrfReconnection false straight away.
         */
        private synchronized void tryCancel()
        {
            if (mPrfReconnectionWatchdogTimer == null) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Watchdog already cancelled");
                return;
            }
    
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Cancelling a PRF reconnection timer");
            
            mPrfReconnectionWatchdogTimer.cancel();
            mPrfReconnectionWatchdogTimer = null;
        }
        
        public synchronized boolean isWaitingForPrfReconnection()
        {
            return mPrfReconnectionWatchdogTimer != null;
        }
    
    
        
        /**
         * The task runs on the Timer's own thread when the 120 seconds pass without a
         * reconnection. It counts a failure, returns to the prompt and clears the timer reference,
         * which also ends the expected-disconnect state.
         */
        private TimerTask getTimerTask()
        {
            return new TimerTask()
            {
                @Override
                public void run()
                {
                    if (autoActionsDisabled()) {
                        return;
                    }
                    
                    getHostActivity().onboardingToast("Failed to reconnect to Pebble");
                    mFailedFwUpdateCount++;
                    updateToSubscene(R.layout.onboard_scn_check_for_updates);
                    mPrfReconnectionWatchdogTimer = null;
                }
            };
        }
    }
    
    
    /**
     * If the fragment is paused or stopped, the watchdog re-arms every 10 seconds instead of
     * finishing off-screen. Once visible, it ends the scene with a connection error. A
     * CONNECTED_AND_PAIRED event cancels this watchdog before it fires.
     */
    private void watchdogtaskPebbleNeverCameBackFromUpdatedReboot()
    {
        if (isPausedOrStopped()) {
            retryTriggeredWatchdog("comeBackPebbleKid", OFFSCENE_POLLING_WATCHDOG_INTERVAL_IN_SECONDS);
            return;
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "No Pebble connection");
            mSceneResult =  SceneResult.ERROR_NO_PEBBLE_CONNECTION;
            finishScene();
        }
    }
    
    private void onResumeInstallingScene()
    {
        // Unlike onAttach, the installing subscene cannot continue without an installer, so a
        // missing one throws.
        PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
        if (installerForConnectedPebbleIfAny == null) {
            DebugUtils.dlog("SetupFirmwareUpdateFragment", "THISISBAD");
            throw new RuntimeException("Failed to register for install status");
        } else {
            installerForConnectedPebbleIfAny.registerForInstallStatus(this);
        }
        
        // The label is null unless the installing layout was built.
        if (mFwUpdateProgressLabel != null) {
            String setString = null;
            try {
                
                // The finally block always sets the label, using either the formatted version text
                // or the default when the descriptor is missing or formatting throws.
                if (FIRMWARE_AVAILABLE != null) {
                    setString = String.format(mFwUpdateProgressLabelUnformattedText,
                            FIRMWARE_AVAILABLE.fwVersionForUpgrade.toString());
                }
            } catch (Exception _e) {
            } finally {
                if (setString == null) {
                    setString = sFwUpdateProgressLabelDefaultText;
                }
                mFwUpdateProgressLabel.setText(setString);
            }
        }
        
        // Starts the update only when no valid currently-installing record exists, so resuming
        // during an install that is already running does not start a second one.
        if (!SetupActivity.Q_VALID_CURRENTLY_INSTALLING_PACKAGE_RECORD()) { //only if we don't have currentlyinstalling yet
            if (FIRMWARE_AVAILABLE == null) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Cannot perform firmware update; SimpleNextFirmwareDescriptor is null");
                throw new RuntimeException("Don't know how to handle this, bail out");
            }
            
            PebbleAnalyticsLoggers.logButtonTappedEvent("startUpdate", "OnboardingSoftwareUpdate");
            // Hands the bundle URI to the host activity. Progress then comes back through
            // installProgress, filtered by the serial of the currently installing record.
            getHostActivity().invokeFirmwareUpdate(FIRMWARE_AVAILABLE.fwBundleUri);
        }
        
    }
    
    private void onResumeCheckForUpdatesPromptScene()
    {
        PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingSoftwareUpdate");
        // Clears any source version from an earlier pass, so the completion subscene decides on
        // app migration only after an update chosen after this prompt.
        SetupFirmwareUpdateFragment.UPGRADING_FROM_FIRMWARE_VERSION = null;
        enableDisableCheckingForUpdatesButton(true);
        FirmwareUpdateNagger.persistLastNaggedNow();
        // Not Now is offered only to users who are not new and only when the host does not mark
        // the update as required.
        showNotNowButton(!SetupUtils.isNewUser() && !getHostActivity().isFwUpdateRequired());
    }
    
    private void onResumeCheckingForUpdatesScene() {
    
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        // The button stays grey and inert for as long as the checking subscene is shown.
        enableDisableCheckingForUpdatesButton(false);
        // Uses the descriptor cached by the host activity. A null or invalid descriptor counts as
        // a failed attempt and sends the user to the PRF reset instructions.
        final MigrationActivityProxy.SimpleNextFirmwareDescriptor firmwareAvailability = getHostActivity().getCachedFirmwareDescriptor();
        if (firmwareAvailability == null || !firmwareAvailability.isValid()) {
            /*
            FW update check has failed; fall back to the PRF reset instructions
            */
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                    "Failed to determine FW availability; counting this as failed FW update");
            mFailedFwUpdateCount++;
            updateToSubscene(R.layout.onboard_prf_reset_instruction);
    
        } else if (firmwareAvailability.isAlreadyUpdatedSoNoUpdatePossible()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware is up to date!");
            updateToSubscene(R.layout.onboard_scn_check_for_updates_complete);
        } else {
            // Two-element from/to array: index 0 is the version being upgraded from.
            final VersionsResponse.FirmwareVersionInfo.FirmwareVersion fwVersions[] = firmwareAvailability.qFwVersionsFromAndTo();
    
    
            // Logs whatever identifier and hardware revision exist, using placeholder text
            // otherwise. The catch keeps a logging failure from skipping the fallback below.
            if (fwVersions == null) {
                try {
                    String pebbleIdentifierStringForLogOut = "(no identifier in response;invalid)";
                    String pebbleHWRevStringForLogOut = "(no hardware revision in response;invalid)";
                    if (firmwareAvailability.qPebbleIdentifier() != null) {
                        pebbleIdentifierStringForLogOut = firmwareAvailability.qPebbleIdentifier();
                    }
                    if (firmwareAvailability.qPebbleHardwareRevision() != null) {
                        pebbleHWRevStringForLogOut = firmwareAvailability.qPebbleHardwareRevision().toString();
                    }
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "no firmware version is available for: " + pebbleIdentifierStringForLogOut + " , " + pebbleHWRevStringForLogOut);
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                            "Failed to determine FW update source and target; go to success?");
                } catch (Exception error) {
                    String errorMessageForLog = (error.getMessage() == null) ? "(null)" : error.getMessage();
                    errorMessageForLog = "exception = " + errorMessageForLog;
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, errorMessageForLog);
                }
    
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Failed to determine FW availability; counting this as failed FW update");
                // Same outcome as an invalid descriptor: count a failure and show the PRF
                // instructions.
                mFailedFwUpdateCount++;
                updateToSubscene(R.layout.onboard_prf_reset_instruction);
            } else {
                // Must be stored before the switch, because onResumeInstallingScene throws if
                // FIRMWARE_AVAILABLE is null.
                FIRMWARE_AVAILABLE = firmwareAvailability;
                UPGRADING_FROM_FIRMWARE_VERSION = fwVersions[0];
                updateToSubscene(R.layout.onboard_scn_check_for_updates_installing);
            }
        } //end relevant FW availability
    }
    
    private void onResumeUpdateComplete()
    {
        // Both values exist only after an update was chosen in the checking subscene. Otherwise
        // the migration flag on the host is left untouched.
        final boolean isKnownValidFirmwareVersion =
                UPGRADING_FROM_FIRMWARE_VERSION != null && FIRMWARE_AVAILABLE != null;
        if (isKnownValidFirmwareVersion) {
            // Compares major versions only. For example, 2.x to 3.x requires migration, while 3.1
            // to 3.2 does not.
            final boolean appMigrationRequired =
                UPGRADING_FROM_FIRMWARE_VERSION.getMajorVersion() < FIRMWARE_AVAILABLE.fwVersionForUpgrade
                            .getMajorVersion();
            
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "App migration required"
                    + appMigrationRequired);
            getHostActivity().setAppMigrationRequired(appMigrationRequired);
        }
        
    
        // Looked up in the host activity's view tree rather than the fragment's view, and used
        // without a null check.
        final Button continueButton = (Button) getHostActivity().findViewById(R.id.onb_s3_2_btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    
                PebbleAnalyticsLoggers.logButtonTappedEvent("updateComplete", "OnboardingSoftwareUpdate");
    
                if (FIRMWARE_AVAILABLE != null) {
                    PebbleAnalyticsLoggers.logFWInstalledEvent(FIRMWARE_AVAILABLE.fwVersionForUpgrade);
                }
    
    
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Successfully completed scene; resetting FW update attempt count");
                // Success clears the failure count, so a later visit does not force a PRF reboot.
                mFailedFwUpdateCount = 0;
                mSceneResult = SceneResult.SUCCESS;
                finishScene();
            }
        });
        
    }
    
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Persists the failure count so that a recreated fragment still demands the PRF reboot
        // after earlier failures.
        savedInstanceState.putInt(BUNDLE_KEY_FAILED_FW_UPDATE_COUNT, mFailedFwUpdateCount);
    }
    
    @Override public void onDetach()
    {
        super.onDetach();
    
        // Mirrors the registration in onAttach.
        PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
        if (installerForConnectedPebbleIfAny != null) {
            installerForConnectedPebbleIfAny.deregisterForInstallStatus(this);
        }
        
    }
    
    @Override public void onStart()
    {
        super.onStart();
    }
    
    @Override public void onStop()
    {
        super.onStop();
    }
    
    @Override public void onDestroy()
    {
        super.onDestroy();
        // The timer is cancelled after clearing state, so its task cannot move subscenes once the
        // fragment is destroyed.
        clearInternalStateToInitialConstructionState();
    
        mPrfReconnectionWatchdog.tryCancel();
    }
    
    /*
    Utilities
    */
    private Uri getUriFromEvent(FirmwareUpdateAvailableEvent e)
    {
        // A null event or manifest gives null; otherwise the manifest's normal URL is parsed.
        return (e == null || e.manifest == null) ? null : Uri.parse(e.manifest.normal.url);
    }
    
    @Subscribe
    public void onConnectionChanged(final ConnectionChangedEvent e)
    {
        if (autoActionsDisabled()) {
            return; //end on connection changed
        }
    
        // While waiting for PRF, only CONNECTED_AND_PAIRED matters: it cancels the timer and
        // starts a new check. Every other state, including the reboot's disconnect, is only
        // logged.
        if (mPrfReconnectionWatchdog.isWaitingForPrfReconnection()) {
            final boolean justConnected = e.actualConnectionState == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED;
    
                /*
                    'Go To PRF' flow is a special case
                 */
            if (justConnected) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Reconnected after PRF reset, start FW update");
                mPrfReconnectionWatchdog.tryCancel();
                updateToSubscene(R.layout.onboard_scn_check_for_updates_checking);
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Waiting for PRF reconnection, instead got event: " + e.toString());
            }
    
        } else if (e.actualConnectionState.equals(Constants.PebbleConnectionState.CONNECTED_AND_PAIRED)) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Connected");
    
            // A reconnection means the reboot watchdog armed by the Normal install milestone must
            // not fire.
            cancelSpecificWatchdog("comeBackPebbleKid");
    
            // A finished install record plus a reconnection means the device came back after the
            // update. The record is cleared so that later disconnects are no longer treated as
            // expected.
            if (SetupActivity.Q_FINISHED_CURRENTLY_INSTALLING_PACKAGE_RECORD()) {
                SetupActivity.CURRENTLY_INSTALLING_PACKAGE_RECORD.clear();
                updateToSubscene(R.layout.onboard_scn_check_for_updates_complete);
            }
    
    
        } else if (e.actualConnectionState.equals(Constants.PebbleConnectionState.CONNECTING)) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Connecting");
    
        } else if (e.actualConnectionState.equals(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED)) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Disconnected");
            
            // The flag is set before cancelling the installer. If a non-success install status
            // follows, installProgress then skips its own toast and finishScene.
            final boolean unexpectedDisconnect = isUnexpectedDisconnection();
            if (unexpectedDisconnect) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Didn't see that disconnection coming! Bail out");
                mIsHandlingDisconnection = true;
                final PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
                if (installerForConnectedPebbleIfAny != null) {
                    installerForConnectedPebbleIfAny.cancel();
                }
                mSceneResult = SceneResult.ERROR_NO_PEBBLE_CONNECTION;
                finishScene();
            }
    
    
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, e.actualConnectionState.toString());
        }
    }
    
    /**
     * Parsing, queueing and start notifications need no action in this scene; only installProgress
     * drives it.
     */
    @Override public void bundleFileParsed(PebbleBundleFile bundleFile)
    {
    }
    
    @Override public void installQueued(Uri uri, long serial)
    {
    }
    
    @Override public void installStarted(Uri uri, long serial)
    {
    }
    
    
    
    /**
     * Ignores any callback whose serial does not match the currently installing record, so other
     * installs cannot move this progress bar.
     */
    @Override public void installProgress(Uri uri, long serial, int value, int valueForComplete,
            PackageInstaller.InstallStatusMilestoneE valueContext, int errorCode)
    {
        if (autoActionsDisabled()) {
            return;
        }
    
        // Callbacks can arrive when no host activity is attached; they are dropped then.
        if (getHostActivity() == null) {
            return;
        }
    
        final boolean isCorrectPackage = SetupActivity.Q_SERIAL_FOR_CURRENTLY_INSTALLING_PACKAGE_RECORD(serial);
        
        if (isCorrectPackage) {
    
            /*
            A Normal milestone means the install completed and the Pebble is expected to reboot and reconnect;
            a non-success milestone ends the scene.
            */

            final boolean isStartOrEnd = valueContext != null;

            if (isStartOrEnd) {
                if (valueContext.equals(PackageInstaller.InstallStatusMilestoneE.Normal)) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Healthy install status");

                    // Forcing value to valueForComplete makes the percentage below come out as
                    // 100.
                    value = valueForComplete; //ensure that the final normal is always a 100%

                    // Arms the 45-second reboot watchdog; reconnection cancels it through
                    // onConnectionChanged.
                    newWatchdog("comeBackPebbleKid", new Runnable() {
                        @Override
                        public void run() {
                            watchdogtaskPebbleNeverCameBackFromUpdatedReboot();
                        }
                    }, HOW_LONG_IN_SECONDS_TO_REASONABLY_EXPECT_PEBBLE_RECONNECT);

                } else if (valueContext.isNonSuccess()) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Failure install status");
                    SetupActivity.CURRENTLY_INSTALLING_PACKAGE_RECORD.clear();
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware update failed");

                    mFailedFwUpdateCount++;
                    PebbleAnalyticsLoggers.logFWUpdateFailedDuringSetupEvent();
                    final boolean isAlreadyHandlingDisconnect = mIsHandlingDisconnection;
                    if (isAlreadyHandlingDisconnect) {
                        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Already handling disconnection");
                    } else {
                        getHostActivity().onboardingToast("Firmware update failed");
                        mSceneResult = SceneResult.INCOMPLETE;
                        finishScene();
                    }
                    // Skip the progress update; the progress display keeps its last reading
                    return; //end install progress callback
                }
            }

            // Both numbers are clamped to the range 0 to 100 before the percentage is computed.
            value = PebbleUtils.MoreMath.valueClamp(0, value, 100).intValue();
            valueForComplete = PebbleUtils.MoreMath.valueClamp(0, valueForComplete, 100).intValue();
            
            // Example: value 30 of 60 gives 100*30/60.0 = 50, and a total of 100 uses value as is.
            // When the clamped total is 0, value (at least 0) satisfies this test, so the division
            // below never sees zero.
            if (value >= valueForComplete) {
                mFwUpdateProgress = 100;
            } else if (valueForComplete != 100) {
                mFwUpdateProgress = (int) ((100 * value / ((double) valueForComplete)));
            } else {
                mFwUpdateProgress = value;
            }
            
            
            //Capture final vars to protect value against being scrambled with subsequent callbacks
            final int progressValue = value;
            // These finals keep the Runnable's numbers fixed while later callbacks reassign value
            // and valueForComplete.
            final int totalValueWheProgressValueIsComplete = valueForComplete;
            // Looked up at callback time; it may be null when the installing layout is not shown.
            final ProgressBar progressBar = tryGetUpdateProgressBar();
            sequentialUiUpdater.addUpdateTask(new Runnable()
            {
                @Override public void run()
                {
                    UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions
                            .updateProgressBarManually(progressBar, progressValue, totalValueWheProgressValueIsComplete,
                                    false, true);
                }
            });
        }
    }
    
    /**
     * Returns null when the lookup or cast throws, for example when there is no host activity. An
     * id that is not found also yields null, through findViewById.
     */
    private ProgressBar tryGetUpdateProgressBar()
    {
        final ProgressBar progressBar;
        try {
            final View progressBarParentView =
                    getHostActivity().findViewById(R.id.onb_check_for_fw_updates_install_progress);
            progressBar = (ProgressBar) progressBarParentView;
        } catch (Exception _e) {
            return null;
        }
        return progressBar;
    }
    
    @Override public boolean isTargetAchieved()
    {
        return false;
    }
    
    @Override public boolean isPreConditionMet()
    {
        return true;
    }
    
    @Override public SetupSceneType getSceneId()
    {
        return SetupSceneType.FW_UPDATING;
    }
    
    @Override public SceneResult getSceneResult()
    {
        return mSceneResult;
    }
    
    /**
     * Clears the host's update-required flag on every finish routed through here. The Not Now
     * button calls finishSceneWithResult directly and leaves the flag unchanged.
     */
    @Override public void finishScene()
    {
        getHostActivity().setFwUpdateRequired(false);
        finishSceneWithResult(getSceneId(),getSceneResult());
    }
    
    /*
        ---------------------
        --
        PRF View Construction
        --
        ---------------------
     */
    
    public View createPrfView(View view)
    {
        // The instructions layout gets its button wired; the waiting layout keeps the base view.
        // Other ids return null, but onCreateView calls this only when isInPrfScene is true.
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_prf_reset_instruction:
                view = createMainPrfSceneView(view);
                break;
            case R.layout.faux_onboard_scn_go_to_prf_waiting_for_prf:
            break;
            default:
                view = null; //end creating a PRF view (no matching id)
                break;
        }
        return view;
    }
    
    protected View createMainPrfSceneView(View constructedBaseView)
    {
        mButtonManualResetIntoPrf = (Button) constructedBaseView.findViewById(R.id.fonb_go_to_prf_btn_start_prf_reboot);
    
        final TextView textViewButtonCombination = (TextView) constructedBaseView.findViewById(R.id.textViewPrfInstructionButtonCombination);
    
        // The string resource is rendered as HTML before display.
        final String buttonComboTextFormatString = getString(R.string.en_prf_instruction_button_combination);
        textViewButtonCombination.setText(Html.fromHtml(buttonComboTextFormatString));
    
        @SuppressWarnings("UnusedDeclaration") final int prfViewIds[] = {
            R.id.textViewPrfInstructionButtonCombination,
            R.id.onb_banner,
            R.id.fonb_go_to_prf_btn_start_prf_reboot
        };
    
        mButtonManualResetIntoPrf.setTypeface(UiUtils.getFontLight(getActivity()));
    
        if (mButtonManualResetIntoPrf != null) {
            mButtonManualResetIntoPrf.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    PebbleAnalyticsLoggers.logButtonTappedEvent("continue", "PRFResetInstructions");
                    // The timer starts before the waiting subscene appears, so the disconnect
                    // caused by the manual reset is already treated as expected.
                    mPrfReconnectionWatchdog.tryStart();
                    updateToSubscene(R.layout.faux_onboard_scn_go_to_prf_waiting_for_prf);
                }
            });
        }
        return constructedBaseView;
    }
    
    private int getColorResourceFromId(int resourceId)
    {
        final Resources resources = getResources();
        return resources.getColor(resourceId);
    }
    
    /**
     * Only the two PRF layouts are valid here; any other id throws.
     */
    public void resumePrfView() {
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.faux_onboard_scn_go_to_prf_waiting_for_prf:
                resumeInWaitingForPrfScene();
                break;
            case R.layout.onboard_prf_reset_instruction:
                PebbleAnalyticsLoggers.logScreenOpenedEvent("PRFResetInstructions");
                break;
            default:
                throw new RuntimeException("Layout: "+mCurrentlySelectedSubsceneId + " is not a PRF scene");
        }
    }
    
    protected void resumeInWaitingForPrfScene() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Resuming waiting for PRF scene");
        // When not connected this does nothing, and the connection handler reacts to the
        // reconnection later. When connected, the timer is cancelled, and the version's recovery
        // flag chooses between a new check and returning to the instructions.
        if (PebbleConnection.isConnected()) {
            mPrfReconnectionWatchdog.tryCancel();
            if (PebbleConnection.getLastConnectedDeviceVersion().getNormalFirmwareVersionInfo().isRecovery()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "All done, now in PRF! Kick off FW update");
                PebbleAnalyticsLoggers.logPRFDetectedInOnboardingEvent(PebbleConnection.getLastConnectedDeviceVersion());
                updateToSubscene(R.layout.onboard_scn_check_for_updates_checking);
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "User didn't follow instructions!");
                updateToSubscene(R.layout.onboard_prf_reset_instruction);
            }
        }
        }
    
    /*
    ---------
    -- UTILITIES AND OTHER  STUFF
    ---------
     */
    private boolean isInPrfScene()
    {
        // The two subscenes that make up the PRF flow.
        final int prfLayoutIds [] = new int [] {
            R.layout.onboard_prf_reset_instruction,
            R.layout.faux_onboard_scn_go_to_prf_waiting_for_prf
        };
        
        for (int layoutId : prfLayoutIds) {
            if (mCurrentlySelectedSubsceneId == layoutId) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Decision: a null version response gives true; a version reporting PRF gives false; otherwise
     * it is true only when mFailedFwUpdateCount is above 0. For example, a count of 2 and normal
     * firmware gives true.
     */
    private boolean isPrfRebootRequired()
    {
        /*
         * A PRF reboot is required when the firmware version can't be read, or when a previous FW update failed
         * and the Pebble is not already in PRF.
         */
        
        boolean isPrfRebootRequired = true;
        final VersionsResponse fwVersion = SetupActivity.refreshQueryFirmwareVersionFromCurrentlyConnectedPebble(true);
        if (fwVersion == null) {
            DebugUtils.wlog("PblAndroid", "isPrfRebootRequired true (null fwVersion); isConnected =  "
                    + PebbleConnection.isConnected());
        } else if (alreadyInPrfAccordingToFw(fwVersion)) {
            isPrfRebootRequired = false;
            
        } else {
            final boolean isPreviousUpdateFailure = mFailedFwUpdateCount > 0;
            if (isPreviousUpdateFailure) {
                DebugUtils.wlog("PblAndroid", "isPrfRebootRequired true (isPreviousUpdateFailure); isConnected =  "
                        + PebbleConnection.isConnected());
            } else {
                isPrfRebootRequired = false;
            }
        }
        
        return isPrfRebootRequired;
    }
    
    private static boolean alreadyInPrfAccordingToFw(VersionsResponse fwVersion)
    {
        final boolean alreadyInPrf;
        
        if (fwVersion != null) {
            // The result can be null, which is treated as not in PRF.
            final Boolean isPrfv = BundleTransferTask.isThisVersionIndicatingPRF(fwVersion);
            alreadyInPrf = isPrfv == null ? false : isPrfv;
        } else {
            alreadyInPrf = false;
        }
        
        return alreadyInPrf;
    }
    
    /**
     * A disconnect is expected while the PRF timer is pending or after the installing record has
     * finished.
     */
    private boolean isExpectingDisconnection()
    {
            /*
                Disconnected while waiting for PRF -OR- after a firmware package install finished
            */
    
        return mPrfReconnectionWatchdog.isWaitingForPrfReconnection()
                || isDisconnectedDueToFirmwareInstall();
    }
    
    /**
     * Requires both no expected reason and no current connection, so being connected always makes
     * this false.
     */
    private boolean isUnexpectedDisconnection() {
        final boolean unexpectedDisconnect = !isExpectingDisconnection() && !PebbleConnection.isConnected();
        return unexpectedDisconnect;
    }
    
    private boolean isDisconnectedDueToFirmwareInstall()
    {
        return SetupActivity.Q_FINISHED_CURRENTLY_INSTALLING_PACKAGE_RECORD();
    }

    /**
     * Enabling restyles the button orange and attaches a listener that greys the button and
     * detaches itself before switching to checking, so a second tap cannot switch again.
     */
    private void enableDisableCheckingForUpdatesButton(boolean isEnabled)
    {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Checking for updates button: " + isEnabled);
        if (isEnabled) {
            mButtonCheckForUpdate.setTextAppearance(getActivity(), R.style.OnboardOrangeButton);

            mButtonCheckForUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Clicked checking for updates");
                    PebbleAnalyticsLoggers.logButtonTappedEvent("initiateSearch", "OnboardingSoftwareUpdate");
                    mButtonCheckForUpdate.setTextAppearance(getActivity(), R.style.OnboardGreyButton);
                    mButtonCheckForUpdate.setOnClickListener(null);
                    updateToSubscene(R.layout.onboard_scn_check_for_updates_checking);
                }
            });
        } else {
            mButtonCheckForUpdate.setTextAppearance(getActivity(), R.style.OnboardGreyButton);
            mButtonCheckForUpdate.setOnClickListener(null);
        }
    }

    /**
     * Not Now ends the scene as SUCCESS without checking for updates.
     */
    private void showNotNowButton(boolean isVisible) {
        if (isVisible) {
            mButtonCheckForUpdateNotNow.setVisibility(View.VISIBLE);
            mButtonCheckForUpdateNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Skipped checking for updates");
                    finishSceneWithResult(getSceneId(), SceneResult.SUCCESS);
                }
            });
        } else {
            mButtonCheckForUpdateNotNow.setVisibility(View.GONE);
        }
    }
}
