/*
 * Builds and drives the app's sliding drawer menu: it inflates the menu layout, gives every row
 * one shared click listener, and keeps the rows in step with sign-in state, a developer-connection
 * preference, accessibility setup and the watch connection. A click is dispatched by view id to
 * analytics and a launcher call, then the drawer is closed 150 ms later through the host
 * BaseActivity. The sign-in and accessibility rows are refreshed when the activity is created,
 * whenever the menu opens, and whenever it closes while the fragment is resumed. The closed
 * listener is added in onResume and removed in onPause. The connection header is rebuilt on each
 * resume and on the base class's connect and disconnect callbacks.
 */
package com.elmetor.android.redesign.ui.slidingmenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.redesign.ui.BaseActivity;
import com.elmetor.android.redesign.ui.BaseFragment2;
import com.elmetor.android.redesign.ui.DummyMyPebbleFragment;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.Locale;

public class MenuFragment extends BaseFragment2 {

    /**
     * The simple class name also serves as the fragment-manager tag, so getInstance can find a
     * menu that was already added under it.
     */
    private static final String TAG = MenuFragment.class.getSimpleName();

    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    public String getFragmentTag() {
        return makeupFragmentTag();
    }

    /**
     * Returns the fragment already registered under the tag, or builds a new one from the intent's
     * extras. It never adds the fragment to the manager; callers must do that.
     */
    public static MenuFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        MenuFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            // The cast assumes that anything stored under this tag is a MenuFragment; any other
            // type would throw ClassCastException.
            instance = (MenuFragment) fragment;
        }
        return instance;
    }

    private static MenuFragment newInstance(Intent intent) {
        MenuFragment instance = new MenuFragment();
        // The intent's extras become the fragment arguments. When the intent has no extras, an
        // empty Bundle is used, so this instance is never given null arguments.
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pebble_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's view exists by now, because onCreateView runs first.
        // initializeUiComponents uses getView() without a null check, so it must stay after the
        // super call in this callback.
        initializeUiComponents();
        setMenuOpenedListener();
        updateSignInMenu();
        updateAccessibilityMenu();
    }

    /**
     * Paired with unregisterMenuClosedListener in onPause, so the closed listener fires only while
     * the fragment is resumed. Hosts that are not a BaseActivity are skipped silently.
     */
    private void registerMenuClosedListener() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).registerOnMenuClosedListener(mOnClosedListener);
        }
    }

    private void unregisterMenuClosedListener() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).unregisterOnMenuClosedListener(mOnClosedListener);
        }
    }

    /**
     * Unlike the closed listener, this is installed once from onActivityCreated and is not removed
     * in onPause.
     */
    private void setMenuOpenedListener() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).setOnMenuOpenedListener(new SlidingMenu.OnOpenListener() {

                @Override
                public void onOpen() {
                    updateSignInMenu();
                    updateAccessibilityMenu();
                }
            });
        }
    }

    /**
     * Ids without a case do nothing here. The drawer still closes, because mViewClickListener
     * posts the hide after every click.
     */
    private void handleMenuClick(View view) {
        switch (view.getId()) {
            // The header becomes clickable only once onPebbleConnected or onPebbleDisconnected
            // attaches the listener. In both states it opens the connection manager, and the same
            // disconnected-item event is logged.
            case R.id.connected_status_container:
                PebbleAnalyticsLoggers.logDisconnectedDrawerItemTappedEvent();
                UiUtils.launchConnectionManagerScreen(getActivity());
                break;
            case R.id.accessibility_bar_container:
                PebbleAnalyticsLoggers.logButtonTappedEvent("notifications_not_set_up", "Drawer");
                // Only the positive button has an action: it opens the system accessibility
                // settings through the settings action string. Cancel just dismisses the dialog.
                UiUtils.showOkCancelDialog(getActivity(),
                        R.string.pref_setup_accessibility_title,
                        R.string.pref_setup_accessibility_message,
                        R.string.pref_setup_accessibility_go_button,
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                            }
                        });
                break;
            case R.id.menu_my_pebble:
                UiUtils.switchFragment(getActivity(), new DummyMyPebbleFragment(), false);
                break;
            case R.id.menu_watch_faces:
                UiUtils.launchStoreType(getActivity(), Constants.StoreType.WATCH_FACES);
                break;
            case R.id.menu_apps:
                UiUtils.launchStoreType(getActivity(), Constants.StoreType.WATCH_APPS);
                break;
            // The same row signs out when logged in and launches sign-in otherwise.
            // updateSignInMenu hides the row while logged in, so the logout branch runs only if
            // the login state changed after the last refresh.
            case R.id.menu_signin:
                if (Utils.isLoggedIn()) {
                    Utils.logout(getActivity(), true);
                } else {
                    UiUtils.launchSignIn(getActivity());
                }
                break;
            case R.id.menu_checkupdate:
                checkFirmwareUpdate(true);
                break;
            case R.id.menu_notifications:
                UiUtils.launchPhoneNotifications(getActivity());
                break;
            case R.id.menu_dev_options:
                PebbleAnalyticsLoggers.logDeveloperDrawerItemTappedEvent();
                UiUtils.launchDeveloperOptions(getActivity());
                break;
            case R.id.menu_settings:
                PebbleAnalyticsLoggers.logSettingsDrawerItemTappedEvent();
                UiUtils.launchSettings(getActivity());
                break;
            case R.id.menu_support:
                PebbleAnalyticsLoggers.logSupportDrawerItemTappedEvent();
                PebbleAnalyticsLoggers.logScreenOpenedEvent("Support");
                UiUtils.launchSupportScreen(getActivity());
                break;
        }
    }

    /**
     * Each menu row gets the shared click listener and its label gets the light font, while the
     * three connection-header texts get the regular font. A missing row id would throw on
     * setOnClickListener, whereas setFont tolerates a null view.
     */
    private void initializeUiComponents() {
        View root = getView();
        root.findViewById(R.id.accessibility_bar_container).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_accessibility_bar), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_my_pebble).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_my_pebble), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_watch_faces).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_watch_faces), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_apps).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_apps), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_settings).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_settings), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_notifications).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_notifications), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_signin).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_signin), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_checkupdate).setOnClickListener(mViewClickListener);
        // Unlike the other rows, the clickable update-check view itself is cast to TextView, so
        // that view must be a TextView or the cast throws.
        setFont((TextView)root.findViewById(R.id.menu_checkupdate), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_support).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_support), UiUtils.getFontLight(getActivity()));
        root.findViewById(R.id.menu_dev_options).setOnClickListener(mViewClickListener);
        setFont((TextView)root.findViewById(R.id.txt_menu_dev_options), UiUtils.getFontLight(getActivity()));
        // Pebble status connected layout
        setFont((TextView)root.findViewById(R.id.pebble_connection_status), UiUtils.getFontRegular(getActivity()));
        setFont((TextView)root.findViewById(R.id.pebble_name), UiUtils.getFontRegular(getActivity()));
        setFont((TextView)root.findViewById(R.id.pebble_tap_to_manage), UiUtils.getFontRegular(getActivity()));
    }

    /**
     * If the font could not be loaded or the view is absent, nothing changes and the layout's
     * default typeface stays.
     */
    private void setFont(TextView txtView, Typeface fontType) {
        if (fontType == null || txtView == null) {
            return;
        }
        txtView.setTypeface(fontType);
    }

    /**
     * Refreshes the rows after the drawer shuts, so sign-in or accessibility changes made while it
     * was closed show the next time it opens.
     */
    private final SlidingMenu.OnClosedListener mOnClosedListener = new SlidingMenu.OnClosedListener() {

        @Override
        public void onClosed() {
            updateSignInMenu();
            updateAccessibilityMenu();
        }
    };

    /**
     * Runs only while attached. The developer-options row follows the
     * "pref_key_developer_connection_enable" preference, which defaults to false, so the row stays
     * hidden until that key is set true.
     */
    private void updateSignInMenu() {
        if (isAdded()) {
            View layoutView = getView().findViewById(R.id.menu_signin_wrapper);
            TextView menuText = (TextView) layoutView.findViewById(R.id.txt_signin);
            // When logged in, the whole sign-in row is hidden. Otherwise it is shown and its text
            // is reset to the sign-in label.
            if (Utils.isLoggedIn()) {
                layoutView.setVisibility(View.GONE);
            } else {
                layoutView.setVisibility(View.VISIBLE);
                menuText.setText(R.string.text_menu_item_signin);
            }

            // Check if developer connection is enabled before setting visibility of setting link
            boolean developerConnectionEnabled = new PebblePreferences(getActivity()).getBooleanData(
                    "pref_key_developer_connection_enable", false);
            if (developerConnectionEnabled) {
                getView().findViewById(R.id.dev_options_wrapper).setVisibility(View.VISIBLE);
            }
            else {
                getView().findViewById(R.id.dev_options_wrapper).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns early when there is no view, for example before onCreateView or after the view is
     * destroyed, because the listeners may call this at any time.
     */
    private void updateAccessibilityMenu() {
        if (getView() == null) {
            return;
        }
        // The banner shows while the accessibility service is not enabled. The banner-posted event
        // is logged on every refresh that shows it: activity creation, each open and each close.
        if (!AccessibilityUtils.isPebbleAccessibilityEnabled(PebbleApplication.getAppContext())) {
            getView().findViewById(R.id.accessibility_bar_container).setVisibility(View.VISIBLE);
            PebbleAnalyticsLoggers.logAccessabilityDrawerBannerPostedEvent();
        } else {
            getView().findViewById(R.id.accessibility_bar_container).setVisibility(View.GONE);
        }
    }

    /**
     * The click action runs first, and the drawer hide is posted 150 ms later on the clicked view.
     * The launched screen or dialog therefore starts before the drawer begins sliding shut.
     */
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            handleMenuClick(v);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSlidingMenu();
                }
            }, 150);
        }
    };

    private void onPebbleConnected(String deviceName, String btAddr) {
        View container = getView().findViewById(R.id.connected_status_container);

        // An empty or null name leaves the previous text in place. If the last state was
        // disconnected, the orange "disconnected" label would stay next to a green "connected"
        // status.
        if (!TextUtils.isEmpty(deviceName)) {
            TextView txtName = (TextView)container.findViewById(R.id.pebble_name);
            // Locale.US keeps the upper-casing independent of the device locale; under a Turkish
            // locale, for instance, "i" would otherwise become a dotted capital.
            txtName.setText(deviceName.toUpperCase(Locale.US));
            txtName.setTextColor(Color.WHITE);
        }

        TextView txtState = (TextView)container.findViewById(R.id.pebble_connection_status);
        txtState.setText(R.string.text_connected);
        txtState.setTextColor(getResources().getColor(R.color.menu_item_phone_status_color_green));

        TextView txtTapToManage = (TextView)container.findViewById(R.id.pebble_tap_to_manage);
        txtTapToManage.setVisibility(View.VISIBLE);

        ImageView imgWatch = (ImageView)container.findViewById(R.id.pebble_connection_img);
        imgWatch.setVisibility(View.VISIBLE);
        // The colour is looked up by Bluetooth address, and colour.name() is dereferenced right
        // away, so the lookup must not return null here.
        PebbleColour colour = PebblePreferences.pebblePreferences().getPebbleColour(btAddr);
        DebugUtils.dlog("PblAndroid", "menufrag colour address = " + btAddr + " colour = " + colour.name());
        imgWatch.setImageResource(PebbleColour.getDrawerImageResource(colour));

        container.setOnClickListener(mViewClickListener);
        // This is logged on every call, including each resume while a watch is connected, not only
        // on first discovery.
        PebbleAnalyticsLoggers.logRemoteDeviceDiscoveredEvent(btAddr);
    }

    /**
     * In this state the name field shows the disconnected label in orange and the status field
     * shows the tap-to-connect prompt. Compared with the connected state, the two fields swap
     * roles.
     */
    private void onPebbleDisconnected() {
        View container = getView().findViewById(R.id.connected_status_container);
        TextView txtName = (TextView)container.findViewById(R.id.pebble_name);
        txtName.setText(R.string.text_disconnected);
        txtName.setTextColor(getResources().getColor(R.color.default_orange_color));

        TextView txtState = (TextView)container.findViewById(R.id.pebble_connection_status);
        txtState.setText(R.string.text_tap_here_to_connect);
        txtState.setTextColor(Color.WHITE);

        TextView txtTapToManage = (TextView)container.findViewById(R.id.pebble_tap_to_manage);
        txtTapToManage.setVisibility(View.GONE);

        ImageView imgWatch = (ImageView)container.findViewById(R.id.pebble_connection_img);
        // INVISIBLE rather than GONE keeps the image's space, so the header layout does not shift
        // between the two states.
        imgWatch.setVisibility(View.INVISIBLE);

        container.setOnClickListener(mViewClickListener);
        PebbleAnalyticsLoggers.logRemoteDeviceDisconnectedEvent();
    }

    /**
     * Asks a BaseActivity host to show its content, which closes the drawer. For any other host it
     * does nothing.
     */
    private void hideSlidingMenu() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).showContent(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerMenuClosedListener();

        // The header is rebuilt from the live connection state on every resume.
        // getConnectedDevice() is called twice after the isConnected check, so it must stay
        // non-null across these calls.
        if (PebbleConnection.isConnected()) {
            String deviceName = PebbleConnection.getConnectedDevice().getName();
            String btAddr = PebbleConnection.getConnectedDevice().getAddress();
            onPebbleConnected(deviceName, btAddr);
        } else {
            onPebbleDisconnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the closed listener here matches the registration in onResume, so a paused
        // fragment does not refresh its hidden views.
        unregisterMenuClosedListener();
    }

    @Override
    protected void onConnected(String deviceName, String btAddr) {
        onPebbleConnected(deviceName, btAddr);
    }

    @Override
    protected void onDisconnected(String deviceName, String btAddr) {
        onPebbleDisconnected();
    }

    @Override
    protected void onConnecting(String deviceName, String btAddr) {}

    @Override
    protected void onUnpaired(String deviceName, String btAddr) {}
}
