/*
 * Shows the state of the Bluetooth link to a single watch, with one toggle button to connect,
 * cancel or disconnect, and a panel for the developer connection that shows the Wi-Fi IP address.
 * onCreateView finds the views and paints the button. onResume registers with the event bus and
 * two broadcast receivers and repaints everything, and onPause undoes each registration, so the
 * fragment only reacts to events while it is resumed. Connection events repaint the button, image
 * and label from the static state in PebbleConnection, and a selection event starts a connection.
 * Static helpers connect or disconnect through the application context, so they work without an
 * attached fragment.
 */
package com.elmetor.android.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.dev.DeveloperConnectionManager;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.ConnectionStartedEvent;
import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.PebbleSelectedEvent;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class PebbleConnectionFragment extends BaseFragment {

    private Bus bus = PebbleModule.provideBus();
    private Gson gson = PebbleModule.provideGson();

    private TextView mPebbleName;
    private ImageView mPebbleImg;
    private Button mToggleConnectionButton;
    private View mAccessibilityBanner;
    private LinearLayout mDevConnLayout;
    private ImageView mDevConnConnectedImage;
    private TextView mIPAddressText;

    /**
     * Label text used only for the DISCONNECTED_AND_PAIRED state in updateConnectionLabel.
     */
    private static final String NOT_CONNECT_STRING = "Not Connected";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        mPebbleName = (TextView) view.findViewById(R.id.connectedPebbleName);

        mToggleConnectionButton = (Button) view.findViewById(R.id.buttonConnect);
        mToggleConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection(view);

            }
        });

        mPebbleImg = (ImageView) view.findViewById(R.id.pebbleImg);

        mAccessibilityBanner = view.findViewById(R.id.accessibilityServiceBanner);

        mDevConnLayout = (LinearLayout) view.findViewById(R.id.dev_conn_layout);
        mDevConnConnectedImage = (ImageView) view.findViewById(R.id.imageView_dev_conn_connected);
        mIPAddressText = (TextView) view.findViewById(R.id.textView_ipaddr);

        // Only the button and image are painted here; the name label is first set in onResume
        // through updateUiWithConnectionState.
        updateConnectionButton();

        updateDeveloperConnectionIndicator();

        return view;
    }

    /**
     * Hides the panel when the service is not running or developer connections are disabled;
     * otherwise shows the Wi-Fi IP and an icon for whether a developer client is connected. It is
     * called from onCreateView, from onResume and on every broadcast the receiver gets.
     */
    private void updateDeveloperConnectionIndicator() {

        final PebbleService pebbleService = PebbleService.getInstance();

        if(pebbleService == null) {
            mDevConnLayout.setVisibility(View.INVISIBLE);
        } else {
            // Show if invisible and dev conn is enabled
            final DeveloperConnectionManager developerConnectionManager = PebbleService.getInstance().getDeveloperConnectionManager();
            if (!developerConnectionManager.isEnabled()) {

                mDevConnLayout.setVisibility(View.INVISIBLE);
            } else {

                String ipaStr = PebbleUtils.Networking.defaultWifiIP();
                // With no Wi-Fi IP the text is cleared but visibility is left as it was, so a
                // panel shown earlier stays visible with a blank address.
                if (ipaStr.isEmpty()) {
                    mIPAddressText.setText("");
                } else {

                    mIPAddressText.setText(ipaStr);

                    // Update image
                    if (developerConnectionManager.isConnected()) {
                        // The refresh icon marks a connected developer client and the cancel icon
                        // marks none.
                        mDevConnConnectedImage.setImageResource(R.drawable.icon_navigation_refresh);
                    } else {
                        mDevConnConnectedImage.setImageResource(R.drawable.icon_navigation_cancel);
                    }

                    mIPAddressText.setText(ipaStr);
                    mDevConnLayout.setVisibility(View.VISIBLE);
                }

            }

        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the banner reflects a change the user made in system
        // settings before returning.
        if (!AccessibilityUtils.isPebbleAccessibilityEnabled(getActivity())) {
            mAccessibilityBanner.setVisibility(View.VISIBLE);
        } else {
            mAccessibilityBanner.setVisibility(View.GONE);
        }
        // Registering before reading the state means a change made while paused is caught by the
        // repaint below, and later changes arrive as bus events.
        bus.register(this);

        updateUiWithConnectionState();

        updateDeveloperConnectionIndicator();

        // The same receiver is registered twice, locally for developer connection changes and
        // system-wide for network changes; both only refresh the developer panel.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mBroadcastReceiver, new IntentFilter("com.elmetor.action.DEV_CONNECTION_STATE_CHANGED"));

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);

        // Each registration made in onResume must be undone here, on the same manager it was made
        // with.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mBroadcastReceiver);
        getActivity().unregisterReceiver(mBroadcastReceiver);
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

    /**
     * The intent's action and extras are ignored; any broadcast triggers a full refresh of the
     * developer panel.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            updateDeveloperConnectionIndicator();

        }
    };

    private void initConnectionWithDevice(BluetoothDevice device) {
        // Passes -1 as the retry limit, the same value the one-argument static overload passes.
        DeviceUtils.connectToDevice(getActivity(), device, -1);
    }

    public static void initConnectionWithDeviceOnMainContext(BluetoothDevice device) {
        initConnectionWithDeviceOnMainContext(device, -1);
    }

    /**
     * Uses the application context rather than the activity, so it can run when no fragment is
     * attached.
     */
    public static void initConnectionWithDeviceOnMainContext(BluetoothDevice device, int limitNumberOfRetries) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Initializing connection");
        DeviceUtils.connectToDevice(PebbleApplication.getAppContext(), device, limitNumberOfRetries);
    }

    /**
     * Disconnects a specified device
     *
     * @param device The device to disconnect
     */
    public static void initDisconnectWithDeviceOnMainContext(BluetoothDevice device) {

        // A null device is ignored without logging; otherwise the device itself travels in the
        // "TARGET" extra of an action-only service intent.
        if (device != null) {
            DebugUtils.ilog("PblAndroid", "About to init DISconnection to: " + device.getAddress());

            final Intent i = new Intent();
            i.setAction("com.elmetor.action.DISCONNECT");
            i.putExtra("TARGET", device);
            PebbleApplication.getAppContext().startService(i);
        }
    }

    /**
     * Does nothing when already disconnected; otherwise it first turns off automatic reconnection
     * in the preferences, then sends the disconnect action to the service.
     */
    public void disconnectPebble() {
        if (!PebbleConnection.isDisconnected()) {
            PebblePreferences.pebblePreferences().doNotAutomaticallyReconnect();
            final Intent i = new Intent("com.elmetor.action.DISCONNECT");
            getActivity().startService(i);
        }
    }

    /**
     * Same steps as disconnectPebble, but through the application context so static callers can
     * use it.
     */
    public static void disconnectPebbleOnMainContext() {
        if (!PebbleConnection.isDisconnected()) {
            PebblePreferences.pebblePreferences().doNotAutomaticallyReconnect();
            final Intent i = new Intent("com.elmetor.action.DISCONNECT");
            PebbleApplication.getAppContext().startService(i);
        }
    }

    /**
     * Each connection state maps to one action. While connecting, a tap cancels by disconnecting.
     * While disconnected, a tap asks DeviceUtils for a target, and a null result means nothing
     * happens. While connected, a tap also forgets the last connected device before disconnecting.
     */
    private void toggleConnection(View view) {
        if (PebbleConnection.isConnecting()) {
            disconnectPebble();
        } else if (PebbleConnection.isDisconnected()) {
            BluetoothDevice d;
            d = DeviceUtils.getTargetPebble(getFragmentManager());
            if (d != null) {
                initConnectionWithDevice(d);
            }
        } else {
            new PebblePreferences(getActivity()).clearLastConnectedPebble();
            disconnectPebble();
        }
    }

    private String getDisplayNameForDevice(BluetoothDevice d) {
        if (d == null) {
            return "Unknown Pebble";
        }
        // Falls back to the Bluetooth address when the name is null or empty.
        return Strings.isNullOrEmpty(d.getName()) ? d.getAddress() : d.getName();
    }

    private void updateUiWithConnectionState() {
        updateConnectionButton();
        updateConnectionLabel();
    }

    /**
     * The three branches follow the same order as toggleConnection, so the button text matches
     * what a tap will do: "Cancel" while connecting, "Click to Connect" while disconnected,
     * "Connected" otherwise.
     */
    private void updateConnectionButton() {
        if (PebbleConnection.isConnecting()) {
            mToggleConnectionButton.setText("Cancel");
            mPebbleImg.setImageResource(R.drawable.pebble_off);
        } else if (PebbleConnection.isDisconnected()) {
            mToggleConnectionButton.setText("Click to Connect");
            mPebbleImg.setImageResource(R.drawable.pebble_off);
        } else {
            mToggleConnectionButton.setText("Connected");
            mPebbleImg.setImageResource(R.drawable.pebble_hello);
        }
    }

    private void updateConnectionLabel() {
        Constants.PebbleConnectionState s;
        // Connecting takes priority over the reported state, so a connection attempt shows
        // "Connecting..." whatever the actual state is.
        if (PebbleConnection.isConnecting()) {
            s = Constants.PebbleConnectionState.CONNECTING;
        } else {
            s = PebbleConnection.getActualConnectionState();
        }

        // Any state without a case below leaves the label as "Unknown".
        String pebbleName = "Unknown";

        switch (s) {
            case CONNECTED_AND_PAIRED:
                pebbleName = getDisplayNameForDevice(PebbleConnection.getConnectedDevice());
                break;
            case DISCONNECTED_AND_PAIRED:
                pebbleName = NOT_CONNECT_STRING;
                break;
            case CONNECTING:
                pebbleName = "Connecting...";
                break;
        }

        mPebbleName.setText(pebbleName);
    }

    @Subscribe
    public void onPebbleSelected(PebbleSelectedEvent e) {
        // The selection is passed on unchecked; initConnectionWithDevice does no null check of its
        // own.
        initConnectionWithDevice(e.selection);
    }

    @Subscribe
    public void onConnectionStarted(ConnectionStartedEvent e) {
        updateUiWithConnectionState();
    }

    @Subscribe
    public void onConnectionChangedEvent(ConnectionChangedEvent e) {
        DebugUtils.dlog("CONNECTION CHANGED EVENT", "......................... " + e.toString());
        // The event's contents are only logged; the UI is repainted from PebbleConnection's static
        // state, not from the event.
        updateUiWithConnectionState();
    }

    @Subscribe
    public void onFirmwareUpdateAvailable(FirmwareUpdateAvailableEvent e) {
        // Firmware events only log a message here and do not change the UI.
        DebugUtils.ilog("PblAndroid", "Firmware update available.");
    }

    @Subscribe
    public void onFirmwareUpToDate(FirmwareUpToDateEvent e) {
        DebugUtils.ilog("PblAndroid", "Firmware is up to date.");
    }

    @Override
    protected String getPageName() {
        return "PebbleConnectionFragment";
    }
}
