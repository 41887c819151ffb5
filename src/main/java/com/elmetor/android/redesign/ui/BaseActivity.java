/*
 * Abstract base screen that hosts one content fragment in content_frame, a sliding side menu, a
 * tappable connection-status footer, an action-bar overlay layout and two web views. onCreate
 * binds the views, asks the subclass for the first fragment through initializeFragment, then
 * builds the sliding menu. switchFragment swaps fragments and records mCurrentFragment, which back
 * presses, action-bar clicks and the footer logic all consult. Connection state enters through
 * updateConnectionFooter, called on every resume, which routes to onPebbleConnected or
 * onPebbleDisconnected to toggle the footer and notify a pending connection dialog. The web views
 * are hidden whenever a fragment switch commits and are torn down in onDestroy.
 */
package com.elmetor.android.redesign.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.redesign.ui.slidingmenu.MenuFragment;
import com.elmetor.android.redesign.ui.slidingmenu.SlidingMenu;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.util.ConnectionDialogFragment;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.LoadedAppsCache;
import com.elmetor.android.util.UiUtils;

/**
 * Subclasses supply the first fragment through initializeFragment; goBack gives FragmentContainer
 * users plain back behaviour.
 */
public abstract class BaseActivity extends BaseAnalyticsActivity implements FragmentContainer {

    // Reserved request codes; results for these are ignored.
    public static final int REQUEST_CODE_MIGRATE_PROXY_RESERVED_1 = 1001;
    public static final int REQUEST_CODE_MIGRATE_PROXY_RESERVED_2 = 1002;

    /**
     * Set only by showConnectingDialogFragment and cleared once onPebbleConnected has notified it,
     * so a given dialog is notified at most once.
     */
    private ConnectionDialogFragment mConnectionFragment;
    /**
     * Last fragment passed to switchFragment. After the activity is recreated, initializeContent
     * skips the switch, so this stays null until the next switchFragment call.
     */
    private BaseFragment2 mCurrentFragment;

    private TextView mConnStatusFooter;
    private LinearLayout mOverlayLayout;

    private WebView mAppsWebView;
    private WebView mWatchfacesWebView;

    /**
     * Reattached in onPebbleDisconnected, because onPebbleConnected removes it from the footer.
     */
    private View.OnClickListener mConnStatusClickListener =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PebbleAnalyticsLoggers.logDisconnectedFooterTappedEvent();
            UiUtils.launchConnectionManagerScreen(BaseActivity.this);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two reserved codes are consumed here and never reach the superclass; every other
        // code is delegated.
        switch (requestCode) {
        case REQUEST_CODE_MIGRATE_PROXY_RESERVED_1:
            break;
        case REQUEST_CODE_MIGRATE_PROXY_RESERVED_2:
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        mConnStatusFooter = (TextView) findViewById(R.id.pebble_conn_status);
        mConnStatusFooter.setOnClickListener(mConnStatusClickListener);
        mConnStatusFooter.setTypeface(UiUtils.getFontRegular(this));
        mOverlayLayout = (LinearLayout)findViewById(R.id.actionbar_overlay_view);

        mAppsWebView = (WebView)findViewById(R.id.apps_webview);
        mWatchfacesWebView = (WebView)findViewById(R.id.watchfaces_webview);

        // Content is set up before the sliding menu; each step commits its own fragment
        // transaction.
        initializeContent(savedInstanceState);
        initializeSlidingMenu();
    }

    public WebView getAppsWebView() {
        return mAppsWebView;
    }

    public WebView getWatchfacesWebView() {
        return mWatchfacesWebView;
    }

    /**
     * The view is removed from its parent first, then history and cache (including disk files, via
     * true) are cleared. A blank page replaces the content before loading stops and the view is
     * destroyed.
     */
    private void destroyWebView(WebView webview) {
        if (webview != null) {
            ViewGroup parent = (ViewGroup)webview.getParent();
            parent.removeView(webview);

            webview.clearHistory();
            webview.clearCache(true);
            webview.loadUrl("about:blank");
            webview.stopLoading();
            webview.removeAllViews();
            webview.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        destroyWebView(mAppsWebView);
        destroyWebView(mWatchfacesWebView);
        // The app bank list cache is cleared together with the web views, so a new activity starts
        // without stale entries.
        LoadedAppsCache.clearAppBankList();
        super.onDestroy();
    }

    public void updateConnectionFooter() {
        DebugUtils.dlog("PblAndroid", "Updating connection footer");
        if (PebbleConnection.isConnected()) {
            DebugUtils.dlog("PblAndroid", ".. connected");
            // While connected, work is done only if the footer is still showing or a connection
            // dialog is waiting to be notified.
            if (mConnStatusFooter != null && (mConnStatusFooter.getVisibility() == View.VISIBLE
                    || mConnectionFragment != null)) {
                onPebbleConnected();
            }
        } else {
            DebugUtils.dlog("PblAndroid", ".. disconnected");
            // The footer is null only before onCreate has bound it, so calls that early are logged
            // and ignored.
            if (mConnStatusFooter == null) {
                DebugUtils.dlog("PblAndroid", "Failed to display the connection status footer");
            } else {
                onPebbleDisconnected();
            }
        }
    }

    /**
     * Hiding the footer also drops its click listener, so a hidden footer takes no taps. The
     * pending dialog is notified once and then forgotten.
     */
    public void onPebbleConnected() {
        DebugUtils.dlog("PblAndroid", "footer onPebbleConnected()");
        mConnStatusFooter.setVisibility(View.GONE);
        mConnStatusFooter.setOnClickListener(null);
        if (mConnectionFragment != null) {
            mConnectionFragment.onPebbleConnected();
            mConnectionFragment = null;
        }
    }

    public void hideConnectionFooter() {
        mConnStatusFooter.setVisibility(View.GONE);
    }

    public void onPebbleDisconnected() {
        // The check is an exact class match, so a subclass of ConnectionManagerFragment still
        // shows the footer. On the connection manager itself the footer is hidden, since tapping
        // it would open the same screen.
        if (mCurrentFragment != null &&
                mCurrentFragment.getClass() == ConnectionManagerFragment.class) {
            hideConnectionFooter();
        } else {
            DebugUtils.dlog("PblAndroid", "footer onPebbleDisconnected()");
            mConnStatusFooter.setVisibility(View.VISIBLE);
            mConnStatusFooter.setOnClickListener(mConnStatusClickListener);
        }
    }

    public void addOverlayView(View view) {
        if (view != null) {
            mOverlayLayout.addView(view);
        }
    }

    public void changeOverlayViewVisibility(boolean show) {
        // With no overlay children the action bar is left alone. Otherwise show=true hides the
        // action bar and show=false brings it back.
        if (mOverlayLayout.getChildCount() > 0) {
            if (show) {
                getActionBar().hide();
            } else {
                getActionBar().show();
            }
        }
    }

    public void showConnectingDialogFragment() {
        // Each call replaces the stored reference, so an earlier dialog still on screen is no
        // longer notified on connect.
        mConnectionFragment = ConnectionDialogFragment.newInstance(new Bundle());
        mConnectionFragment.show(getSupportFragmentManager(), "connection_dialog_fragment");
    }

    private int getRootContainerId() {
        return R.id.content_frame;
    }

    private void initializeContent(Bundle savedInstanceState) {
        // The initial fragment is created only on a fresh start; on recreation the fragment
        // manager restores the previous fragments itself.
        if (savedInstanceState == null) {
            BaseFragment2 fragment = initializeFragment(getRootContainerId());

            if (fragment != null) {
                switchFragment(fragment, false);
            }
        }
    }

    /**
     * Returns the fragment to show first in the given container; returning null leaves the content
     * area empty.
     */
    protected abstract BaseFragment2 initializeFragment(int containerId);

    public boolean isSlidingMenuEnabled() {
        // The menu is available only with an action bar, outside SetupActivity itself, and while
        // SetupActivity reports it is not in its resumed lifecycle.
        return getActionBar() != null
                && !SetupActivity.WithinResumedLifecycle()
                && !(this instanceof SetupActivity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Only intents carrying the LOAD_URI extra are forwarded, together with all their
            // extras, to launchMyPebble.
            if (extras != null && extras.containsKey("com.elmetor.action.LOAD_URI")) {
                UiUtils.launchMyPebble(this, intent.getExtras());
            }
        }
    }

    public void switchFragment(BaseFragment2 fragment, boolean addToBackStack) {
        if (fragment != null) {
            // don't replace existing fragments
            // with fragment of the same type and
            // same parameters
            if (mCurrentFragment != null
                    && mCurrentFragment.getClass() == AppStoreFragment.class
                    && fragment.getClass() == AppStoreFragment.class) {
                AppStoreFragment f = (AppStoreFragment)fragment;
                AppStoreFragment current = (AppStoreFragment)mCurrentFragment;
                // Only mUsage is compared. Switching from an AppStoreFragment to another with the
                // same mUsage returns here: no transaction runs, mCurrentFragment is kept, and the
                // web views stay as they are.
                if (f.mUsage == current.mUsage) {
                    return;
                }
            }
            // The current fragment is recorded before commit; commit only schedules the
            // transaction, so the new fragment may not be attached yet.
            mCurrentFragment = fragment;
            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();
            String tag = fragment.getFragmentTag();
            // A tag is given only when non-empty, so fragments without one are added untagged.
            if (!TextUtils.isEmpty(tag)) {
                transaction.replace(R.id.content_frame, fragment, tag);
            } else {
                transaction.replace(R.id.content_frame, fragment);
            }
            if (addToBackStack) {
                // The back stack entry has no name. onBackPressed pops it only through the
                // superclass path, that is, from a home fragment or via goBack.
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // The web views are hidden after every committed switch; nothing here shows them
            // again.
            hideWebView(mAppsWebView);
            hideWebView(mWatchfacesWebView);
        }
    }

    private void hideWebView(WebView webView) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    public void switchFragment(BaseFragment2 fragment) {
        switchFragment(fragment, false);
    }

    public void showContent(boolean animate) {
        // This is a no-op when the menu is disabled, unlike the listener methods below, which call
        // getSlidingMenu without this check.
        if (isSlidingMenuEnabled()) {
            getSlidingMenu().showContent(animate);
        }
    }

    public void registerOnMenuClosedListener(SlidingMenu.OnClosedListener listener) {
        getSlidingMenu().registerOnClosedListener(listener);
    }

    public void unregisterOnMenuClosedListener(SlidingMenu.OnClosedListener listener) {
        getSlidingMenu().unregisterOnClosedListener(listener);
    }

    public void setOnMenuOpenedListener(SlidingMenu.OnOpenListener listener) {
        getSlidingMenu().setOnOpenListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A menu left open is closed without animation when the screen returns, and then the
        // footer is brought up to date.
        if (isMenuShowing()) {
            showContent(false);
        }
        updateConnectionFooter();
    }

    public boolean isMenuShowing() {
        return isSlidingMenuEnabled() && getSlidingMenu().isMenuShowing();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home icon toggles the sliding menu instead of navigating up.
            case android.R.id.home:
                toggle();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean handled;
        switch (keycode) {
            // The hardware menu key toggles the sliding menu, and the event is consumed.
            case KeyEvent.KEYCODE_MENU:
                toggle();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keycode, e);
        }
        return handled;
    }

    private void initializeSlidingMenu() {
        // The behind view is set even when the menu is disabled, so the layout is always present.
        setBehindContentView(R.layout.menu_frame);

        if (isSlidingMenuEnabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "initializeSlidingMenu() TRUE (class = " + this.getClass().getSimpleName() + ")");
            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();
            // The menu fragment is given the root container id and an empty Intent, and is placed
            // in menu_frame under its own tag.
            MenuFragment frag = MenuFragment.getInstance(mgr, getRootContainerId(), new Intent());
            transaction.replace(R.id.menu_frame, frag, frag.getFragmentTag());
            transaction.commit();

            SlidingMenu menu = getSlidingMenu();
            if (menu != null) {
                menu.setContentShadowWidthRes(R.dimen.shadow_width);
                menu.setContentShadowDrawable(R.drawable.shadow);
                menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
                menu.setFadeDegree(0.35f);
                menu.setContentFadeDegree(0.35f);
                menu.setTouchModeAbove(0);
                // Home-as-up is enabled only when a sliding menu exists, which pairs with the home
                // handling in onOptionsItemSelected.
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            setSlidingActionBarEnabled(true);
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "initializeSlidingMenu() FALSE (class = " + this.getClass().getSimpleName() + ")");
            setSlidingActionBarEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handledBackPress = false;
        // The current fragment gets the first chance to consume back.
        if (mCurrentFragment != null) {
            handledBackPress = mCurrentFragment.handleBackPress();
        }
        if (!handledBackPress) {
            // outside the home fragment, back returns to the hub
            if (mCurrentFragment != null && mCurrentFragment.isHomeFragment()) {
                super.onBackPressed();
            } else {
                UiUtils.launchMyPebble(this);
            }
        }
    }

    @Override
    public void goBack() {
        // This skips both the fragment's back handling and the hub redirect, and performs the
        // default back action directly.
        super.onBackPressed();
    }

    protected View.OnClickListener mActionbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean handledActionbarClick = false;
            // The current fragment may claim the action-bar click; otherwise the sliding menu
            // toggles.
            if (mCurrentFragment != null) {
                handledActionbarClick = mCurrentFragment.handleActionbarClick();
         }
         if (!handledActionbarClick) {
             toggle();
         }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The application is told about the start after the superclass has handled it.
        PebbleApplication.onActivityOnStart();
    }

    @Override
    protected void onStop() {
        // The application is told about the stop before the superclass handles it, mirroring the
        // order in onStart.
        PebbleApplication.onActivityOnStop();
        super.onStop();
    }
}
