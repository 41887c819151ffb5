/*
 * Shows the Bluetooth devices the user can connect to, disconnect from or discover, and turns taps
 * into connection and scan changes. updateDeviceList merges three sources into one list: bonded
 * devices, scan results from PebbleDeviceSearchResults, and devices unpaired while this view
 * exists. PebbleAdapter then draws each row with a status, an icon opacity and a firmware line.
 * Connection, pairing, version and scan callbacks all lead to updateUI, which acts only while the
 * fragment is resumed and reposts itself to the handler's thread when called from another thread.
 * Connecting first ends any current connection or running scan, then retries itself after a delay
 * until both are gone. Listeners come and go in matched pairs: pairing with the view, version
 * updates with resume and pause, and discovery with the start and stop of a scan.
 */
package com.elmetor.android.redesign.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.comm.PebbleBluetoothAdapter;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.discovery.PebbleDeviceSearchListListener;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for list taps, the discover button, search-list changes, Bluetooth
 * discovery events, firmware version updates and pairing changes, so most callbacks below come
 * from those interfaces.
 */
public class ConnectionManagerFragment extends BaseFragment2 implements AdapterView.OnItemClickListener,
        View.OnClickListener, PebbleDeviceSearchListListener, IBluetoothDiscoveryListener,
        PebbleConnection.DeviceVersionUpdatedListener, IBluetoothPairingStateListener {

    private static final String TAG = ConnectionManagerFragment.class.getSimpleName();
    private static final String LOG_TAG = TAG;

    private static final int MAX_CONNECT_RETRIES = 0; // Max number of connect attempts.

    /**
     * Created in onCreateView and used for three jobs: moving updateUI onto its thread, delaying
     * connect retries and timing out scans. removeCallbacks only cancels runnables posted to this
     * same instance.
     */
    private Handler mUIHandler; // Always add to UIHandler.

    private ListView mListView;
    private PebbleAdapter mAdapter;
    /**
     * This is the same ArrayList object that was handed to the adapter. It must be refilled in
     * place, because assigning a new list here would leave the adapter drawing the old one.
     */
    private ArrayList<PebbleDevice> mDevicesList;

    private Button mBtnDiscover;
    private TextView mConnectToAnotherPebble;
    /**
     * Holds devices reported as unpaired during this view's life, so they stay listed after they
     * drop out of the bonded set. Entries are only added, and the set is recreated with each new
     * view.
     */
    private HashSet<BluetoothDevice> mUnpairedDevices;
    /**
     * True from startDiscovery until stopDiscovery. It sets the discover button's state and text
     * in updateUI, and it makes connect wait for the scan to end.
     */
    private boolean mDiscovering = false;
    /**
     * Keeps the result of the Bluetooth availability check. Once the check returns true it is not
     * run again on later resumes, while a false result leads to another check on the next resume.
     */
    private boolean mNaggedBTEnable = false;
    private BluetoothDevice mCachedDeviceConnectingTo; // Want to make sure we connect to the correct device, but BT is
                                                       // not 100% instant, so cache device here and use whilst pref may
                                                       // still be set to old.

    private static final long BT_SCAN_TIMEOUT_MS = 60000;
    /**
     * Opacity of a row's device image: full when connected or connecting, dimmed when paired but
     * idle, faintest when not paired.
     */
    private static final float ALPHA_CONNECTED = 1.0f;
    private static final float ALPHA_DISCONNECTED = 0.4f;
    private static final float ALPHA_UNPAIRED = 0.1f;

    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }

    /**
     * Reuses a fragment already registered under TAG and applies the new intent's arguments to it.
     * Only when no fragment is found under that tag is a fresh instance built.
     */
    public static ConnectionManagerFragment getInstance(FragmentManager frgMgr, Intent intent) {
        DebugUtils.dlog(LOG_TAG, "getInstance");
        String tag = makeupFragmentTag();
        ConnectionManagerFragment instance;
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        if (fragment == null) {
            instance = ConnectionManagerFragment.newInstance(intent);
        } else {
            instance = (ConnectionManagerFragment) fragment;
            instance.setArgumentsFromIntentOnAlreadyStartedFragment(intent, false);
        }
        return instance;
    }

    private static ConnectionManagerFragment newInstance(Intent intent) {
        ConnectionManagerFragment instance;
        instance = new ConnectionManagerFragment();
        instance.setArgumentsFromIntentWhileFragmentNotStarted(intent);
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtils.dlog(LOG_TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_connection_manager, null);
        // A Handler made with no looper binds to the calling thread's looper. onCreateView runs on
        // the main thread, so later posts run there too.
        mUIHandler = new Handler();
        mListView = (ListView) v.findViewById(R.id.list);
        mDevicesList = new ArrayList<PebbleDevice>();
        // The adapter and mDevicesList share one list, which is why updateDeviceList clears and
        // refills mDevicesList rather than replacing it.
        mAdapter = new PebbleAdapter(getActivity(), mDevicesList);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mUnpairedDevices = new HashSet<BluetoothDevice>();

        mBtnDiscover = (Button) v.findViewById(R.id.btn_discover);
        mBtnDiscover.setOnClickListener(this);
        mConnectToAnotherPebble = (TextView) v.findViewById(R.id.connect_to_another_pebble);
        setFont(mBtnDiscover, UiUtils.getFontRegular(getActivity()));
        // Removed again in onDestroyView. Registering here lets onUnPairedWith record unpaired
        // devices for as long as the view exists.
        BluetoothSystemReceiver.attachDirectRefPairingStateListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtils.dlog(LOG_TAG, "onActivityCreated");
        setPageTitle(R.string.text_manage_connection);
    }

    private void setFont(TextView txtView, Typeface fontType) {
        if (fontType != null && txtView != null) {
            txtView.setTypeface(fontType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mNaggedBTEnable) {
            mNaggedBTEnable = Utils.checkBluetoothAvailable(getActivity());
        }
        // Matched by the removal in onPause, so version updates redraw only while visible. The
        // updateUI call after it refreshes any statuses that changed while paused.
        PebbleConnection.registerDeviceVersionUpdatedListener(this);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        PebbleConnection.removeDeviceVersionUpdatedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the scan listeners and the pending timeout before the view goes away. The
        // updateUI inside stopDiscovery does nothing here, because isResumed is already false
        // after onPause.
        stopDiscovery();
        BluetoothSystemReceiver.removeDirectRefPairingStateListener(this);
    }

    @Override
    public void deviceVersionInfoUpdated() {
        updateUI();
    }

    /**
     * Linear scan using BluetoothDevice.equals, which compares hardware addresses. It keeps a
     * device from appearing twice when it is bonded, found by a scan and unpaired at once.
     */
    private static boolean listContains(ArrayList<PebbleDevice> list, BluetoothDevice device) {
        for (PebbleDevice pd : list) {
            if (pd.btDevice.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the list from paired, discovered and unpaired devices.
     */
    private void updateDeviceList() {

        // The list which we will swap out and set to mDevicesList...
        ArrayList<PebbleDevice> newDevices = new ArrayList<PebbleDevice>();

        // Bonded devices go first, then scan results, then unpaired devices, each skipped if
        // already present. A connected device, or the last-connected one when nothing is
        // connected, moves to the front. Example: bonded A, B, C with B last connected and no
        // connection gives B, A, C, and a scanned D gives B, A, C, D.
        List<BluetoothDevice> bondedPebbles = BluetoothCompatibilityHacks.getBondedPebbles(PebbleBluetoothAdapter
                .getBondedDevices());
        for (BluetoothDevice device : bondedPebbles) {
            if (!listContains(newDevices, device)) {
                PebbleDevice pd = new PebbleDevice(device);
                pd.setStatus();
                // connected or last connected devices at the top, others appended
                if (pd.connected || (!PebbleConnection.isConnected() && pd.lastConnected)) {
                    newDevices.add(0, pd);
                } else {
                    newDevices.add(pd);
                }
            }
        }

        // Scanned devices..
        List<PebbleDeviceSearchResults.PebbleDetails> discoveredPebbles = PebbleDeviceSearchResults.systemInstance()
                .allFoundPebbleDetails();
        // The search results may return null, which simply means no scanned devices are added.
        if (discoveredPebbles != null) {
            for (PebbleDeviceSearchResults.PebbleDetails d : discoveredPebbles) {
                BluetoothDevice device = d.mBtDetails.device();
                if (!listContains(newDevices, device)) {
                    PebbleDevice pd = new PebbleDevice(device);
                    // Used only when the device reports no name. It replaces the uppercased
                    // address fallback from the constructor with the search results' display
                    // label, which setName does not uppercase.
                    if (TextUtils.isEmpty(device.getName())) {
                        pd.setName(d.displayNameInList());
                    }
                    // setName is called before setStatus. Either order works, because setStatus
                    // never touches the name.
                    pd.setStatus();
                    newDevices.add(pd);
                }
            }
        }

        // Keep track of what devices have unpaired...
        for (BluetoothDevice device : mUnpairedDevices) {
            if (!listContains(newDevices, device)) {
                PebbleDevice pd = new PebbleDevice(device);
                pd.setStatus();
                // Same front-of-list rule as for bonded devices. An unpaired device that is still
                // the cached connect target therefore ranks first when nothing is connected.
                if (pd.connected || (!PebbleConnection.isConnected() && pd.lastConnected)) {
                    newDevices.add(0, pd);
                } else {
                    newDevices.add(pd);
                }
            }
        }

        // Refills the shared list in place and then notifies, so the adapter redraws all rows from
        // the new contents.
        mDevicesList.clear();
        mDevicesList.addAll(newDevices);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Updates any UI components of this fragment affected by pairings or connections.
     */
    private void updateUI() {
        // Does nothing unless resumed, so callbacks arriving while paused or after the view is
        // gone touch no views. When called from a background thread, such as a discovery or
        // connection callback, it posts itself to mUIHandler instead of touching views directly.
        if (isResumed()) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // The posted runnable calls updateUI again. That call re-checks isResumed at run
                // time, so a fragment paused in the meantime is left alone.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugUtils.dlog(LOG_TAG, "Delayed updateUI()..");
                        updateUI();
                    }
                });
            } else {
                updateDeviceList();
                // While a scan runs, the button is disabled and greyed with the searching text.
                // Otherwise it is enabled and white, inviting a new search.
                if (mDiscovering) {
                    mBtnDiscover.setEnabled(false);
                    mBtnDiscover.setText(R.string.text_searching);
                    mBtnDiscover.setTextColor(getResources().getColor(R.color.grey));
                } else {
                    mBtnDiscover.setEnabled(true);
                    mBtnDiscover.setText(R.string.text_find_new_pebble);
                    mBtnDiscover.setTextColor(getResources().getColor(R.color.white));
                }
                // The heading changes to the "another" wording whenever a connection is active or
                // pending.
                if (PebbleConnection.isConnected() || PebbleConnection.isConnecting()) {
                    mConnectToAnotherPebble.setText(R.string.text_connect_to_another_pebble);
                } else {
                    mConnectToAnotherPebble.setText(R.string.text_connect_to_a_pebble);
                }
            }
        }
    }

    private void startDiscovery() {
        DebugUtils.dlog(LOG_TAG, "startDiscovery");
        // The listeners are attached before findPebbles, so results and the finish event reported
        // right after the scan starts reach this fragment.
        PebbleDeviceSearchResults.systemInstance().attachListListener(this);
        BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
        mDiscovering = true;
        BTDiscoveryControl.systemInstance().findPebbles();
        // Removing before posting leaves exactly one timeout pending, even if a scan is restarted.
        // If no finish event arrives, stopDiscovery runs 60000 ms after the latest start.
        mUIHandler.removeCallbacks(mDiscoveryTimeoutRunnable);
        mUIHandler.postDelayed(mDiscoveryTimeoutRunnable, BT_SCAN_TIMEOUT_MS);
        updateUI();
    }

    private void stopDiscovery() {
        DebugUtils.dlog(LOG_TAG, "stopDiscovery");
        // Undoes each step of startDiscovery. It is reached from the button, the scan-finished
        // callback, the timeout, onDestroyView and connect, so it can also run when no scan is
        // active.
        PebbleDeviceSearchResults.systemInstance().detachListListener(this);
        BluetoothSystemReceiver.removeDirectRefDiscoveryListener(this);
        mDiscovering = false;
        BTDiscoveryControl.systemInstance().attemptCancellingBasicScan();
        mUIHandler.removeCallbacks(mDiscoveryTimeoutRunnable);
        BTDiscoveryControl.systemInstance().attemptCancellingBasicScan();
        updateUI();
    }

    @Override
    public void updateDiscoveryList() {
        updateUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A connected or connecting row leads to a disconnect or cancel, either at once or after a
        // confirmation dialog. Any other row leads to a connect, preceded by a warning when
        // another connection is active or pending.
        PebbleDevice device = mAdapter.getItem(position);
        if (device.connected || device.connecting) {
            // If connected, ask user if they really want to disconnect.
            if (PebblePreferences.pebblePreferences().getNaggedAboutDisconnect()) {
                DebugUtils.dlog(LOG_TAG, "disconnect from button");
                disconnect();
            } else {
                showNagAboutDisconnectDialog(device.connecting);
            }
        } else {
            // If not connected before, warn the user that it will disconnect from another device.
            boolean connectNow = true;
            // The warning is shown only when switching would end another connection and the user
            // has not confirmed this warning before. The dialog's positive button then calls
            // connect itself.
            if (PebbleConnection.isConnected() || PebbleConnection.isConnecting()) {
                if (!PebblePreferences.pebblePreferences().getNaggedAboutConnectIsDisconnect()) {
                    showNagAboutConnectIsDisconnectDialog(device.btDevice);
                    connectNow = false;
                }
            }
            if (connectNow) {
                DebugUtils.dlog(LOG_TAG, "connecting to " + device.name + " from user click");
                connect(device.btDevice);
            }
        }
    }

    private void connect(BluetoothDevice device) {
        // The target is cached before anything else, so setStatus marks this row as last connected
        // at once, even during the retry wait. Clearing the don't-auto-connect preference undoes
        // what disconnect sets.
        mCachedDeviceConnectingTo = device;
        PebblePreferences.pebblePreferences().setDontAutoConnect(false);

        // If there's no current connection and no discovery running, start connecting for real; otherwise tear
        // those down first and retry later.
        if (!PebbleConnection.isConnecting() && !PebbleConnection.isConnected() && !mDiscovering) {
            DebugUtils.dlog(LOG_TAG, "Not already connecting/connected; connect to " + device.getAddress());
            DeviceUtils.connectToDevice(PebbleApplication.getAppContext(), device, 0);
        } else {
            if (PebbleConnection.isConnecting() || PebbleConnection.isConnected()) {
                DebugUtils.dlog(LOG_TAG, "Already connecting/connected; send disconnect and postDelayed() connect to "
                        + device.getAddress());
                // disconnect sets the don't-auto-connect preference to true. The delayed connect
                // below sets it back to false when it runs.
                disconnect();
            }
            if (mDiscovering) {
                DebugUtils.dlog(LOG_TAG, "discovering; stop discovering and postDelayed() connect to "
                        + device.getAddress());
                stopDiscovery();
            }
            // Retries the whole check after 1500 ms. Example: connected to A, tap B, then
            // disconnect and post. If A is gone after 1500 ms, B is connected. If A is still
            // connected or connecting, another disconnect is sent and another 1500 ms wait begins,
            // repeating until neither state holds.
            mUIHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    DebugUtils.dlog(LOG_TAG, "Delayed connect..");
                    connect(device);
                }
            }, 1500);
        }
    }

    private void disconnect() {
        DeviceUtils.disconnectPebble(PebbleApplication.getAppContext());
        // Reset so that the service doesn't re-connect when bluetooth is turned on/off.
        PebblePreferences.pebblePreferences().setDontAutoConnect(true);
    }

    /**
     * The arguments are copied into finals so the anonymous DialogFragment can capture them. The
     * negative button only dismisses, and the positive button runs the caller's listener. Both
     * dialogs share the tag nag_dialog.
     */
    private void showDialog(int strPositive, int strNegative, int strTitle, int strBody,
            DialogInterface.OnClickListener positiveListener) {

        final int finalstrPositive = strPositive;
        final int finalstrNegative = strNegative;
        final int finalstrTitle = strTitle;
        final int finalstrBody = strBody;
        final DialogInterface.OnClickListener finalPositiveListener = positiveListener;
        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity()).setPositiveButton(finalstrPositive, finalPositiveListener)
                        .setNegativeButton(finalstrNegative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle(finalstrTitle).setMessage(finalstrBody).create();
            }
        };
        dlg.show(getFragmentManager(), "nag_dialog");
    }

    private void showNagAboutDisconnectDialog(boolean cancelConnect) {
        DebugUtils.dlog(LOG_TAG, "showNagAboutDisconnectDialog");

        int strPositive;
        int strTitle;
        int strBody;

        // cancelConnect is true for a row still connecting, which picks the cancel wording. The
        // positive action is a disconnect either way.
        if (cancelConnect) {
            strPositive = R.string.text_cancel_connection;
            strTitle = R.string.dialog_nag_cancel_connect_title;
            strBody = R.string.dialog_nag_cancel_connect_text;
        } else {
            strPositive = R.string.text_disconnect;
            strTitle = R.string.dialog_nag_disconnect_title;
            strBody = R.string.dialog_nag_disconnect_text;
        }

        showDialog(strPositive, R.string.text_back, strTitle, strBody, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After disconnecting, the nag flag is recorded, so onItemClick skips this dialog
                // on later taps.
                dialog.dismiss();
                DebugUtils.dlog(LOG_TAG, "disconnect from showNagAboutDisconnectDialog");
                disconnect();
                PebblePreferences.pebblePreferences().setNaggedAboutDisconnect(true);
            }
        });
    }

    private void showNagAboutConnectIsDisconnectDialog(final BluetoothDevice device) {
        DebugUtils.dlog(LOG_TAG, "showNagAboutConnectWillDisconnect");
        int strTitle;
        int strBody;

        // The wording depends on whether the current link is still pending or fully connected. In
        // both cases the positive button calls connect, which handles the teardown and the delayed
        // retry.
        if (PebbleConnection.isConnecting()) {
            strTitle = R.string.dialog_nag_connect_will_cancel_title;
            strBody = R.string.dialog_nag_connect_will_cancel_text;
        } else {
            strTitle = R.string.dialog_nag_connect_will_disconnect_title;
            strBody = R.string.dialog_nag_connect_will_disconnect_text;
        }

        showDialog(R.string.text_connect, R.string.text_back, strTitle, strBody, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DebugUtils.dlog(LOG_TAG, "connect to " + device.getAddress() + " from showNagAboutDisconnectDialog");
                connect(device);
                PebblePreferences.pebblePreferences().setNaggedAboutConnectIsDisconnect(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The discover button toggles scanning. updateUI disables the button while mDiscovering is
        // true.
        switch (v.getId()) {
            case R.id.btn_discover:
                if (mDiscovering) {
                    stopDiscovery();
                } else {
                    startDiscovery();
                }
                break;
        }
    }

    /**
     * The connection state callbacks below only forward to the base class and then refresh the
     * list and headings.
     */
    @Override
    protected void onConnecting(String deviceName, String btAddr) {
        super.onConnecting(deviceName, btAddr);
        updateUI();
    }

    @Override
    protected void onConnected(String deviceName, String btAddr) {
        super.onConnected(deviceName, btAddr);
        updateUI();
    }

    @Override
    protected void onDisconnected(String deviceName, String btAddr) {
        super.onDisconnected(deviceName, btAddr);
        updateUI();
    }

    /**
     * Rows come from PebbleDeviceSearchResults in updateDeviceList, reported through
     * updateDiscoveryList, so individual entities need no handling here.
     */
    @Override
    public void onEntDiscovered(BTEntity ent) {
    }

    @Override
    public void onStartedBasicScan() {
        DebugUtils.dlog(LOG_TAG, "onStartedBasicScan()");
    }

    @Override
    public void onFinishedBasicScan() {
        DebugUtils.dlog(LOG_TAG, "onFinishedBasicScan()");
        // A finished scan ends discovery state and cancels the pending timeout, so the button
        // returns to "find new".
        stopDiscovery();
    }

    @Override
    public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid) {

    }

    @Override
    public void onPairingInitiated(String btAddress) {
    }

    @Override
    public void onPairingCancelled(String btAddress) {
    }

    @Override
    public void onPairedWith(String btAddress) {
        // A new pairing changes the bonded set, so the list is rebuilt.
        updateUI();
    }

    @Override
    public void onUnPairedWith(String btAddress) {
        // The device is kept in mUnpairedDevices so its row survives leaving the bonded list.
        // setStatus reads its bond state as not bonded, so the row is drawn as new. A null lookup
        // adds nothing.
        BluetoothDevice device = PebbleBluetoothAdapter.getRemoteDevice(btAddress);
        if (device != null) {
            mUnpairedDevices.add(device);
        }
        updateUI();
    }

    /**
     * Snapshot of one row's state, rebuilt on each updateDeviceList. Its flags stay false until
     * setStatus runs.
     */
    private class PebbleDevice {
        String name;
        BluetoothDevice btDevice;
        boolean lastConnected;
        boolean connected;
        boolean connecting;
        boolean paired;

        /**
         * Recomputes every flag from scratch, so stale values from an earlier call never survive.
         * connected needs a matching connected address. lastConnected matches the cached connect
         * target, or the stored preference when nothing is cached. connecting is set only on that
         * last-connected row while a connection is pending. Example: cached target B with a
         * connection pending gives B lastConnected and connecting, while every other row gets only
         * its bond state.
         */
        void setStatus() {
            connected = false;
            connecting = false;
            lastConnected = false;
            paired = btDevice.getBondState() == BluetoothDevice.BOND_BONDED;

            if (PebbleConnection.isConnected() && PebbleConnection.getConnectedDevice() != null) {
                String connectedDeviceAddress = PebbleConnection.getConnectedDevice().getAddress();
                if (!TextUtils.isEmpty(connectedDeviceAddress) && connectedDeviceAddress.equals(btDevice.getAddress())) {
                    // If actually connected, show that instead.
                    connected = true;
                }
            }

            // We want to show first attempt to connect to device! This comes from cache or pref, depending on whether
            // or not the pref has been set.
            String lastConnectedDeviceAddress;
            if (mCachedDeviceConnectingTo != null) {
                lastConnectedDeviceAddress = mCachedDeviceConnectingTo.getAddress(); // Get latest attempt.
            } else {
                lastConnectedDeviceAddress = PebblePreferences.pebblePreferences().getLastConnectedPebble(); // Get from
                                                                                                             // previous
                                                                                                             // history
            }

            if (lastConnectedDeviceAddress != null && lastConnectedDeviceAddress.equals(btDevice.getAddress())) {
                lastConnected = true;
                if (PebbleConnection.isConnecting()) {
                    connecting = true;
                }
            }
        }

        /**
         * Falls back to the address when the name is null or empty, then uppercases with Locale.US
         * so the result does not depend on the phone's locale case rules.
         */
        public PebbleDevice(BluetoothDevice device) {
            this.btDevice = device;
            this.name = (Strings.isNullOrEmpty(btDevice.getName())) ? btDevice.getAddress() : btDevice.getName();
            this.name = name.toUpperCase(Locale.US);
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    private class PebbleAdapter extends ArrayAdapter<PebbleDevice> {

        /**
         * The same list object as mDevicesList, which is also passed to super, so getView and
         * getItem read the contents refilled by updateDeviceList.
         */
        private ArrayList<PebbleDevice> data;

        public PebbleAdapter(Context context, ArrayList<PebbleDevice> items) {
            super(context, 0, items);
            data = items;
        }

        private class ItemHolder {
            TextView pebble_name;
            ImageView pebble_connection_img;
            TextView pebble_connection_status;
            TextView pebble_firmware_version;
            TextView tap_to_disconnect_cancel;
        }

        /**
         * Uses the holder pattern. A recycled row keeps its looked-up views in its tag, so each
         * branch below must reset every text, colour, alpha and visibility that another branch
         * changes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ItemHolder holder;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                holder = new ItemHolder();
                row = inflater.inflate(R.layout.fragment_connection_manager_item, parent, false);
                holder.pebble_name = (TextView) row.findViewById(R.id.pebble_name);
                holder.pebble_name.setTypeface(UiUtils.getFontRegular(getContext()));
                holder.pebble_connection_status = (TextView) row.findViewById(R.id.pebble_connection_status);
                holder.pebble_connection_status.setTypeface(UiUtils.getFontRegular(getContext()));
                holder.pebble_firmware_version = (TextView) row.findViewById(R.id.pebble_firmware_version);
                holder.pebble_firmware_version.setTypeface(UiUtils.getFontLight(getContext()));
                holder.pebble_connection_img = (ImageView) row.findViewById(R.id.pebble_connection_img);
                holder.tap_to_disconnect_cancel = (TextView) row.findViewById(R.id.tap_to_disconnect_cancel);
                holder.tap_to_disconnect_cancel.setTypeface(UiUtils.getFontRegular(getContext()));
                row.setTag(holder);
            } else {
                holder = (ItemHolder) row.getTag();
            }

            PebbleDevice d = data.get(position);
            holder.pebble_name.setText(d.name);

            // Looks up the image colour stored for this device's address and shows the matching
            // drawable in every state.
            PebbleColour colour = PebblePreferences.pebblePreferences().getPebbleColour(d.btDevice.getAddress());
            DebugUtils.dlog(LOG_TAG, "colour address = " + d.btDevice.getAddress() + " colour = " + colour.name());
            holder.pebble_connection_img.setImageResource(PebbleColour.getDrawerImageResource(colour));

            // Branch order gives connected precedence over connecting, and a row with neither flag
            // is drawn as disconnected or new by its paired flag.
            if (d.connected) {
                holder.pebble_name.setTextColor(Color.WHITE);
                holder.pebble_connection_status.setText(R.string.text_connected);
                holder.pebble_connection_status.setTextColor(getResources().getColor(
                        R.color.menu_item_phone_status_color_green));
                holder.pebble_connection_img.setAlpha(ALPHA_CONNECTED);
                // Version details come from the last connected device and appear only on the
                // connected row. The firmware line is hidden when either the version or its normal
                // firmware info is missing.
                VersionsResponse version = PebbleConnection.getLastConnectedDeviceVersion();
                if (null != version && version.getNormalFirmwareVersionInfo() != null) {
                    holder.pebble_firmware_version.setText(getString(R.string.text_firmware) + " "
                            + version.getNormalFirmwareVersionInfo().getFirmwareVersion().toString());
                    holder.pebble_firmware_version.setVisibility(ListView.VISIBLE);
                } else {
                    holder.pebble_firmware_version.setVisibility(View.GONE);
                }
                holder.tap_to_disconnect_cancel.setVisibility(View.VISIBLE);
                holder.tap_to_disconnect_cancel.setText(R.string.text_tap_to_disconnect);
            } else if (d.connecting) {
                holder.pebble_name.setTextColor(getResources().getColor(R.color.default_orange_color));
                holder.pebble_connection_status.setText(R.string.text_connecting);
                holder.pebble_connection_status.setTextColor(Color.WHITE);
                holder.pebble_connection_img.setAlpha(ALPHA_CONNECTED);
                holder.pebble_firmware_version.setVisibility(View.GONE);
                holder.tap_to_disconnect_cancel.setVisibility(View.VISIBLE);
                holder.tap_to_disconnect_cancel.setText(R.string.text_tap_to_cancel);
            } else {
                holder.pebble_name.setTextColor(getResources().getColor(R.color.default_orange_color));
                holder.pebble_connection_status.setTextColor(Color.WHITE);
                // Paired but idle shows as disconnected with a dimmed image. An unpaired device,
                // such as a scan result or one just unpaired, shows as new with the faintest
                // image.
                if (d.paired) {
                    holder.pebble_connection_img.setAlpha(ALPHA_DISCONNECTED);
                    holder.pebble_connection_status.setText(R.string.text_disconnected);
                } else {
                    holder.pebble_connection_img.setAlpha(ALPHA_UNPAIRED);
                    holder.pebble_connection_status.setText(R.string.text_new_pebble);
                }
                holder.pebble_firmware_version.setVisibility(View.GONE);
                holder.tap_to_disconnect_cancel.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * A single instance, so removeCallbacks in startDiscovery and stopDiscovery matches the post
     * made in startDiscovery. When it runs, it ends a scan that produced no finish event.
     */
    private final Runnable mDiscoveryTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            DebugUtils.dlog(LOG_TAG, "mDiscoveryTimeoutRunnable");
            stopDiscovery();
        }
    };

}
