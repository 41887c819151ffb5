/*
 * Hosts the main screen: it configures a custom action bar, picks the content fragment from the
 * FRAGMENT_USAGE extra of the launching intent, and forwards lifecycle events to Bluetooth
 * discovery and migration helpers. Intents asking for the support email view or an app-store
 * application page are not acted on at once. Their actions are queued in onResumeDelayedRunList
 * and drained in onResume, so they run only once the activity is in the foreground. Each onStart
 * asks the connected device for its versions and, when they call for it, opens setup with the
 * FW_UPDATE command.
 */
package com.elmetor.android.redesign.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.redesign.ui.mypebble.MyPebbleFragment;
import com.elmetor.android.ui.ManageWatchappsFragment;
import com.elmetor.android.ui.NotificationDemoFragment;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.SetupUtils;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.elmetor.android.util.remotecmdr.Activation;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    /**
     * Set once Utils.checkBluetoothAvailable returns true; until then the check repeats on every
     * resume.
     */
    private boolean mNaggedBTEnable = false;

    /**
     * Usage values travel as int ordinals in intent extras, so reordering or inserting constants
     * changes which screen an existing extra selects; for example, STORE is 3 and UNSUPPORTED is
     * 8. SETTINGS and UNSUPPORTED have no case in initializeFragment and fall through to the
     * default screen.
     */
    public static enum UsageTypes {
        MY_PEBBLE,
        WATCH_APPS,
        PHONE_NOTIFICATIONS,
        STORE,
        SIGNIN,
        SUPPORT,
        DEVELOPER,
        SETTINGS,
        UNSUPPORTED, CONNECTION_MANAGER;
    }

    /**
     * Shared by the queueing method, the poll method and onResume, so every access locks on the
     * list itself.
     */
    private final List<Runnable> onResumeDelayedRunList = new ArrayList<Runnable>();

    /**
     * Pops from the front and skips null entries, so actions come out in the order they were
     * queued; returns null when the list is empty or if removal throws.
     */
    private Runnable nextOnResumeDelayedRunnable() {
        synchronized(onResumeDelayedRunList) {
            try {
            if (onResumeDelayedRunList.size() < 1) {
                return null;
            } else {
                Runnable runnable = onResumeDelayedRunList.remove(0);
                while (runnable == null && onResumeDelayedRunList.size() > 0) {
                    runnable = onResumeDelayedRunList.remove(0);
                }
                return runnable;
            }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Null actions are dropped here instead of being queued.
     */
    private void queueDelayedRunOnResume(Runnable runnableToRunOnResume) {
        if (runnableToRunOnResume != null) {
            synchronized(onResumeDelayedRunList) {
                onResumeDelayedRunList.add(runnableToRunOnResume);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the window gets any content, so this call
        // precedes super.onCreate; the overlay mode lets content lay out beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        JsKit.jsKitAccess().newPebbleMainActivityInstanceCreated(this);

        // Auto-connects only when no connection is open and the user preference has not turned
        // auto-connect off.
        if (!PebbleConnection.isConnected() && !PebblePreferences.pebblePreferences().getDontAutoConnect()) {
            DeviceUtils.connectToDevice(this);
        }

        configureActionbar();

        // The support request is checked first, and the store check runs only when the intent is
        // not a support request, so one intent queues at most one action.
        if (handledNewIntentBasedLaunchOfSupportScreen(getIntent())) {
            // nop
        } else if (handledNewIntentBasedLaunchOfAppStoreLink(getIntent())) {
            // nop
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // A new intent reaching the running activity goes to the base class only when neither
        // handler claims it.
        if (handledNewIntentBasedLaunchOfSupportScreen(newIntent)) {
            // nop
        } else if (handledNewIntentBasedLaunchOfAppStoreLink(newIntent)) {
            // nop
        } else {
            super.onNewIntent(newIntent);
        }
    }

    /**
     * Returns true only after the support action is queued. The logs flag is read now and captured
     * by the runnable, which opens the support email view at the next resume; a missing flag or
     * any exception yields false.
     */
    protected boolean handledNewIntentBasedLaunchOfSupportScreen(Intent newIntent) {
        boolean handled = false;

        if (newIntent != null) {
            try {
                boolean isSupportFlaggedIntent = newIntent.getBooleanExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST", false);
                if (isSupportFlaggedIntent) {
                    final boolean includeLogs = newIntent.getBooleanExtra("INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS", false);

                    queueDelayedRunOnResume(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.launchSupportScreenInEmailSupportView(HomeActivity.this, includeLogs);
                        }
                    });

                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handled;
    }

    protected boolean handledNewIntentBasedLaunchOfAppStoreLink(Intent newIntent) {
        // Queues opening the app store for intents that point at a store application.
        boolean handled = false;

        if (newIntent != null) {
            try {
                // Both extras default to UNSUPPORTED ordinals, so an intent that lacks either one
                // fails the check below and is left unhandled.
                final int storeUsageVal = newIntent.getIntExtra("store_type", Constants.StoreType.UNSUPPORTED.ordinal());
                final int fragmentUsageVal = newIntent.getIntExtra(Constants.FRAGMENT_USAGE, UsageTypes.UNSUPPORTED.ordinal());
                final String idVal = newIntent.getStringExtra("extra_id");

                if (fragmentUsageVal == UsageTypes.STORE.ordinal() && storeUsageVal == Constants.StoreType.APPLICATION.ordinal()) {
                    queueDelayedRunOnResume(new Runnable() {
                        @Override
                        public void run() {
                            // storeUsageVal is looked up in StoreType.values() only when the
                            // runnable runs at resume; a null extra_id is passed on as an empty
                            // string.
                            UiUtils.launchStoreType(HomeActivity.this, Constants.StoreType.values()[storeUsageVal], idVal == null ? "" : idVal);
                        }
                    });

                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handled;
    }

    private ImageView mNavigationIcon;
    private ImageView mSectionIcon;
    private TextView mTitleView;

    /**
     * Replaces the standard title, home and logo with a custom layout. The title, navigation and
     * section icon views are kept in fields for the setters below, and a click anywhere on the
     * layout goes to mActionbarClickListener.
     */
    private void configureActionbar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(UiUtils.getDefaultActionbarBackground(this));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View actionbarLayout = View.inflate(this, R.layout.actionbar_layout, null);
        actionbarLayout.setOnClickListener(mActionbarClickListener);

        mTitleView = (TextView) actionbarLayout.findViewById(R.id.text_actionbar_title);
        mTitleView.setTypeface(UiUtils.getFontRegular(this));

        mNavigationIcon = (ImageView) actionbarLayout.findViewById(R.id.img_navigation_icon);
        mSectionIcon = (ImageView) actionbarLayout.findViewById(R.id.img_section_icon);

        actionBar.setCustomView(actionbarLayout);
    }

    /**
     * The setters null-check because the views exist only after configureActionbar has run in
     * onCreate; calls made earlier are silently ignored.
     */
    public void setPageTitle(String titleText) {
        if (mTitleView != null) {
            mTitleView.setText(titleText);
        }
    }

    public void setPageTitle(int resId) {
        setPageTitle(getString(resId));
    }

    public void setSectionIcon(int resId) {
        if (mSectionIcon != null) {
            mSectionIcon.setImageResource(resId);
        }
    }

    public void setNavigationIcon(int resId) {
        if (mNavigationIcon != null) {
            mNavigationIcon.setImageResource(resId);
        }
    }

    @Override
    protected BaseFragment2 initializeFragment(int containerId) {
        // The fragment is chosen from the intent that launched the activity, not from one
        // delivered later through onNewIntent.
        final Intent intent = getIntent();

        // A missing extra selects UNSUPPORTED (ordinal 8), which reaches the default branch and
        // shows MyPebbleFragment; a value outside 0 to 9 throws ArrayIndexOutOfBoundsException
        // here.
        final UsageTypes usageType = UsageTypes.values()[intent.getIntExtra(Constants.FRAGMENT_USAGE, UsageTypes.UNSUPPORTED.ordinal())];

        BaseFragment2 instance = null;

        switch (usageType) {
            case WATCH_APPS:
                // Most screens get a fresh Intent, so the extras of the launching intent do not
                // reach them; only STORE and the default branch pass the original intent on.
                instance = ManageWatchappsFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                break;

            case PHONE_NOTIFICATIONS:
                instance = NotificationDemoFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                break;

            case STORE:
                // Store and sign-in need a data connection; without one a NoConnectivityFragment
                // is shown and the screen open is logged as "NoNetworkConnection".
                if (HttpUtils.hasDataConnection(this)) {
                    instance = AppStoreFragment.getInstance(getSupportFragmentManager(), containerId, intent);
                } else {
                    PebbleAnalyticsLoggers.logScreenOpenedEvent("NoNetworkConnection");
                    instance = NoConnectivityFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                }
                break;

            case SIGNIN:
                if (HttpUtils.hasDataConnection(this)) {
                    instance = LogInFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                } else {
                    PebbleAnalyticsLoggers.logScreenOpenedEvent("NoNetworkConnection");
                    instance = NoConnectivityFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                }
                break;

            case SUPPORT:
                instance = SupportFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                break;

            case CONNECTION_MANAGER:
                // Unlike the other factories, this one takes no container id.
                instance = ConnectionManagerFragment.getInstance(getSupportFragmentManager(), new Intent());
                break;

            case DEVELOPER:
                instance = DeveloperFragment.getInstance(getSupportFragmentManager(), containerId, new Intent());
                break;

            case MY_PEBBLE:
            default:
                instance = MyPebbleFragment.getInstance(getSupportFragmentManager(), containerId, intent);
                break;
        }

        return instance;
    }

    @Override
    protected String getPageName() {
        return "HomeActivity";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the firmware check repeats each time the activity becomes
        // visible.
        checkFirmwareUpdate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // detachOwnActivity is called from pause, stop and destroy alike, so it runs in whichever
        // of these callbacks is reached first.
        MigrationActivityProxy.detachOwnActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MigrationActivityProxy.detachOwnActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "Resuming HomeActivity");

        if (!mNaggedBTEnable) {
            mNaggedBTEnable = Utils.checkBluetoothAvailable(this);
        }

        BTDiscoveryControl.systemInstance().eventOnResume();

        // Drains the whole queue in one pass, including anything queued while it runs. Called on
        // the UI thread, as onResume is, runOnUiThread executes each action immediately, so queued
        // actions finish in queue order before this method returns.
        Runnable delayedRunOnResume = nextOnResumeDelayedRunnable();

        while (delayedRunOnResume != null) {
            runOnUiThread(delayedRunOnResume);
            delayedRunOnResume = nextOnResumeDelayedRunnable();
        }
    }

    /**
     * Returns quietly when there is no service, no active connection or no version response; a
     * null result from isThisVersionIndicatingPRF counts as no update needed.
     */
    private void checkFirmwareUpdate() {
        final PebbleService service = PebbleService.getInstance();
        if (service == null || !service.hasActiveConnection()) {
            return;
        }

        final VersionsResponse fwVer = SetupActivity.refreshQueryFirmwareVersionFromCurrentlyConnectedPebble(true);
        if (fwVer == null) {
            return;
        }
        
        Boolean isPrf = BundleTransferTask.isThisVersionIndicatingPRF(fwVer);
        final boolean updateFw = isPrf == null ? false : isPrf.booleanValue();

        if (updateFw) {
            SetupUtils.launchSetupWithCommand(this, SetupCommand.FW_UPDATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery control gets the destroy event only after the base class has run its own
        // onDestroy.
        BTDiscoveryControl.systemInstance().eventOnDestroy();
        MigrationActivityProxy.detachOwnActivity(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch reaching the activity is first passed to Activation along with this
        // activity; the default handling still decides the return value.
        Activation.onTouchEventGlobal(event, this);
        return super.onTouchEvent(event);
    }
}
