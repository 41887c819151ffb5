/*
 * Drives onboarding scene two through three layouts: the main scene disconnects any connected
 * Pebble and starts Bluetooth discovery, subscene one lists the found Pebbles and connects to the
 * one tapped, and subscene two offers retry or help when none were found. Otto events move it
 * along: discovery finishing picks the subscene, pairing and connection changes start a connect,
 * return to the list or trigger a firmware check, and firmware results move on to scene three. A
 * list tap sets the pending addresses and mAttemptingConnect; the event handlers and onResume read
 * them. Every automatic action is skipped while autoActionsDisabled() is true.
 */
package com.elmetor.android.ui.onboarding;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.DisplayablePebbleDeviceSearchResultsAdapter;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.events.BluetoothDiscoveryFinishedEvent;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.ConnectionStartedEvent;
import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateErrorEvent;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.ui.PebbleConnectionFragment;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.TimerTask;

import javax.inject.Inject;

/**
 * The main container discovers Pebbles, shows a list and attempts to pair with one.
 */
public class OnboardSceneTwoFragment extends OnboardGenericBaseFragment {
    /**
     * This default comes from PebbleModule; when members injection runs, the adapter overwrites it
     * with the bound instance. The same holds for the two fields below.
     */
    @Inject
    Bus bus = PebbleModule.provideBus();

    @Inject
    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();

    @Inject
    Gson gson = PebbleModule.provideGson();

    /**
     * Only assigned while subscene one is built; it stays null for the other layouts.
     */
    private ListView mPebbleList;

    private TextView mFoundText;

    /**
     * Caption under the subscene one retry button; a list tap switches it to the connecting text.
     */
    private TextView mRetryCaption;

    // Sub-scene 1 buttons
    private Button mSubviewOneButtonRetry;

    // Sub-scene 2 buttons
    private Button mSubviewTwoButtonRetry;

    private Button mSubviewTwoButtonGetMoreHelp;

    /**
     * Address of the Pebble whose connection result is awaited, or the empty string if none. It is
     * compared with event addresses before the firmware check and recorded by onResume.
     */
    private String mBtAddressOfPebblePendingConnect = "";

    /**
     * Address whose pairing outcome is awaited. It is cleared to the empty string once a paired or
     * unpaired result for it arrives.
     */
    private String mBtAddressOfPebblePendingPairing = "";

    /**
     * Set when a list item is tapped and cleared only by handleDisconnect.
     */
    private boolean mAttemptingConnect = false;


    /**
     * The title and the URI below are passed to showDialogWebview by the subscene two help button.
     */
    public static final String WEBVIEW_TITLE_PAIRINGHELP = "Bluetooth Pairing Help";
    public static final String URISTRING_PAIRINGHELP = "http://redirects.example/android/pairing";

    public OnboardSceneTwoFragment() {
        // The main scene layout id is handed to the base fragment, which inflates it in
        // onCreateView.
        super(R.layout.onboard_scn_two);
    }

    //===== Debug hooks
    private TimerTask mSimulateConnectionSuccessDelayTaskRef = new TimerTask() {
        // When the timer fires, this moves to scene three via simulateConnectionSuccess, unless
        // auto actions are disabled.
        @Override
        public void run() {
            simulateConnectionSuccess(this);
        }
    };


    private void simulateConnectionFailed(TimerTask task) {

        // Restarts scene two from its main layout after 500 ms, which runs discovery again.
        if (!autoActionsDisabled()) {
            PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

            // Restart Scene Two
            activity.switchSceneViaTimer(R.layout.onboard_scn_two, R.layout.onboard_scn_two, 500);
        }
    }

    private void simulateConnectionSuccess(TimerTask task) {

        // Switches to scene three after 500 ms, as a real connection success would.
        if (!autoActionsDisabled()) {
            PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

            // Move to Scene Three
            activity.switchSceneViaTimer(R.layout.onboard_scn_three, R.layout.onboard_scn_three, 500);
        }
    }

    /**
     * Builds a plain one-line-per-item list adapter from the dbg_onboard_pebbles_list string array
     * resource, without running discovery.
     */
    private ArrayAdapter<String> makeDbgArrayAdapter() {
        return new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dbg_onboard_pebbles_list));
    }

    //===== Standard Android Fragment lifecycle events
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the view; the switch below only wires up the widgets of the
        // current subscene. Any other id falls to default and returns the base view unchanged.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        /*
         * Build the view for whichever subscene is currently selected.
         */
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_scn_two:
                ret = onCreateMainSceneView(ret);
                break;
            case R.layout.onboard_scn_two_1:
                ret = onCreateSubsceneOneView(ret);
                break;
            case R.layout.onboard_scn_two_2:
                ret = onCreateSubsceneTwoView(ret);
                break;
            default:
        }

        return ret;
    }

    protected View onCreateMainSceneView(View constructedBaseView) {

        // A connected Pebble is disconnected before discovery so the scan starts from a clean
        // link. The scan result arrives later through onBluetoothDiscoveryFinished.
        if (!autoActionsDisabled()) {
            // Disconnect from any currently-connected Pebble, then start discovery.
            if (PebbleConnection.getConnectedDevice() != null && !PebbleConnection.isDisconnected()) {
                PebbleConnectionFragment.initDisconnectWithDeviceOnMainContext(PebbleConnection.getConnectedDevice());
            }

            BTDiscoveryControl.systemInstance().findPebbles();
        }

        return constructedBaseView;
    }

    protected View onCreateSubsceneOneView(View constructedBaseView) {
        // Construct the list's adapter and attach it to the search results. Fill the list via the adapter. On item touch, connect.

        mPebbleList = (ListView) constructedBaseView.findViewById(R.id.onb_s2_1_list_pebbles);

        final DisplayablePebbleDeviceSearchResultsAdapter adapter = new DisplayablePebbleDeviceSearchResultsAdapter(getSherlockActivity(),
                                                                                                                    R.layout.pebble_discovery_list_item,
                                                                                                                    R.id.pebble_discovery_list_item_txtf);

        mFoundText = (TextView) constructedBaseView.findViewById(R.id.onb_s2_1_txtf);
        // The base text is read from the freshly inflated layout, so the suffix is never appended
        // twice.
        String textViewBaseString = mFoundText.getText().toString();
        int nFound = PebbleDeviceSearchResults.systemInstance().howManyFoundPebbles();

        // With 3 found, the text becomes base + " 3 " + the plural suffix; with 0 or 1 it becomes
        // base + " " + the singular suffix, with no number.
        if (nFound > 1) {
            mFoundText.setText(textViewBaseString + " " + nFound + " " + getString(R.string.onb_s2_1_str_txtf_appendM));
        } else {
            mFoundText.setText(textViewBaseString + " " + getString(R.string.onb_s2_1_str_txtf_appendS));
        }

        /*
         * Hook up the retry button.
         */
        mSubviewOneButtonRetry = (Button) constructedBaseView.findViewById(R.id.onb_s2_1_btn_retry);
        // Retry returns to the main scene, which disconnects and starts a new discovery.
        mSubviewOneButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

                // Restart Scene Two
                activity.switchSceneViaTimer(R.layout.onboard_scn_two, R.layout.onboard_scn_two, 500);
            }
        });
        mSubviewOneButtonRetry.setEnabled(true);

        mRetryCaption = (TextView) constructedBaseView.findViewById(R.id.onb_s2_1_txtf_button_caption);

        // The adapter is attached to the shared search results, which fill the list through it.
        PebbleDeviceSearchResults.systemInstance().attachDisplayableAdapter(adapter, true);

        mPebbleList.setAdapter(adapter);

        // The list is re-enabled here because a tap disables it for the duration of a connect
        // attempt.
        mPebbleList.setEnabled(true);


        mPebbleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // onResume reads this flag to detect a connect attempt that ended while the
                // fragment was paused.
                mAttemptingConnect = true;

                // Turn the retry button into a cancel button and show the connecting caption.
                if (null != mSubviewOneButtonRetry)
                    mSubviewOneButtonRetry.setText(R.string.onb_s2_2_str_btn_cancel);

                if (null != mRetryCaption)
                    mRetryCaption.setText(R.string.onb_s2_1_str_txtf_button_caption_connecting);

                // Disable the list. Visually indicate which is being selected.
                mPebbleList.setEnabled(false);
                // Greys the tapped row so the user can see which Pebble is being connected.
                view.setBackgroundColor(Color.GRAY);

                // Attempt to connect via the BT address. On connect success should change state in OTTO event handler.
                PebbleDeviceSearchResults.PebbleDetails detailsRef = (PebbleDeviceSearchResults.PebbleDetails) adapter.getItem(position);

                PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

                // Both pending addresses point at the tapped device, so onConnectionChanged can
                // match both its pairing outcome and its connection outcome.
                mBtAddressOfPebblePendingConnect = detailsRef.mBtDetails.device().getAddress();
                mBtAddressOfPebblePendingPairing = mBtAddressOfPebblePendingConnect;

                // The result arrives asynchronously as a ConnectionChangedEvent handled in
                // onConnectionChanged.
                PebbleConnectionFragment.initConnectionWithDeviceOnMainContext(
                        detailsRef.mBtDetails.device(),
                        0);
            }
        });

        return constructedBaseView;
    }

    /**
     * Subscene two is shown when discovery found no Pebbles; it offers a retry and a help page.
     */
    protected View onCreateSubsceneTwoView(View constructedBaseView) {

        /*
         * Hook up the retry button.
         */
        mSubviewTwoButtonRetry = (Button) constructedBaseView.findViewById(R.id.onb_s2_2_btn_retry);
        mSubviewTwoButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

                // Restart Scene Two
                activity.switchSceneViaTimer(R.layout.onboard_scn_two, R.layout.onboard_scn_two, 500);
            }
        });

        /*
         * Hook up the "get more help" button.
         */
        mSubviewTwoButtonGetMoreHelp = (Button) constructedBaseView.findViewById(R.id.onb_s2_2_btn_gethelp);
        mSubviewTwoButtonGetMoreHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pairing help page in a web dialog titled with
                // WEBVIEW_TITLE_PAIRINGHELP.
                OnboardSceneTwoFragment.this.showDialogWebview(URISTRING_PAIRINGHELP, WEBVIEW_TITLE_PAIRINGHELP);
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

        if (!autoActionsDisabled()) {
            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_two:
                    break;
                case R.layout.onboard_scn_two_1:
                    /*
                     * If a connection attempt was under way and the Pebble is now disconnected, treat it as a failed attempt.
                     */
                    if (mAttemptingConnect && PebbleConnection.isDisconnected()) {

                        handleDisconnect();
                    }
                    break;
                // Subscene two and any other layout leave without writing an onboarding record.
                default:
                    // Only the main scene and the first subscene are recorded.
                    return;
            }

            // Records the pending address, which is the empty string if nothing was tapped,
            // together with the sequence position of the current subscene.
            OnboardingRecords.onboardingRecords().amendWithLastSceneEncountered(mBtAddressOfPebblePendingConnect, PebbleOnboardingBaseActivity.sceneIdToSceneSequence(mCurrentlySelectedSubsceneId));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    //===== Standard Android (Support Lib.) Fragment lifecycle events
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }


    //===== OTTO event handling
    /**
     * Hands the event to Scene Three and switches to it.
     *
     * @param e the firmware update event
     */
    @Subscribe
    public void onFirmwareUpdateAvailable(FirmwareUpdateAvailableEvent e) {
        if (!autoActionsDisabled()) {
            PebbleOnboardingBaseActivity baseAct = (PebbleOnboardingBaseActivity) getSherlockActivity();

            // Scene three's fragment may not exist yet; when it does, the event is stashed on it
            // so scene three can act on the available update.
            OnboardGenericBaseFragment instanceRef = baseAct.getSceneFragmentByLayoutId(R.layout.onboard_scn_three);

            if (null != instanceRef) {
                instanceRef.stashEvent(this, e);
            }

            // Regardless, put up Scene Three
            baseAct.switchSceneViaTimer(R.layout.onboard_scn_three,
                                        R.layout.onboard_scn_three,
                                        500);
        }
    }

    @Subscribe
    public void onFirmwareUpToDate(FirmwareUpToDateEvent e) {
        // An up-to-date Pebble skips the update step and goes straight to scene three's second
        // subscene after 1000 ms.
        if (!autoActionsDisabled()) {
            Log.d("OnboardSceneTwo", "Pebble Up To Date");

            ((PebbleOnboardingBaseActivity) getSherlockActivity()).switchSceneViaTimer(R.layout.onboard_scn_three,
                                                                                       R.layout.onboard_scn_three_2,
                                                                                       1000);
        }
    }

    @Subscribe
    public void onFirmwareUpdateError(FirmwareUpdateErrorEvent e) {
        if (!autoActionsDisabled()) {
            // The error is only logged; no scene switch happens here.
            Log.d("OnboardSceneTwo", "An error occurred while updating the Pebble");
        }
    }

    /**
     * Reacts to pairing and connection state changes of a Pebble.
     *
     * @param e the connection change event
     */
    @Subscribe
    public void onConnectionChanged(ConnectionChangedEvent e) {
        if (!autoActionsDisabled()) {
            PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

            // Pairing outcomes are only handled above Jelly Bean, that is API 17 and up. The
            // disconnect and connect checks further down run on every version, and one event can
            // trigger both a pairing branch and those checks.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if (e.desiredConnectionState.equals(Constants.PebbleConnectionState.PAIRED)) {
                    activity.onboardingToast("Pebble " + e.subjectDeviceBtAddress + " has paired");
                    // The paired device becomes the connect target; its BluetoothDevice is looked
                    // up from the search results by address, and both states are set to PAIRED
                    // before connecting.
                    mBtAddressOfPebblePendingConnect = e.subjectDeviceBtAddress;
                    mBtAddressOfPebblePendingPairing = "";

                    BluetoothDevice d = PebbleDeviceSearchResults.systemInstance().pebbleBluetoothDeviceRef(mBtAddressOfPebblePendingConnect);

                    PebbleConnection.setDesiredConnectionState(Constants.PebbleConnectionState.PAIRED);
                    PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.PAIRED);

                    // Now connect...
                    PebbleConnectionFragment.initConnectionWithDeviceOnMainContext(d, 0);

                } else if (e.desiredConnectionState.equals(Constants.PebbleConnectionState.UNPAIRED)) {
                    activity.onboardingToast("Pebble " + e.subjectDeviceBtAddress + " has not paired");

                    // Only the device awaiting pairing counts: if A was tapped, an unpaired event
                    // for B is toasted but otherwise ignored.
                    if (mBtAddressOfPebblePendingPairing.equals(e.subjectDeviceBtAddress)) {
                        PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.UNPAIRED);
                        mBtAddressOfPebblePendingPairing = "";

                        // And put up the device list again to prompt the user accordingly.
                        activity.switchSceneViaTimer(R.layout.onboard_scn_two,
                                                     R.layout.onboard_scn_two_1,
                                                     500);
                    }
                }
            }

            if (e.actualConnectionState.equals(Constants.PebbleConnectionState.DISCONNECTED)) {
                // A disconnect for any device ends the attempt; handleDisconnect only switches
                // scenes while subscene one is showing.
                handleDisconnect();
            }

            if (e.actualConnectionState.equals(Constants.PebbleConnectionState.CONNECTED_AND_PAIRED)) {
                // Only the Pebble we asked to connect to triggers the firmware check.
                if (mBtAddressOfPebblePendingConnect.equals(e.subjectDeviceBtAddress)) {
                    PebbleService.getInstance().checkForFirmwareUpdates();
                }
            }
        }
    }

    /**
     * handleDisconnect does not check autoActionsDisabled itself; both callers check it before
     * calling.
     */
    private void handleDisconnect() {
        PebbleOnboardingBaseActivity activity = (PebbleOnboardingBaseActivity) getSherlockActivity();

        // The flag is cleared on every layout, but the list is only shown again from subscene one.
        mAttemptingConnect = false;

        // Put up the device list again so the user can retry.
        if (mCurrentlySelectedSubsceneId == R.layout.onboard_scn_two_1) {
            activity.switchSceneViaTimer(R.layout.onboard_scn_two,
                                         R.layout.onboard_scn_two_1,
                                         500);
        }
    }

    /**
     * Connection start needs no reaction; the outcome is handled in onConnectionChanged.
     */
    @Subscribe
    public void onConnectionStarted(ConnectionStartedEvent e) {
    }

    /**
     * Shows the list of found Pebbles, or the error subscene if none were found.
     *
     * @param e the discovery finished event
     */
    @Subscribe
    public void onBluetoothDiscoveryFinished(BluetoothDiscoveryFinishedEvent e) {
        if (!autoActionsDisabled()) {
            /*
             * Was scene two still current scene when this went loose?
             */
            if (mCurrentlySelectedSubsceneId == R.layout.onboard_scn_two) {
                // At least one Pebble leads to the list subscene after 1000 ms; zero leads to the
                // error subscene.
                if (PebbleDeviceSearchResults.systemInstance().howManyFoundPebbles() > 0) {
                    ((PebbleOnboardingBaseActivity) getSherlockActivity()).switchSceneViaTimer(R.layout.onboard_scn_two,
                                                                                               R.layout.onboard_scn_two_1,
                                                                                               1000);
                } else {
                    /*
                     * No Pebbles found: switch to Scene Two, Subscene Two to show the error.
                     */
                    ((PebbleOnboardingBaseActivity) getSherlockActivity()).switchSceneViaTimer(R.layout.onboard_scn_two,
                                                                                               R.layout.onboard_scn_two_2,
                                                                                               1000);
                }
            }
        }
    }

}
