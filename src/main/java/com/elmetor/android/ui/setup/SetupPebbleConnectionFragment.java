/*
 * Runs the Bluetooth connection step of a setup flow by switching among subscenes identified by
 * layout id: checking for bonded devices, a bonded-device list, a turn-on prompt, scan results, a
 * no-devices-found screen and a connecting screen. onCreateView wires the controls of whichever
 * subscene is current. onResume then finishes the scene at once, starts a background connect to a
 * bonded device, or starts a discovery scan guarded by a 90-second timer. Bus events drive
 * everything after that: reaching connected-and-paired runs checkFw, which may re-post itself a
 * few times before calling finishScene, and disconnects while on the connecting screen send the
 * user back to the turn-on prompt. finishScene reports mSceneResult, so that field must be set
 * before each call that should report anything other than its starting value.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants.PebbleConnectionState;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.discovery.DisplayablePebbleDeviceSearchResultsAdapter;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.events.BluetoothDiscoveryFinishedEvent;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.ConnectionStartedEvent;
import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateErrorEvent;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState.SceneResult;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.google.common.base.Strings;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the discovery and pairing listener interfaces only to log their callbacks; scanning
 * and connecting progress is acted on through the bus event handlers and the scene lifecycle
 * methods.
 */
public class SetupPebbleConnectionFragment extends SetupBaseFragment implements IBluetoothDiscoveryListener, IBluetoothPairingStateListener,
        SetupSceneLifecycle {

    private static final String BT_TRACE_TAG = "PEBBLE_BT_TRACER";
    /**
     * Title shown on the web view dialog that the get-more-help button opens.
     */
    public static final String WEBVIEW_TITLE_PAIRINGHELP = "Bluetooth Pairing Help";

    /**
     * Starts as INCOMPLETE and is read through getSceneResult by finishScene; onResume, the
     * firmware events and onConnectionChanged set it before finishing.
     */
    private SceneResult mSceneResult = SceneResult.INCOMPLETE;
    private Button mButtonPebbleIsOn;
    private Button mButtonRetryBluetoothScan;
    private TextView mRetryCaption;
    /**
     * Written from the UI thread by startScan and tryCancelScanTimer and from the Timer thread by
     * CancelBluetoothScanTimerTask, which is why every access goes through mScanTimerLock.
     */
    private Timer mBluetoothScanTimer = null;
    private Object mScanTimerLock = new Object();
    /**
     * Mirrors whether the latest connection event asked for pairing; while true, resuming the
     * scan-results subscene does not start a new scan.
     */
    private boolean mIsPairingInProgress = false;
    /**
     * Once checkBluetoothAvailable has returned true it is not called again; while it keeps
     * returning false, the check repeats on every resume.
     */
    private boolean mNaggedBTEnable = false;

    private ListView mPebbleList;

    /**
     * Caps checkFw retries. It only counts down and is never reset, so this fragment instance
     * posts at most five retries in total, about 500 ms of waiting at 100 ms each.
     */
    private int postsLeft = 5;
    /**
     * Posts retries to the thread that created the fragment; onDestroy sets it to null, and
     * checkFw tests for null before posting.
     */
    private Handler mFwRetryHandler = new Handler();
    private static long POST_PAIRING_CONNECTION_PAUSE_MS = 5000L;
    private static final int FW_CHECK_RETRY_DELAY_MS = 100;
    /**
     * Retry body posted by checkFw while the firmware descriptor is still unavailable.
     */
    private final Runnable mFwRetryRunnable = new Runnable() {
        @Override
        public void run() {
            checkFw();
        }
    };
    /**
     * 90,000 ms, so a discovery scan is cancelled by the timer after 90 seconds.
     */
    static final long BT_SCAN_TIMEOUT_MS = 90000L;
    private Button mSubviewTwoButtonRetry;
    private Button mSubviewTwoButtonGetMoreHelp;

    public SetupPebbleConnectionFragment() {
        // Hands the checking-for-bonded-devices layout id to the base class.
        super(R.layout.fragment_checking_for_bonded_pebbles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is built first; the switch then wires the controls for the current
        // subscene id, and any other id, such as the connecting layout, is returned unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        switch (this.mCurrentlySelectedSubsceneId) {
            case R.layout.fragment_checking_for_bonded_pebbles:
                view = onCreateCheckingForBondedPebblesView(view);
                break;
            case R.layout.onboard_connect_bonded_pebble_results:
                view = onCreateSubsceneBondedPebbleResults(view);
                break;
            case R.layout.onboard_pairing_no_pebbles_found:
                view = onCreateSubsceneNoPebblesFoundView(view);
                break;
            case R.layout.onboard_pairing_scan_results:
                view = onCreateSubsceneScanResultsView(view);
                break;
            case R.layout.onboard_scn_turn_on_pebble:
                view = onCreateTurnOnPebbleView(view);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending checkFw retry so it cannot run against a destroyed fragment; nulling
        // the handler afterwards stops checkFw from posting new ones.
        mFwRetryHandler.removeCallbacks(mFwRetryRunnable);
        mFwRetryHandler = null;
    }

    private View onCreateCheckingForBondedPebblesView(View view) {
        // No controls to wire here; the work for this subscene happens in
        // onResumeCheckingForBondedPebbles.
        return view;
    }

    private View onCreateTurnOnPebbleView(View view) {
        this.mButtonPebbleIsOn = (Button) view.findViewById(R.id.onb_pairing_btn_pebble_is_on);

        mButtonPebbleIsOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("continue", "BTClassicPairingIntro");
                // Moving to the scan-results subscene is what leads onResume to start a discovery
                // scan.
                updateToSubscene(R.layout.onboard_pairing_scan_results);
            }
        });

        // Only the make-sure-it-is-on text is set bold; the other ids get the regular font.
        int[] textViewIds = {R.id.textViewMakeSurePebbleIsOn, R.id.textViewNewUserHelpInstruction,
                R.id.textViewContinueWhenPebbleIsOn, R.id.onb_banner};
        this.mButtonPebbleIsOn.setTypeface(UiUtils.getFontLight(getActivity()));
        for (int textResourceId : textViewIds) {
            TextView text = (TextView) view.findViewById(textResourceId);
            if (textResourceId == R.id.textViewMakeSurePebbleIsOn) {
                text.setTypeface(UiUtils.getFontRegular(getActivity()), Typeface.BOLD);
            } else {
                text.setTypeface(UiUtils.getFontRegular(getActivity()));
            }
        }
        return view;
    }

    /**
     * Views are looked up through the host activity, so this requires the scan-results layout to
     * be on screen. It also reassigns the retry button and caption fields to the views found
     * there.
     */
    private void setUiIsScanInProgress(boolean isScanInProgress) {
        this.mButtonRetryBluetoothScan = (Button) getHostActivity().findViewById(R.id.onb_s2_1_btn_retry);
        this.mRetryCaption = (TextView) getHostActivity().findViewById(R.id.onb_s2_1_txtf_button_caption);
        final TextView scanningForDevices = (TextView) getHostActivity().findViewById(R.id.textViewScanningForBluetoothDevices);
        final View progressScanningForDevices = getHostActivity().findViewById(R.id.progressViewScanningForDevices);
        if (isScanInProgress) {
            mButtonRetryBluetoothScan.setVisibility(View.GONE);
            mRetryCaption.setVisibility(View.GONE);
            scanningForDevices.setText(R.string.en_scanning_for_bluetooth_devices);
            progressScanningForDevices.setVisibility(View.VISIBLE);
        } else {
            mButtonRetryBluetoothScan.setVisibility(View.VISIBLE);
            mRetryCaption.setVisibility(View.VISIBLE);
            scanningForDevices.setText(R.string.en_scan_finished);
            progressScanningForDevices.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts discovery, shows the scanning state, then arms a one-shot timer whose task cancels
     * the scan after BT_SCAN_TIMEOUT_MS.
     */
    private void startScan() {
        BTDiscoveryControl.systemInstance().findPebbles();
        setUiIsScanInProgress(true);
        synchronized (mScanTimerLock) {
            mBluetoothScanTimer = new Timer();
            mBluetoothScanTimer.schedule(new CancelBluetoothScanTimerTask(), BT_SCAN_TIMEOUT_MS);
        }
    }

    private void stopScan() {
        // Stop the scan and timer
        setUiIsScanInProgress(false);
        // tryCancelScanTimer also detaches this fragment as a discovery listener, and does so only
        // while the timer still exists.
        tryCancelScanTimer();
        BTDiscoveryControl.systemInstance().attemptCancellingBasicScan();
    }

    protected View onCreateSubsceneScanResultsView(View constructedBaseView) {

        mPebbleList = (ListView) constructedBaseView.findViewById(R.id.onb_s2_1_list_pebbles);

        // The retry button is in this list as well; a Button is a TextView, so the cast and font
        // call apply to it too.
        int[] textViewIds = {R.id.onb_banner, R.id.textViewOnboardingTitle, R.id.textViewScanningForBluetoothDevices,
                R.id.onb_s2_1_txtf_button_caption, R.id.onb_s2_1_btn_retry};
        for (int textResourceId : textViewIds) {
            TextView text = (TextView) constructedBaseView.findViewById(textResourceId);
            text.setTypeface(UiUtils.getFontRegular(getActivity()));
        }

        final DisplayablePebbleDeviceSearchResultsAdapter adapter = new DisplayablePebbleDeviceSearchResultsAdapter(
                getActivity(), R.layout.pebble_discovery_list_item, R.id.pebble_discovery_list_item_txtf);

        mButtonRetryBluetoothScan = (Button) constructedBaseView.findViewById(R.id.onb_s2_1_btn_retry);
        mButtonRetryBluetoothScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying switches to the scan-results subscene again rather than restarting
                // discovery directly.
                updateToSubscene(R.layout.onboard_pairing_scan_results);
            }
        });
        mButtonRetryBluetoothScan.setEnabled(true);
        mRetryCaption = (TextView) constructedBaseView.findViewById(R.id.onb_s2_1_txtf_button_caption);

        // The adapter is fed from the shared search-results instance, so devices found by
        // discovery appear in this list.
        PebbleDeviceSearchResults.systemInstance().attachDisplayableAdapter(adapter, true);
        mPebbleList.setAdapter(adapter);

        mPebbleList.setEnabled(true);

        mPebbleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tap flow: stop the scan, relabel the retry controls, disable the list, grey the
                // tapped row, show the connecting screen, then ask the host to connect.
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Clickity click");

                // Stop the scan and timer
                stopScan();
                if (mButtonRetryBluetoothScan != null) {
                    mButtonRetryBluetoothScan.setText(R.string.onb_s2_2_str_btn_cancel);
                }
                if (mRetryCaption != null) {
                    mRetryCaption.setText(R.string.onb_s2_1_str_txtf_button_caption_connecting);
                }

                // Can't click while connecting
                mPebbleList.setEnabled(false);
                // Gray out this pebble
                view.setBackgroundColor(Color.GRAY);

                // Grab this devices info
                PebbleDeviceSearchResults.PebbleDetails item = (PebbleDeviceSearchResults.PebbleDetails) adapter
                        .getItem(position);

                // Switches to the connecting subscene before the connect request; handleDisconnect
                // relies on that id to decide whether to go back.
                showConnectingUi();

                // Attempt to connect to device
                SetupPebbleConnectionFragment.this.getHostActivity().tryAsyncConnectionToDeviceAfterPeriod(
                        item.mBtDetails.device(), 0L);
            }
        });
        return constructedBaseView;
    }

    protected View onCreateSubsceneBondedPebbleResults(View constructedBaseView) {
        mPebbleList = (ListView) constructedBaseView.findViewById(R.id.onb_s2_1_list_bonded_pebbles);

        int[] textViewIds = {R.id.onb_banner, R.id.textViewOnboardingTitle};
        for (int textResourceId : textViewIds) {
            TextView text = (TextView) constructedBaseView.findViewById(textResourceId);
            text.setTypeface(UiUtils.getFontRegular(getActivity()));
        }

        List<BluetoothDevice> bonded_pebbles = getHostActivity().getCachedBondedPebbles();
        // With no cached bonded devices, the user is sent to the turn-on prompt; the click
        // listener below is attached in either case.
        if (bonded_pebbles == null) {
            Toast.makeText(getActivity(), "No previously connected Pebbles found", Toast.LENGTH_LONG).show();
            updateToSubscene(R.layout.onboard_scn_turn_on_pebble);
        } else {
            // Copies the cached list into an ArrayList, which BondedPebbleAdapter takes as its
            // backing data.
            ArrayList<BluetoothDevice> bonded_pebbles_array = new ArrayList<BluetoothDevice>(bonded_pebbles);
            BondedPebbleAdapter adapter = new BondedPebbleAdapter(getActivity(), bonded_pebbles_array);
            mPebbleList.setAdapter(adapter);
        }

        mPebbleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Clickity click");
                // The row's device is read back from the list's adapter, which here is the
                // BondedPebbleAdapter set above.
                BluetoothDevice chosenOne = (BluetoothDevice) mPebbleList.getAdapter().getItem(position);
                Toast.makeText(getActivity(), "Connecting to " + chosenOne.getName(), Toast.LENGTH_LONG).show();
                updateToSubscene(R.layout.connecting_dialog_fragment);
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Submitting job to connect to: " + chosenOne.getName());
                // Same zero-delay connect request as the scan list, made after switching to the
                // connecting subscene.
                getHostActivity().tryAsyncConnectionToDeviceAfterPeriod(chosenOne, 0L);
            }

        });

        Button onb_btn_pair_new_pebble = (Button) constructedBaseView.findViewById(R.id.onb_btn_pair_new_pebble);

        onb_btn_pair_new_pebble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateToSubscene(R.layout.onboard_scn_turn_on_pebble);
            }
        });
        return constructedBaseView;

    }

    protected View onCreateSubsceneNoPebblesFoundView(View constructedBaseView) {

        // On this screen only the banner gets the regular font.
        int[] textViewIds = {R.id.onb_banner};

        for (int textResourceId : textViewIds) {
            TextView text = (TextView) constructedBaseView.findViewById(textResourceId);
            text.setTypeface(UiUtils.getFontRegular(getActivity()));
        }

        mSubviewTwoButtonRetry = (Button) constructedBaseView.findViewById(R.id.onb_s2_2_btn_retry);
        mSubviewTwoButtonRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("retry", "BTClassicPairingTroubleshooting");
                updateToSubscene(R.layout.onboard_pairing_scan_results);
            }
        });

        mSubviewTwoButtonGetMoreHelp = (Button) constructedBaseView.findViewById(R.id.onb_s2_2_btn_gethelp);
        mSubviewTwoButtonGetMoreHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("more_help", "BTClassicPairingTroubleshooting");
                // Opens the pairing-help page given by the boot config in a web view dialog.
                showDialogWebview(BootConfig.getSupportPairingHelp(getActivity()), WEBVIEW_TITLE_PAIRINGHELP);
            }
        });

        return constructedBaseView;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When auto actions are disabled, resuming does nothing beyond the base class.
        if (!autoActionsDisabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Resuming SetupPebbleConnectionFragment");

            // Checked before the precondition, so an already connected device finishes with
            // SUCCESS even with no data connection.
            if (this.isTargetAchieved()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Target already achieved");
                mSceneResult = SceneResult.SUCCESS;
                finishScene();
            } else if (!this.isPreConditionMet()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "No internet connection");
                mSceneResult = SceneResult.ERROR_NO_INTERNET_CONNECTION;
                finishScene();
            } else {
                if (!mNaggedBTEnable) {
                    mNaggedBTEnable = Utils.checkBluetoothAvailable(getActivity());
                }

                // Each subscene logs its screen; only the bonded-check and scan-results subscenes
                // start Bluetooth work here.
                switch (this.mCurrentlySelectedSubsceneId) {
                    case R.layout.fragment_checking_for_bonded_pebbles:
                        onResumeCheckingForBondedPebbles();
                        break;
                    case R.layout.onboard_pairing_no_pebbles_found:
                        PebbleAnalyticsLoggers.logScreenOpenedEvent("BTClassicPairingTroubleshooting");
                        break;
                    case R.layout.onboard_pairing_scan_results:
                        PebbleAnalyticsLoggers.logScreenOpenedEvent("BTClassicPairing");
                        // Attached here and removed by tryCancelScanTimer or by the timer task
                        // when it fires.
                        BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
                        // A pending pairing request would be disturbed by a new scan, so the scan
                        // is started only when no pairing is in progress.
                        if (mIsPairingInProgress) {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Skipping BT scan");
                        } else {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Might as well start a scan");
                            startScan();
                        }
                        break;
                    case R.layout.onboard_scn_turn_on_pebble:
                        PebbleAnalyticsLoggers.logScreenOpenedEvent("BTClassicPairingIntro");
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void onResumeCheckingForBondedPebbles() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onResumeCheckingForBondedPebbles");
        // The host tries a bonded device in the background; the outcome arrives later as a
        // ConnectionChangedEvent.
        getHostActivity().tryConnectToBondedPebbleInBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the timeout timer and the discovery listener are dropped here; stopScan is what
        // also cancels the discovery itself.
        tryCancelScanTimer();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Subscribe
    public void onFirmwareUpdateAvailable(FirmwareUpdateAvailableEvent e) {
        // Both firmware events set SUCCESS and finish, whether or not an update is available.
        if (!autoActionsDisabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Handling FW update event in SetupConnection");

            mSceneResult = SceneResult.SUCCESS;

            finishScene();
        }
    }

    @Subscribe
    public void onFirmwareUpToDate(FirmwareUpToDateEvent e) {
        if (!autoActionsDisabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Handling FW update event in SetupConnection");

            mSceneResult = SceneResult.SUCCESS;

            finishScene();
        }
    }

    @Subscribe
    public void onFirmwareUpdateError(FirmwareUpdateErrorEvent e) {
        // An update error is only logged; the scene result and subscene stay as they are.
        if (!autoActionsDisabled()) {
            DebugUtils.elog("PblAndroid", "An error occurred while updating the Pebble");
        }
    }

    /**
     * Finishes the scene unless it schedules a retry. Example: with no cached descriptor, the
     * first call posts a retry and postsLeft goes from 5 to 4; after five such posts postsLeft is
     * 0 and the next call falls through to finishScene. An up-to-date or needs-update descriptor
     * finishes at once, as does having no data connection or the ALL command.
     */
    private void checkFw() {

        // The firmware is only checked when the setup command isn't ALL
        if (getHostActivity().getSetupCommand() != SetupCommand.ALL) {
            if (HttpUtils.hasDataConnection(getHostActivity().getApplicationContext())) {
                boolean post = false;
                MigrationActivityProxy.SimpleNextFirmwareDescriptor firmwareAvailability = getHostActivity().getCachedFirmwareDescriptor();
                if (firmwareAvailability == null) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                            "Failed to determine FW availability (null)");
                    post = true;
                } else if (!firmwareAvailability.isValid()) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                            "Failed to determine FW availability (!isValid)");
                    post = true;
                } else if (firmwareAvailability.isAlreadyUpdatedSoNoUpdatePossible()) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware is up to date!");
                } else {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware needs updating!");
                }

                // The retry is posted only when the descriptor was null or invalid, the handler is
                // still alive and retries remain; otherwise execution falls through to
                // finishScene.
                if (post && (mFwRetryHandler != null) && (postsLeft > 0)) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "posting fw check.. postsLeft = "
                            + postsLeft);
                    mFwRetryHandler.postDelayed(mFwRetryRunnable, FW_CHECK_RETRY_DELAY_MS);
                    postsLeft--;
                    return;
                }
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                        "Not attempting to check firmware version (no internet connection)");
            }
        }
        finishScene();
    }

    @Subscribe
    public void onConnectionChanged(ConnectionChangedEvent e) {
        if (!autoActionsDisabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Received connection changed event");
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, e.toString());

            // Only the desired state is compared here, so any other desired state clears the flag.
            if (e.desiredConnectionState == PebbleConnectionState.DISCONNECTED_AND_PAIRING_REQUESTED) {
                mIsPairingInProgress = true;
            } else {
                mIsPairingInProgress = false;
            }

            // SUCCESS is set first because checkFw ends in finishScene, which reports the current
            // result.
            if (e.actualConnectionState == PebbleConnectionState.CONNECTED_AND_PAIRED) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "All done!");
                mSceneResult = SceneResult.SUCCESS;
                checkFw();
            } else {

                // SDK_INT above 16 means API 17 or later; when the helper returns true it has
                // handled the event and the generic handling below is skipped.
                if (Build.VERSION.SDK_INT > 16) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, " >JellyBean (>4.2.x) device");
                    if (handleConnectionChangedForJellyBeanOrHigher(e)) {
                        return;
                    }

                }

                // A paired but disconnected device goes back to the turn-on prompt only if the
                // connecting screen was showing.
                if (e.actualConnectionState.equals(PebbleConnectionState.DISCONNECTED_AND_PAIRED)) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                            "Disconnected; reverting to initial entry scene");
                    handleDisconnect();
                } else if (e.desiredConnectionState.equals(PebbleConnectionState.DISCONNECTED_AND_PAIRING_REQUESTED)) {
                    // Pairing requested; nothing to do
                } else if (e.actualConnectionState.equals(PebbleConnectionState.CONNECTED_AND_PAIRED)) {
                    if (!e.actualConnectionState.equals(PebbleConnectionState.CONNECTED_AND_PAIRED)) {
                        throw new IllegalStateException("Should not return success here");
                    }

                    mSceneResult = SceneResult.SUCCESS;
                    finishScene();
                } else {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                            "Actual Connection state has to be CONNECTED_AND_PAIRED to continue: currently = "
                                    + e.toString());
                    // Any state other than CONNECTING disconnects the device; a connection still
                    // in progress is left alone.
                    if (!e.actualConnectionState.equals(PebbleConnectionState.CONNECTING)) {
                        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Disconnecting");
                        DeviceUtils.disconnectPebble(PebbleApplication.getAppContext());
                    } else {
                        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Ignoring");
                        return;
                    }
                }
            }
        }

    }

    private void handleDisconnect() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Disconnecting");
        // Only the connecting subscene goes back; on any other subscene a disconnect changes
        // nothing.
        boolean isConnecting = (this.mCurrentlySelectedSubsceneId == R.layout.connecting_dialog_fragment);
        if (isConnecting) {
            // Go back to the turn-on scene
            updateToSubscene(R.layout.onboard_scn_turn_on_pebble);
        }
    }

    @Subscribe
    public void onConnectionStarted(ConnectionStartedEvent e) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Connection started, all done");
    }

    @Subscribe
    public void onBluetoothDiscoveryFinished(BluetoothDiscoveryFinishedEvent e) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Bluetooth discovery finished");
        // Acts only on the scan-results subscene: with at least one device found, the retry
        // controls come back, and with none the no-devices-found screen is shown.
        if (!autoActionsDisabled() && (mCurrentlySelectedSubsceneId == R.layout.onboard_pairing_scan_results)) {
            if (PebbleDeviceSearchResults.systemInstance().howManyFoundPebbles() > 0) {
                setUiIsScanInProgress(false);
            } else {
                updateToSubscene(R.layout.onboard_pairing_no_pebbles_found);
            }
        }
    }

    @Override
    public void onEntDiscovered(BTEntity ent) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Entity discovered");
    }

    @Override
    public void onStartedBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Started scan");
    }

    @Override
    public void onFinishedBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Finished scan");
    }

    @Override
    public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Got newly reported UUID " + uuid.toString());
    }

    /**
     * The null check makes repeated calls harmless. The listener is removed only while the timer
     * exists, because a timer that has already fired has removed it itself.
     */
    private void tryCancelScanTimer() {
        synchronized (mScanTimerLock) {
            if (mBluetoothScanTimer != null) {
                mBluetoothScanTimer.cancel();
                mBluetoothScanTimer = null;
                BluetoothSystemReceiver.removeDirectRefDiscoveryListener(this);
            }
        }
    }

    /**
     * Runs on the Timer thread after BT_SCAN_TIMEOUT_MS: it cancels discovery and detaches the
     * listener without touching any views, and clears the timer field under the lock so
     * tryCancelScanTimer will not detach the listener again.
     */
    private class CancelBluetoothScanTimerTask extends TimerTask {
        @Override
        public void run() {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Attempting to cancel basic scan");
            BTDiscoveryControl.systemInstance().attemptCancellingBasicScan();
            BluetoothSystemReceiver.removeDirectRefDiscoveryListener(SetupPebbleConnectionFragment.this);
            synchronized (mScanTimerLock) {
                mBluetoothScanTimer = null;
            }
        }
    }

    @Override
    public void onPairingInitiated(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairingInitiated");
    }

    @Override
    public void onPairingCancelled(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairingCancelled");
    }

    @Override
    public void onPairedWith(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairedWith");
    }

    @Override
    public void onUnPairedWith(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onUnPairedWith");
    }

    @Override
    public boolean isTargetAchieved() {
        // The scene's goal counts as reached as soon as a connection is up.
        return PebbleConnection.isConnected();
    }

    @Override
    public boolean isPreConditionMet() {

        // Only new users need a data connection; returning users always pass.
        boolean result = true;

        if (SetupUtils.isNewUser()) {
            result = HttpUtils.hasDataConnection(getHostActivity().getApplicationContext());
        }

        return result;
    }

    @Override
    public SetupSceneType getSceneId() {
        return SetupSceneType.CONNECTION;
    }

    @Override
    public SceneResult getSceneResult() {
        return this.mSceneResult;
    }

    /**
     * Shows bonded devices with their name and colour icon. The resource id 0 given to the base
     * class is not needed, because getView inflates its own row layout.
     */
    private class BondedPebbleAdapter extends ArrayAdapter<BluetoothDevice> {

        private ArrayList<BluetoothDevice> data;

        public BondedPebbleAdapter(Context context, ArrayList<BluetoothDevice> devices) {
            super(context, 0, devices);
            data = devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the ItemHolder stored in its tag, so views are looked up only
            // when a row is first inflated.
            View row = convertView;

            ItemHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                holder = new ItemHolder();

                row = inflater.inflate(R.layout.pebble_discovery_list_item, parent, false);
                holder.pebble_discovery_list_item_txtf = (TextView) row
                        .findViewById(R.id.pebble_discovery_list_item_txtf);
                holder.pebble_discovery_icon = (ImageView) row.findViewById(R.id.pebble_discovery_icon);
                holder.pebble_discovery_list_item_txtf.setTypeface(UiUtils.getFontRegular(this.getContext()));
                row.setTag(holder);
            } else {
                holder = (ItemHolder) row.getTag();
            }

            BluetoothDevice d = data.get(position);
            // Falls back to the hardware address when the device name is null or empty.
            holder.pebble_discovery_list_item_txtf.setText(Strings.isNullOrEmpty(d.getName()) ? d.getAddress() : d
                    .getName());
            // colour.name() is called on the result, so the preferences must return a non-null
            // colour for every listed address.
            PebbleColour colour = PebblePreferences.pebblePreferences().getPebbleColour(d.getAddress());
            DebugUtils.dlog("PblAndroid", "connectionfrag colour address = " + d.getAddress() + " colour = "
                    + colour.name());
            holder.pebble_discovery_icon.setImageResource(PebbleColour.getIconImageResource(colour));
            return row;
        }

        private class ItemHolder {
            TextView pebble_discovery_list_item_txtf;
            ImageView pebble_discovery_icon;
        }

    }

    @Override
    public void finishScene() {
        // The same success screen event is logged on every finish, whatever the result. The host
        // is asked to purge scheduled Bluetooth callbacks before the scene id and current result
        // go to the base class.
        PebbleAnalyticsLoggers.logScreenOpenedEvent("BTClassicPairingSuccess");
        getHostActivity().purgeAnyScheduledBluetoothCallbacks();
        finishSceneWithResult(getSceneId(), getSceneResult());
    }

    /**
     * Returns true when it handled the event. Desired DISCONNECTED_AND_PAIRED with actual
     * DISCONNECTED_AND_PAIRED goes back via handleDisconnect; with any other actual state, for
     * example CONNECTING, it shows a paired toast. Desired DISCONNECTED_AND_UNPAIRED shows a
     * not-paired toast and calls handleDisconnect. Any other desired state returns false so the
     * caller continues.
     */
    private boolean handleConnectionChangedForJellyBeanOrHigher(ConnectionChangedEvent paramConnectionChangedEvent) {
        boolean result = true;
        if (paramConnectionChangedEvent.desiredConnectionState.equals(PebbleConnectionState.DISCONNECTED_AND_PAIRED)) {
            if (paramConnectionChangedEvent.actualConnectionState
                    .equals(PebbleConnectionState.DISCONNECTED_AND_PAIRED)) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "KitKat device just disconnected");
                handleDisconnect();
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Paired event");
                getHostActivity().onboardingToast("Pebble " + paramConnectionChangedEvent.subjectDeviceBtAddress
                        + " is paired");
            }
        } else {
            if (paramConnectionChangedEvent.desiredConnectionState
                    .equals(PebbleConnectionState.DISCONNECTED_AND_UNPAIRED)) {

                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Unpaired event");
                getHostActivity().onboardingToast("Pebble " + paramConnectionChangedEvent.subjectDeviceBtAddress
                        + " has not paired");
                handleDisconnect();
            } else {
                result = false;
            }
        }
        return result;
    }

    private void showConnectingUi() {
        // Used by the scan list so its connecting screen is the same layout id that
        // handleDisconnect checks for.
        updateToSubscene(R.layout.connecting_dialog_fragment);
    }

}
