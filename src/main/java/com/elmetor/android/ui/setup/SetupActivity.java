/*
 * Runs a setup flow as a stack of scene types: the stack comes from the launch intent's command or
 * from the persisted stack, the scene on top is shown as a page of a fixed pager of fragments, and
 * handleSceneFinishedWithResult pops or pushes scenes as each fragment reports a result. Scene
 * switches are posted to the activity's handler and applied only while the activity is in the
 * foreground. Bluetooth connection work runs on a HandlerThread created in onCreate and quit in
 * onDestroy, and its runnables post their outcomes back to the handler's thread. Receivers, the
 * event bus and the Bluetooth listeners are registered in onResume and removed in onPause. Static
 * state shared across instances holds a bounded scene trace, the last firmware version read from
 * the watch, and pending, submitted and completed app install and uninstall queues guarded by one
 * lock.
 */
package com.elmetor.android.ui.setup;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants.BluetoothDiscoveryType;
import com.elmetor.android.Constants.PebbleConnectionState;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.comm.PebbleBluetoothAdapter;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.events.BluetoothDiscoveryFinishedEvent;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.migration.FirmwareUpdateNagger;
import com.elmetor.android.migration.FirmwareUpdateSequential;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.model.CheckFirmwareUpdateResult;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.redesign.ui.widgets.NonSwipeableViewPager;
import com.elmetor.android.testability.Emulator;
import com.elmetor.android.ui.AbstractPebbleActivity;
import com.elmetor.android.ui.setup.model.PersistentSetupStack;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.ui.setup.model.SetupStack;
import com.elmetor.android.ui.setup.model.StackPersister;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableMap;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the discovery and pairing listener interfaces so BluetoothSystemReceiver can call
 * back directly; the activity attaches itself in onResume and detaches in onPause, so these
 * callbacks only arrive while it is resumed.
 */
public class SetupActivity extends AbstractPebbleActivity implements IBluetoothDiscoveryListener,
        IBluetoothPairingStateListener {

    public static final String PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER = "PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER";
    /**
     * Key under which mSavedMigrationProcessState is written to and read from the saved-instance
     * Bundle by the three migration hooks near the end of the class.
     */
    private static final String SAVED_MIGRATION_AND_UPGRADE_PROCESS_STATE_KEY = "migration_upg_bundle";
      
    /**
     * Stamped into every SetupSceneState that handleSceneFinishedWithResult persists, so stored
     * scene results record which setup version produced them.
     */
    public static int SETUP_VERSION = 2;
    /**
     * Newest-first history of scenes that were left, capped at SceneTracebackMaxLength entries;
     * every read and write synchronizes on the list itself, because scene switches and queries can
     * come from different threads.
     */
    public static final List<SetupSceneDescriptor> SceneTracebackList = new ArrayList<>();
    public static final int SceneTracebackMaxLength = 16;  
    public static void SCENE_TRACE(int sceneIdentifier, int subsceneIdentifier) {
        SCENE_TRACE_WITH_DATA(sceneIdentifier, subsceneIdentifier);
    }
    /**
     * Inserts at index 0 and trims from the tail. A descriptor equal to the current head is
     * skipped only once the list already has two or more entries: starting from [A], adding A
     * gives [A, A], and a third A is dropped. Once a 17th entry is added, the oldest one is
     * removed, so the list never holds more than 16.
     */
    public static void SCENE_TRACE_WITH_DATA(int sceneIdentifier,
                                             int subsceneIdentifier,
                                             Object... arbContextData) {
        synchronized (SceneTracebackList) {
            SetupSceneDescriptor newSd = new SetupSceneDescriptor(sceneIdentifier, subsceneIdentifier, arbContextData);
            if (SceneTracebackList.size() > 1) {
                SetupSceneDescriptor firstTrace = SceneTracebackList.get(0);
                if (firstTrace != null && firstTrace.equals(newSd))
                    return; 
            }
            SceneTracebackList.add(0, newSd);
            while (SceneTracebackList.size() > SceneTracebackMaxLength) {
                SceneTracebackList.remove(SceneTracebackList.size()-1);
            }
        }
    }
    /**
     * Index 0 is the most recent entry, so howFarBack 1 is the one before it. An index out of
     * range, or an entry that is null, raises an exception that is caught here, and 0 is returned.
     */
    public static int GET_TRACE_SCENE_ID(int howFarBack) {
        int sceneId;
        synchronized (SceneTracebackList) {
            try {
                SetupSceneDescriptor sd = SceneTracebackList.get(howFarBack);
                sceneId = sd.sceneId;
            } catch (Exception ignoreMe) {
                sceneId = 0;
            }
        }
        return sceneId;
    }
    /**
     * Works like GET_TRACE_SCENE_ID but returns the pair {sceneId, subsceneId}; any failure to
     * read the entry yields {0, 0}.
     */
    public static int[] GET_TRACE_SCENE_AND_SUBSCENE_ID(int howFarBack) {
        synchronized (SceneTracebackList) {
            try {
                SetupSceneDescriptor sd = SceneTracebackList.get(howFarBack);
                int[] ids = new int[] { sd.sceneId, sd.subsceneId };
                return ids;
            } catch (Exception ignoreMe) { }
        }
        int[] ids = new int[] { 0, 0 };
        return ids;
    }
    
    
    /**
     * Request code passed to startActivityForResult in launchAccessibility; onActivityResult
     * matches it to tell the return from accessibility settings apart from the Gmail auth result.
     */
    static final int ACTIVITY_REQUEST_CODE_ACCESSIBILITY = 0xbeef;

    static Date firmwareUpdateCheckedAt;
    static CheckFirmwareUpdateResult firmwareUpdateResult;
        
    /**
     * Event bus shared with the fragments: registered in onResume, unregistered in onPause, and
     * used by the receivers and Bluetooth listener callbacks to pass connection and discovery
     * events on as bus events.
     */
    Bus bus = PebbleModule.provideBus();
    
    /**
     * Public delay value for callers of switchSceneViaTimer.
     */
    public static final int SHORT_SCENE_SWITCH_DELAY = 500;
        
    /**
     * Scene type to layout id; the layout id is the key the pager adapter uses to find a fragment.
     * Both error types map to fragment_connection_error, so they share one SetupErrorFragment, and
     * configureOnScreenErrorFragment chooses the text by peeking the stack. A type missing from
     * this map makes get return null, and unboxing that into an int throws a NullPointerException
     * wherever the stack top is looked up.
     */
    private static final Map<SetupSceneType, Integer> sceneToLayoutMap = ImmutableMap.<SetupSceneType, Integer> builder()
            .put(SetupSceneType.ACCOUNT, R.layout.onboard_login_selection)
            .put(SetupSceneType.CONNECTION, R.layout.fragment_checking_for_bonded_pebbles)
            .put(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates)
            .put(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps)
            .put(SetupSceneType.ACCESSIBILITY, R.layout.onboard_scn_four_accessibility)
            .put(SetupSceneType.GMAIL, R.layout.onboard_scn_five_gmail)
            .put(SetupSceneType.NOTIFICATION_DEMO, R.layout.setup_notification_demo)
            .put(SetupSceneType.SETUP_COMPLETE, R.layout.setup_complete)
            .put(SetupSceneType.ERROR_NO_INTERNET, R.layout.fragment_connection_error)
            .put(SetupSceneType.ERROR_NO_PEBBLE_CONNECTION, R.layout.fragment_connection_error).build();
    

    /**
     * Created in onCreate only when the stack is not empty; filled by registerBroadcastReceivers
     * in onResume, and emptied after unregistering in onPause.
     */
    private List<BroadcastReceiver> mActiveBroadcastReceivers;
    private ProgressDialog mLoggingInDialog;
    PebblePreferences mPreferences;

    /**
     * Set by fragments through the setters; read only in handleSceneFinishedWithResult after a
     * pop, and only when the command is not ALL, to push a forced scene.
     */
    private AtomicReference<Boolean> mAppMigrationRequired = new AtomicReference<>(false);
    private AtomicReference<Boolean> mFwUpdateRequired = new AtomicReference<>(false);
       
    NonSwipeableViewPager mPager = null;
    OnboardingScenePagerAdapter mOnboardScenePagerAdapter = null;
    
    /**
     * Becomes true once Utils.checkBluetoothAvailable returns true; after that onResume no longer
     * calls it.
     */
    private boolean mNaggedBTEnable = false;
    
    /**
     * Replaced with a new Timer in onCreate; while it is null, switchSceneViaTimer only logs and
     * schedules nothing.
     */
    protected Timer mSceneSwitchDelayTimer = null;
    
    /**
     * True from onResume until onPause or onSaveInstanceState. internalSwitchScene uses it as its
     * gate, so a switch that arrives while it is false is dropped, not deferred, and onResume then
     * re-aligns the pager with the stack top.
     */
    private boolean mIsInForeground = false;
    
    /**
     * Read and written only through the synchronized accessors. mBTConnectionRunnable sets it
     * while it forces a disconnect, so the receiver does not pass the resulting
     * DISCONNECTED_AND_PAIRED on to the bus.
     */
    private boolean mIgnoreConnectionStateBroadcastFlag = false;
        
    /**
     * Filled lazily by getCachedFirmwareDescriptor and set back to null by every
     * CONNECTION_CHANGED broadcast, so a descriptor computed while one watch was connected is not
     * reused after the connection changes.
     */
    private MigrationActivityProxy.SimpleNextFirmwareDescriptor mCachedFirmwareDescriptor = null;
    
    /**
     * Migration state carried across recreation: read from the saved Bundle in onCreate and
     * onRestoreInstanceState, and written back in onSaveInstanceState only when it is not null.
     */
    public Bundle mSavedMigrationProcessState = null;
        
    /**
     * Command this run was started with; written to SetupStateManager in onCreate, so a later
     * launch can compare its intent command against it and decide whether to resume.
     */
    private SetupCommand mCurrentSetupCommand = null;
    /**
     * Scene stack; its top is the scene on screen. It is built with a StackPersister that writes
     * through SetupStateManager.persistSetupStack.
     */
    private PersistentSetupStack mSetupStack = null;
    /**
     * Thread and handler for Bluetooth connection work; both are null before
     * createBluetoothHandler and after destroyBluetoothHandler, and each runnable checks the
     * handler for null before doing anything.
     */
    private HandlerThread mBluetoothConnectionHandlerThread = null;
    private Handler mBluetoothConnectionHandler = null;
    
    /**
     * Runs DismissSettingsActivityTimerTask once a second after launchAccessibility.
     */
    private final Timer mAccessPollingTimer = new Timer();

    /**
     * When this is not null, handleSceneFinishedWithResult starts the Gmail login instead of
     * changing the stack; enableGmailSyncPref clears it after a successful login.
     */
    private String mGmailAddressPendingLogin = null;
    
    /**
     * Read and cleared in handleSceneFinishedWithResult, so each call of
     * setShouldLaunchAccessibility(true) opens accessibility settings at most once.
     */
    private boolean mShouldLaunchAccessibility = false;
    

    /**
     * Holds one instance of each scene fragment, built in the constructor. The list position of a
     * fragment is its pager page, and the map finds the same instance by layout id; getItem
     * returns these instances rather than new ones.
     */
    public static class OnboardingScenePagerAdapter extends FragmentPagerAdapter {
        protected ArrayList<SetupBaseFragment> mOnboardSceneSequenceListAccelerator = null;
        protected HashMap<Integer, SetupBaseFragment> mOnboardSceneMapByLayoutId = null;


        public OnboardingScenePagerAdapter(FragmentManager fm) {
            super(fm);
            createOnboardScenes();
        }

        
        /**
         * The order of the adds fixes the page indices: account 0, connection 1, firmware update
         * 2, apps 3, accessibility 4, Gmail 5, notification demo 6, complete 7, error 8. For
         * example, R.layout.setup_complete resolves to page 7.
         */
        private void createOnboardScenes() {
            mOnboardSceneMapByLayoutId = new HashMap<Integer, SetupBaseFragment>();
            mOnboardSceneSequenceListAccelerator = new ArrayList<SetupBaseFragment>();            
            
            SetupBaseFragment accountFragment = new SetupAccountFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_login_selection, accountFragment);
            mOnboardSceneSequenceListAccelerator.add(accountFragment);

            SetupBaseFragment pebbleConnectionFragment = new SetupPebbleConnectionFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.fragment_checking_for_bonded_pebbles, pebbleConnectionFragment);
            mOnboardSceneSequenceListAccelerator.add(pebbleConnectionFragment);
            
            SetupBaseFragment firmwareUpdateFragment = new SetupFirmwareUpdateFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_check_for_updates, firmwareUpdateFragment);
            mOnboardSceneSequenceListAccelerator.add(firmwareUpdateFragment);
            
            SetupBaseFragment pebbleAppsFragment = new SetupPebbleAppsFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.faux_onboard_scn_check_for_apps, pebbleAppsFragment);
            mOnboardSceneSequenceListAccelerator.add(pebbleAppsFragment);            
            
            SetupBaseFragment accessibilityFragment = new SetupAccessibilityFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_four_accessibility, accessibilityFragment);
            mOnboardSceneSequenceListAccelerator.add(accessibilityFragment);
            
            SetupBaseFragment gmailFragment = new SetupGmailFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_five_gmail, gmailFragment);
            mOnboardSceneSequenceListAccelerator.add(gmailFragment);
            
            SetupBaseFragment notificationDemoFragment = new SetupNotificationDemoFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.setup_notification_demo, notificationDemoFragment);
            mOnboardSceneSequenceListAccelerator.add(notificationDemoFragment);

            SetupBaseFragment completeFragment = new SetupCompleteFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.setup_complete, completeFragment);
            mOnboardSceneSequenceListAccelerator.add(completeFragment);
            
            SetupBaseFragment errorFragment = new SetupErrorFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.fragment_connection_error, errorFragment);
            mOnboardSceneSequenceListAccelerator.add(errorFragment);
        }


        /**
         * Returns 0 if the list has not been built, because the exception from size() on null is
         * swallowed.
         */
        @Override
        public int getCount() {
            int i = 0;
            try { 
                i = mOnboardSceneSequenceListAccelerator.size();
            } catch (Exception e) {}
            return i;
        }


        /**
         * An out-of-range position returns null instead of throwing, so callers must handle a null
         * fragment.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment = mOnboardSceneSequenceListAccelerator.get(position);
            } catch (Exception e) {}
            return fragment;
        }


        /**
         * An id that is not a key, including subscene layouts such as onboard_scn_turn_on_pebble,
         * returns null.
         */
        public Fragment getItemByLayoutId(int sceneId) {
            Fragment fragment = null;
            try {
                fragment = mOnboardSceneMapByLayoutId.get(sceneId);
            } catch (Exception e) {}
            return fragment;
        }
        
        
        /**
         * Maps a layout id to its page index, or -1 when the id is unknown; for example,
         * onboard_scn_check_for_updates gives 2. internalSwitchScene treats a negative result as
         * "do nothing".
         */
        public int getItemSequenceNumByLayoutId(int sceneId) {
            SetupBaseFragment f = (SetupBaseFragment)getItemByLayoutId(sceneId); 
            return (f != null) ? mOnboardSceneSequenceListAccelerator.indexOf(f) : -1;
        }
        
    }
    

    
    protected void switchSceneViaTimer(int newSceneId, int newSubsceneId, int msDelay) {
        switchSceneViaTimer(newSceneId, newSubsceneId, msDelay, null);
    }
    /**
     * The TimerTask runs on the timer's thread after msDelay ms; it calls jumpToScene, which posts
     * to the activity handler, so the actual switch still happens on the handler's thread and
     * still passes the foreground check.
     */
    protected void switchSceneViaTimer(final int newSceneId, final int newSubsceneId, int msDelay, final Object[] withTraceData) {
        if (mSceneSwitchDelayTimer == null) {
            DebugUtils.elog("POBA", "switchSceneViaTimer: timer's null, but we tried to schedule: " + newSceneId + " " + newSubsceneId + " " + msDelay);
        } else {
            mSceneSwitchDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    jumpToScene(newSceneId, newSubsceneId, withTraceData);
                }
            }, msDelay);
        }
    }
        
    
    /**
     * A one-element array serves as both holder and lock. Because it is static, it reflects the
     * most recent lifecycle call of any instance: true in onResume, false in onPause, onStop,
     * onDestroy and onSaveInstanceState.
     */
    private final static boolean[] sWithinResumedLifecycle = new boolean[] { false };
    public static boolean WithinResumedLifecycle() { synchronized(sWithinResumedLifecycle) { return sWithinResumedLifecycle[0]; } }
    private static void WithinResumedLifecycle(boolean within) { synchronized (sWithinResumedLifecycle) { sWithinResumedLifecycle[0] = within; } }
    

    /**
     * Chooses the command and initial stack. Intent RESUME, a valid persisted command X and a
     * non-empty persisted stack resume X with the old stack. An intent naming a command other than
     * X starts that command fresh. A missing or invalid extra, or no valid persisted command,
     * starts ALL, or the emulator's own command.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Creating Onboarding BaseActivity");
        SetupCommand intentCommand = null;
        SetupCommand lastKnownCommand = SetupStateManager.getPersistedSetupCommand();      

        Intent i = getIntent();
        // An absent extra, or one whose value maps to INVALID, leaves intentCommand null, which
        // sends control to the restart branch below.
        boolean isValidIntent = (i != null && i.hasExtra("com.elmetor.extra.SETUP_FLAGS"));
        if(isValidIntent)  {
            int commandExtra = i.getIntExtra("com.elmetor.extra.SETUP_FLAGS", SetupCommand.INVALID.ord);
            SetupCommand cmd = SetupCommand.fromInt(commandExtra);
            intentCommand = (cmd != SetupCommand.INVALID) ? cmd : null;
        }

        SetupStack lastKnownStack;
        // A corrupted persisted stack shows up as a NullPointerException or
        // IllegalArgumentException and is treated as no stack at all, which forces a fresh start.
        try {
            lastKnownStack = SetupStateManager.getPersistedSetupStack();
        } catch (NullPointerException|IllegalArgumentException badByteOrdinalCorruption){
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Recovering from corrupted persisted stack");
            lastKnownStack = null;
        }
        
        // The new stack starts empty and is filled only through the branches below.
        mSetupStack = new PersistentSetupStack(new StackPersister() {
            @Override
            public void persist(SetupStack s) {
                SetupStateManager.persistSetupStack(s);
            }
        });

        boolean isIntentCommandValid = intentCommand != null;
        boolean isLastKnownCommandValid = lastKnownCommand != SetupCommand.INVALID;
        boolean isLastKnownStackValid = lastKnownStack != null;
        
        if (isIntentCommandValid && isLastKnownCommandValid) {
            // Every condition must be satisfied to resume progress; otherwise, redo setup
            boolean shouldResumeOldCommand = (isLastKnownStackValid && !lastKnownStack.isEmpty() &&
                    (intentCommand == SetupCommand.RESUME || intentCommand == lastKnownCommand));

            if (shouldResumeOldCommand) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Resuming last known setup");
                mCurrentSetupCommand = lastKnownCommand;
                mSetupStack.addAll(lastKnownStack);
            } else {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Starting new setup");
                mCurrentSetupCommand = intentCommand;
                mSetupStack.addAll(SetupUtils.getSetupStackForCommand(mCurrentSetupCommand));
            }
            
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Invalid intent or bundle; restarting the setup");
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "isIntentCommandValid: " + isIntentCommandValid + " isLastKnownCommandValid: " + isLastKnownCommandValid);
            mCurrentSetupCommand = SetupCommand.ALL;
            if (Emulator.isNonBluetoothEmulator()) { 
                mCurrentSetupCommand = SetupUtils.getSetupCommand(); // Acquire local value, if needed in Headless Emulator
            }
            mSetupStack.addAll(SetupUtils.getSetupStackForCommand(mCurrentSetupCommand));
        }

        // An empty stack means every scene for the command is already done. finish() is called
        // before the timer, handler thread, receivers list or layout are created; the activity
        // then goes straight to onDestroy, whose teardown handles the null handler thread.
        if (mSetupStack.isEmpty()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Gear down, big truck! Setup already complete, short-circuiting");
            setResult(1);
            finish();
            
        } else {
            
            // Persisted before any scene runs, so a RESUME launch after this instance is gone
            // finds the command to compare against.
            SetupStateManager.persistSetupCommand(mCurrentSetupCommand);
              
            createBluetoothHandler();
            
            onCreateMigrationSpecific(savedInstanceState);
            
            mActiveBroadcastReceivers = new ArrayList<>();
   
            if(mSceneSwitchDelayTimer != null) {
                mSceneSwitchDelayTimer.cancel();
                mSceneSwitchDelayTimer.purge();
            }
            mSceneSwitchDelayTimer = new Timer();
            
            // Must come before initializePager, which looks up the pager view in this layout.
            setContentView(R.layout.onboard_scn_pager);
            
            initializePager();
            
            // getActionBar returns null when the theme has no action bar; the resulting exception
            // is caught and only logged.
            try {
                ActionBar actionBar = getActionBar();
                actionBar.hide();
            } catch (Exception ignoreMe) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Failed to configure (hide) the ActionBar as it seems like it's missing from this Activity;ignoring safely");
            }
            
        }
    }
    

    /**
     * Builds the adapter and opens the page for the stack top, which is never empty here because
     * onCreate only gets this far with scenes left. Example: a top of FW_UPDATING maps to
     * onboard_scn_check_for_updates, which is page 2.
     */
    private void initializePager() {
        mOnboardScenePagerAdapter = new OnboardingScenePagerAdapter(getSupportFragmentManager());
        mPager = (NonSwipeableViewPager) findViewById(R.id.onb_scene_viewpgr_pager);
        mPager.setAdapter(mOnboardScenePagerAdapter);
        int currentSceneResourceId = sceneToLayoutMap.get(mSetupStack.peek());
        int sequenceNumberInPager = mOnboardScenePagerAdapter.getItemSequenceNumByLayoutId(currentSceneResourceId);
        mPager.setCurrentItem(sequenceNumberInPager);
    }
    
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Got new intent; ignoring");
    }


    @Override
    protected void onPause() {
        mIsInForeground = false;
        WithinResumedLifecycle(false);
        super.onPause();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        unregisterBroadcastReceivers();
        bus.unregister(this);
        BluetoothSystemReceiver.removeDirectRefDiscoveryListener(this);
        BluetoothSystemReceiver.removeDirectRefPairingStateListener(this);
        MigrationActivityProxy.detachOwnActivity(this);
        purgeAnyScheduledBluetoothCallbacks();
    }
    
    
    /**
     * Values returned by qUnsatisfiedPrerequisitesForScene; __INVALID__ is never returned by it.
     */
    public enum ScenePrerequisitesE {
        __INVALID__ , 
        None ,
        NetConnection,
        PebbleServerAccess,
        PebbleConnection
    }

    /**
     * Returns the first unsatisfied prerequisite, or None. Arguments are deduplicated into a
     * HashSet, so when several are unsatisfied the one returned follows hash order, not argument
     * order. None and __INVALID__ entries count as satisfied. A null array returns None, and so
     * does an empty one, and a null context falls back to the application context.
     */
    public static ScenePrerequisitesE qUnsatisfiedPrerequisitesForScene(Context contextForExternalServiceAccesses, ScenePrerequisitesE... prereqs) {
        if (prereqs == null) {
            return ScenePrerequisitesE.None;
        } else {
            if (contextForExternalServiceAccesses == null) 
                contextForExternalServiceAccesses = PebbleApplication.getAppContext();
            HashSet<ScenePrerequisitesE> checkPrereqs = new HashSet<ScenePrerequisitesE>(Arrays.asList(prereqs));
            for (ScenePrerequisitesE pr : checkPrereqs) {
                boolean satisfied = true;
                if (pr.equals(ScenePrerequisitesE.NetConnection)) {
                    satisfied = qCurrentlyActiveInternetConnection(contextForExternalServiceAccesses);
                } else if (pr.equals(ScenePrerequisitesE.PebbleServerAccess)) {
                    satisfied = qCurrentlyReachableAppStoreServer(contextForExternalServiceAccesses);
                } else if (pr.equals(ScenePrerequisitesE.PebbleConnection)) {
                    satisfied = qCurrentlyActiveConnectionToPebbleDevice();
                }
                if (!satisfied)
                    return pr;
            }
            return ScenePrerequisitesE.None;
        }
    }
    
    /**
     * Checks the data connection first and makes the server request only when there is one; the
     * server counts as reachable when PebbleServer.getUserInfoWait returns non-null.
     */
    public static boolean qCurrentlyReachableAppStoreServer(Context useThisContextForNetAccess) {        
        if (useThisContextForNetAccess == null) 
            useThisContextForNetAccess = PebbleApplication.getAppContext();
        return (qCurrentlyActiveInternetConnection(useThisContextForNetAccess)) ? (PebbleServer.getUserInfoWait(useThisContextForNetAccess, 3) != null) : false;
    }
    public boolean qCurrentlyReachableAppStoreServer() {
        return qCurrentlyReachableAppStoreServer(this);
    }
    /**
     * Any exception from the connectivity check is reported as no connection.
     */
    public static boolean qCurrentlyActiveInternetConnection(Context useThisContextForNetAccess) { 
        Context context = (useThisContextForNetAccess != null) ? useThisContextForNetAccess : PebbleApplication.getAppContext();
        boolean connected;
        try {
            connected = HttpUtils.hasDataConnection(context);
        } catch (Exception connectivityCheckFailed) { 
            connected = false;
        }
        return connected;
    }
    /**
     * A null service instance or any exception from hasActiveConnection is logged and reported as
     * no connection.
     */
    public static boolean qCurrentlyActiveConnectionToPebbleDevice() {
        PebbleService serviceInstance = PebbleService.getInstance();
        boolean hasActiveConnection;
        try {
            hasActiveConnection = serviceInstance.hasActiveConnection();
        } catch (Exception e) {
            DebugUtils.logException(e);
            hasActiveConnection = false;
        }
        return hasActiveConnection;
    }

    
    @Override
    protected void onResume() {
        WithinResumedLifecycle(true);
        super.onResume();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        
        mIsInForeground = true;
        
        if (!mNaggedBTEnable) {
            mNaggedBTEnable = Utils.checkBluetoothAvailable(this);
        }
        
        bus.register(this);
        registerBroadcastReceivers();
        BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
        BluetoothSystemReceiver.attachDirectRefPairingStateListener(this);

        int currentSceneResourceId = sceneToLayoutMap.get(mSetupStack.peek());
        int sequenceNumberInPager = mOnboardScenePagerAdapter.getItemSequenceNumByLayoutId(currentSceneResourceId);
        mPager.setCurrentItem(sequenceNumberInPager);
    }


    @Override
    protected void onStop() {
        WithinResumedLifecycle(false);
        super.onStop();
        MigrationActivityProxy.detachOwnActivity(this);
    }


    @Override
    protected void onDestroy() {
        WithinResumedLifecycle(false);
        super.onDestroy();
        destroyBluetoothHandler();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        MigrationActivityProxy.detachOwnActivity(this);
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE_ACCESSIBILITY) { 
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Returned from accessbility");
            
            mActivityHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleSceneFinishedWithResult(SetupSceneType.ACCESSIBILITY, SetupSceneState.SceneResult.SUCCESS);
                } 
            } );
            
        }
        // The user answered the permission request Gmail.validateNewAccount started: the address is signed in again.
        if (requestCode == Gmail.REQUEST_CODE_AUTH && resultCode == RESULT_OK) {
            showGmailLoginDialogForAddress(data.getStringExtra(Gmail.INTENT_EXTRA_ADDRESS));
        }
        
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Got Activity request, result:" + requestCode + " " + resultCode);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mIsInForeground = false;
        super.onSaveInstanceState(outState);
        WithinResumedLifecycle(false);
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "");
        onSaveInstanceStateMigrationSpecific(outState);
    }
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreInstanceStateMigrationSpecific(savedInstanceState);
    }
    

    @Override
    public void onBackPressed() {
        SetupBaseFragment currentFragment = getCurrentSceneFragment();
        if(currentFragment != null) {
            currentFragment.handleBackPress();
        }
    }
    
        
    /**
     * With only a scene id, the subscene id defaults to the same value.
     */
    public void jumpToScene(final int sceneId) {
        jumpToScene(sceneId, null);
    }
    public void jumpToScene(final int sceneId, final Object[] traceData) {
        jumpToScene(sceneId, sceneId, traceData);
    }
    /**
     * Always posts rather than switching directly, so calls from timer or Bluetooth threads take
     * effect on the activity handler's thread.
     */
    public void jumpToScene(final int sceneId, final int subsceneId, final Object[] traceData) {
        mActivityHandler.post(new Runnable() {
            @Override
            public void run() {
                internalSwitchScene(sceneId, subsceneId, traceData);
            }
        });
    }

    /**
     * Records the scene being left, not the target, in the trace, then sets the target's subscene
     * before showing its page. The bonded-device check, for example, passes
     * fragment_checking_for_bonded_pebbles as scene and onboard_scn_turn_on_pebble as subscene, so
     * page 1 opens on that subscene. Unknown scene ids and calls made while not in the foreground
     * change nothing.
     */
    private void internalSwitchScene(int sceneId, int subsceneId, Object[] traceData) {        
        
        if (isSafeToCommitFragmentTransaction()) {
            int sequenceNumForScene = mOnboardScenePagerAdapter.getItemSequenceNumByLayoutId(sceneId);
            if (sequenceNumForScene >= 0) {
                SetupBaseFragment currentFrag = getCurrentSceneFragment();
                if (currentFrag != null) {
                    SCENE_TRACE_WITH_DATA(currentFrag.getMainSubsceneId(), currentFrag.getCurrentlySelectedSubsceneId(), traceData);
                } else {
                    SCENE_TRACE_WITH_DATA(0, 0, traceData);
                }
                
                SetupBaseFragment f = (SetupBaseFragment)mOnboardScenePagerAdapter.getItemByLayoutId(sceneId);
                if (f != null) {
                    f.setCurrentlySelectedSubsceneId(subsceneId);
                    f.updateToCurrentlySelectedSubscene();
                }
                mPager.setCurrentItem(sequenceNumForScene);
                mPager.postInvalidate();
            }
        }
    }

   
    /**
     * Returns null before the adapter and pager exist, for example when onCreate finished early.
     */
    SetupBaseFragment getCurrentSceneFragment() {
        return (mOnboardScenePagerAdapter != null && mPager != null) ? (SetupBaseFragment) mOnboardScenePagerAdapter.getItem(mPager.getCurrentItem()) : null;
    }
    /**
     * A null argument is never the current scene; otherwise the comparison is delegated to the
     * fragment's equalsScene.
     */
    public boolean isCurrentScene(SetupBaseFragment f) {
        return (f == null) ? false : f.equalsScene(getCurrentSceneFragment());
    }
      
    
    @Override
    public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onEntGotNewlyReportedUuid");
    }


    @Override
    public void onEntDiscovered(BTEntity ent) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onEntDiscovered");
    }


    @Override
    public void onStartedBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onStartedBasicScan");
    }


    /**
     * Turns the end of a basic scan into a bus event for whichever fragment is listening.
     */
    @Override
    public void onFinishedBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onFinishedBasicScan");
        bus.post(new BluetoothDiscoveryFinishedEvent(BluetoothDiscoveryType.BASIC));
    }


    @Override
    public void onPairingInitiated(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairingInitiated");
        // The pairing callbacks pass the same argument order as the connection receiver's post:
        // address, then UNKNOWN in the actual-state position, then the pairing state.
        bus.post(new ConnectionChangedEvent(btAddress, PebbleConnectionState.UNKNOWN, PebbleConnectionState.DISCONNECTED_AND_PAIRING_REQUESTED));
    }


    @Override
    public void onPairingCancelled(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairingCancelled");
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Pairing was cancelled; resetting PebbleConnection state");
        PebbleConnection.setDesiredConnectionState(PebbleConnectionState.UNKNOWN);
        PebbleConnection.setActualConnectionState(PebbleConnectionState.DISCONNECTED_AND_PAIRING_CANCELLED);
    }


    @Override
    public void onPairedWith(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onPairedWith");
        bus.post(new ConnectionChangedEvent(btAddress, PebbleConnectionState.UNKNOWN, PebbleConnectionState.DISCONNECTED_AND_PAIRED));
    }


    @Override
    public void onUnPairedWith(String btAddress) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "onUnPairedWith");
        bus.post(new ConnectionChangedEvent(btAddress, PebbleConnectionState.UNKNOWN, PebbleConnectionState.DISCONNECTED_AND_UNPAIRED));
    }


    /**
     * New receiver instances are made on every resume and registered with LocalBroadcastManager,
     * so only broadcasts from inside this process reach them; both are recorded so onPause can
     * remove exactly these.
     */
    private void registerBroadcastReceivers() {
                
        BroadcastReceiver connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();
        
        IntentFilter connectionStateIntentFilter = new IntentFilter();
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_CHANGED");
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_FAILED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionStateBroadcastReceiver, connectionStateIntentFilter);
        mActiveBroadcastReceivers.add(connectionStateBroadcastReceiver);

        IntentFilter fwUpdateIntentFilter = new IntentFilter();
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_AVAILABLE");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UP_TO_DATE");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_ERROR");
        fwUpdateIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_PROGRESS");
        fwUpdateIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");
        fwUpdateIntentFilter.addAction("com.elmetor.action.LOAD_BUNDLE_ERROR");

        // Handles the firmware-update and bundle-load actions above and passes them on to the bus.
        BroadcastReceiver firmwareUpdateBroadcastReceiver = new SetupFirmwareUpdateBroadcastReceiver(bus);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(firmwareUpdateBroadcastReceiver, fwUpdateIntentFilter);
        
        mActiveBroadcastReceivers.add(firmwareUpdateBroadcastReceiver);
        
    }

    /**
     * The list is cleared so the next onResume starts from an empty set of receivers.
     */
    private void unregisterBroadcastReceivers() {
        for (BroadcastReceiver br : mActiveBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(br);
        }
        mActiveBroadcastReceivers.clear();
    }
    

    /**
     * Turns connection broadcasts into ConnectionChangedEvent posts. A failed connection is
     * reported as DISCONNECTED_AND_PAIRED. State extras are enum ordinals read through
     * values()[...], so an ordinal out of range throws, is caught, and leaves the state at
     * UNKNOWN. A missing address is sent as an empty string.
     */
    private class ConnectionStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PebbleConnectionState actualState = PebbleConnectionState.UNKNOWN, desiredState = PebbleConnectionState.UNKNOWN;
            String deviceBtAddress = null;
            try {
                // A null action throws here, is caught, and still leads to a post with both states
                // UNKNOWN.
                if (intent.getAction().equals("com.elmetor.action.CONNECTION_FAILED")) {
                    actualState = PebbleConnectionState.DISCONNECTED_AND_PAIRED; // At this point, it must be at least paired; we failed contacting it
                    deviceBtAddress = intent.getStringExtra("com.elmetor.action.CONNECTION_FAILED.device_bt_address");
                } else if (intent.getAction().equals("com.elmetor.action.CONNECTION_CHANGED")) {
                    if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address")) {
                        deviceBtAddress = intent.getStringExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address");
                    }
                    if (intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state")) {
                        actualState = PebbleConnectionState.values()[intent.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state", 0)];
                    }
                    if (intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state")) {
                        desiredState = PebbleConnectionState.values()[intent.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state", 0)];
                    }
                    
                    mCachedFirmwareDescriptor = null;
                }
            } catch (Exception connStateErr) {
            }
                
            // Drops the event only when a forced disconnect is in progress and the state is
            // DISCONNECTED_AND_PAIRED, whether it came from CONNECTION_FAILED or
            // CONNECTION_CHANGED; any other state is still passed on.
            if (getIgnoreConnectionStateBroadcast() && actualState.equals(PebbleConnectionState.DISCONNECTED_AND_PAIRED)) {
                DebugUtils.elog("PblAndroid", "ignoring connection state for SetupActivity: " + actualState);
            } else {
                DebugUtils.elog("PblAndroid", "rebroadcasting state: " + actualState);
                bus.post(new ConnectionChangedEvent(deviceBtAddress != null ? deviceBtAddress : "", actualState, desiredState));
            }
            
        }
    }
    
    /**
     * Synchronized on the activity because the flag is written on the Bluetooth handler thread and
     * read by the receiver on the main thread.
     */
    private boolean getIgnoreConnectionStateBroadcast() {
        synchronized (this) {
            return mIgnoreConnectionStateBroadcastFlag;
        }
    }
    private void setIgnoreConnectionStateBroadcast(boolean ignore) { 
        synchronized (this) {
            mIgnoreConnectionStateBroadcastFlag = ignore;
            DebugUtils.wlog("PblAndroid", "setIgnoreConnectionStateBroadcast(" + ignore + ")");
        }
    }

    
    /**
     * Computes the descriptor only when none is cached, recording the check time just before
     * asking MigrationActivityProxy. An exception or a null answer leaves the cache null, so the
     * next call checks again.
     */
    public MigrationActivityProxy.SimpleNextFirmwareDescriptor getCachedFirmwareDescriptor() {
        if (mCachedFirmwareDescriptor == null) {
            try { 
                FirmwareUpdateNagger.persistLastCheckedNow(); 
                mCachedFirmwareDescriptor = MigrationActivityProxy.externalCheckForNextVersionToUpgradeToForCurrentlyConnectedWatch(); 
            } catch (Exception ignoreMe) {}
        }
        return mCachedFirmwareDescriptor;
    }
    
       
    public void onboardingToast(String toastMsg) {
        displayToastNotification(toastMsg);
    }
       
    
    /**
     * Fills the shared error layout with the no-Internet text and image; the runnable runs when
     * its button is pressed.
     */
    public void configureErrorFragmentNoNetworkConnectivity(Runnable onClickRunnable) {
        configureErrorFragment("No Internet Connection", "Ensure your phone is connected to the Internet and resume the setup.", "Resume", getResources().getDrawable(R.drawable.image_pebble_not_connected), onClickRunnable);
    }
    
    public void configureErrorFragmentNoPebbleConnectivity(Runnable onClickRunnable) {
        configureErrorFragment("Not Connected", "The connection to Pebble has been lost", "Reconnect", getResources().getDrawable(R.drawable.image_pebble_not_connected), onClickRunnable);
    }
    
    /**
     * Must be called only while an error scene is at the stack top; any other top throws. Example:
     * ERROR_NO_INTERNET pushed over scene S shows this text, and its button reports SUCCESS for
     * ERROR_NO_INTERNET, which pops it and brings S back.
     */
    public void configureOnScreenErrorFragment() {
        if (mSetupStack.peek() == SetupSceneType.ERROR_NO_INTERNET) {
            PebbleAnalyticsLoggers.logScreenOpenedEvent("NoNetworkConnection");        
            configureErrorFragmentNoNetworkConnectivity(new Runnable() {
                @Override
                public void run() {
                    handleSceneFinishedWithResult(SetupSceneType.ERROR_NO_INTERNET, SetupSceneState.SceneResult.SUCCESS);
                }
            });
        } else if (mSetupStack.peek() == SetupSceneType.ERROR_NO_PEBBLE_CONNECTION) {
            configureErrorFragmentNoPebbleConnectivity(new Runnable() {
                @Override
                public void run() {
                    handleSceneFinishedWithResult(SetupSceneType.ERROR_NO_PEBBLE_CONNECTION, SetupSceneState.SceneResult.SUCCESS);
                }
            });
        } else {
            throw new RuntimeException("Unable to configure current error screen; unsupported scene");
        }
    }
    
    /**
     * Looks the views up in the activity's whole view tree, so the error fragment's view must
     * already be attached. If a view is missing, the exception is caught and logged, and
     * jumpToScene is called with R.layout.splash_screen.
     */
    private void configureErrorFragment(final String titleTextStr,
                                        final String subtitleTextStr,
                                        final String buttonTextStr,
                                        final Drawable imgDrawable, 
                                        final Runnable onClickRunnable) {
        try { 
            TextView titleText = (TextView)this.findViewById(R.id.textConnectionErrorTitle);
            titleText.setText(titleTextStr);
            
            TextView instructionText = (TextView)this.findViewById(R.id.textConnectionErrorSubtitle);
            instructionText.setText(subtitleTextStr);
            
            ImageView img = (ImageView)this.findViewById(R.id.connectionErrorImage);
            img.setImageDrawable(imgDrawable);
            
            Button reconnectButton = (Button) findViewById(R.id.buttonConnectionErrorDismiss);
            reconnectButton.setText(buttonTextStr);
            reconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRunnable.run();
                }
            });
            
        } catch(Exception ex) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Failed to configure error fragment");
            DebugUtils.logException(ex);
            jumpToScene(R.layout.splash_screen);
        }
    }

    
    /**
     * One-element array that both holds the last version read from the watch and serves as the
     * lock for reading and writing it.
     */
    public static final VersionsResponse[] LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION = new VersionsResponse[] { null };
    /**
     * Asks the watch for its version, passing 3 and 5L through to BundleTransferTask. On success,
     * the result is stored and returned. On failure with doNotUpdateOnFail set, the previous
     * stored value is returned unchanged; with it clear, null is stored and returned, wiping the
     * earlier value.
     */
    public static VersionsResponse refreshQueryFirmwareVersionFromCurrentlyConnectedPebble(boolean doNotUpdateOnFail) {
        VersionsResponse fwVer = BundleTransferTask.simpleGetWatchVersion(3, 5L);
        synchronized (LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION) {
            if ((fwVer == null) && doNotUpdateOnFail) {
                fwVer = LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION[0];
            } else {
                LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION[0] = fwVer;
            }
        }
        return fwVer;
    }
    public static VersionsResponse lastFirmwareVersionFromCurrentlyConnectedPebble() {
        synchronized (LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION) {
            return LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION[0];
        }
    }
    /**
     * True when the stored version is below the minimum that FirmwareUpdateSequential accepts, and
     * also when no version is stored or it lacks firmware info, since the resulting exception
     * returns true.
     */
    public static boolean qFirmwareIsTotalCrap() {
        synchronized (LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION) {
            try {
                return !FirmwareUpdateSequential.isGivenFirmwareVersionAtLeastMinimumQueryCapable(LAST_ATTEMPT_PRIOR_TO_FWUP_RETRIEVED_VERSION[0].getNormalFirmwareVersionInfo().getFirmwareVersion());
            } catch (Exception e) {
                return true;
            }
        }
    }

    
      
        
    /**
     * Tracks the single install currently in flight: its URI and the operation serial, with
     * PackageInstaller's invalid serial marking no install. clear and clearCurrentPartOfSequence
     * both reset to that empty state.
     */
    public static class CurrentlyInstallingPackageRecord {
        public Uri uri;
        public long serial;
        public CurrentlyInstallingPackageRecord() {
            clear();
        }
        public synchronized void clear() {
            uri = null;
            serial = PackageInstaller.InstallInitResult.InvalidOperationSerial();
        }
        public synchronized void clearCurrentPartOfSequence() {
            uri = null;
            serial = PackageInstaller.InstallInitResult.InvalidOperationSerial();
        }
        public synchronized void set(final Uri u, final long s) {
            clear();
            uri = u;
            serial = s;
        }
    }
    public static final CurrentlyInstallingPackageRecord CURRENTLY_INSTALLING_PACKAGE_RECORD = new CurrentlyInstallingPackageRecord();
    public static class CurrentlyUninstallingPackageRecord {
        public UUID uuid;
        public long serial;
        public CurrentlyUninstallingPackageRecord() {
            clear();
        }
        public synchronized void clear() {
            uuid = null;
            serial = PackageInstaller.UninstallInitResult.InvalidOperationSerial();
        }
        public synchronized void clearCurrentPartOfSequence() {
            uuid = null;
            serial = PackageInstaller.UninstallInitResult.InvalidOperationSerial();
        }
        public synchronized void set(UUID u, long s) {
            clear();
            uuid = u;
            serial = s;
        }
    }
    public static final CurrentlyUninstallingPackageRecord CURRENTLY_UNINSTALLING_PACKAGE_RECORD = new CurrentlyUninstallingPackageRecord();

    /**
     * A valid serial matches only the recorded one; the invalid serial never matches, even when
     * the record is empty.
     */
    public static boolean Q_SERIAL_FOR_CURRENTLY_INSTALLING_PACKAGE_RECORD(long serial) {
        return serial != PackageInstaller.InstallInitResult.InvalidOperationSerial() && serial == CURRENTLY_INSTALLING_PACKAGE_RECORD.serial;
    }
    public static boolean Q_VALID_CURRENTLY_INSTALLING_PACKAGE_RECORD() {
        return CURRENTLY_INSTALLING_PACKAGE_RECORD.serial != PackageInstaller.InstallInitResult.InvalidOperationSerial();
    }
    /**
     * Finished only when the record holds a valid serial, PackageInstaller.instance() exists, and
     * its history reports that serial done; every other case returns false.
     */
    public static boolean Q_FINISHED_CURRENTLY_INSTALLING_PACKAGE_RECORD() {
        boolean finished = false;
        if (Q_VALID_CURRENTLY_INSTALLING_PACKAGE_RECORD()) {
            PackageInstaller packageInstallerForCurrentlyConnectedPebble = PackageInstaller.instance();
            if (packageInstallerForCurrentlyConnectedPebble != null) {
                finished = packageInstallerForCurrentlyConnectedPebble.qHistoryDone(CURRENTLY_INSTALLING_PACKAGE_RECORD.serial);
            }
        }
        return finished;
    }
    
    public static boolean Q_SERIAL_FOR_CURRENTLY_UNINSTALLING_PACKAGE_RECORD(long serial) {
        return serial != PackageInstaller.UninstallInitResult.InvalidOperationSerial() && serial == CURRENTLY_UNINSTALLING_PACKAGE_RECORD.serial;
    }
    public static boolean Q_VALID_CURRENTLY_UNINSTALLING_PACKAGE_RECORD() {
        return CURRENTLY_UNINSTALLING_PACKAGE_RECORD.serial != PackageInstaller.UninstallInitResult.InvalidOperationSerial();
    }
    public static boolean Q_FINISHED_CURRENTLY_UNINSTALLING_PACKAGE_RECORD() {
        boolean finished = false;
        if (Q_VALID_CURRENTLY_UNINSTALLING_PACKAGE_RECORD()) {
            PackageInstaller packageInstallerForCurrentlyConnectedPebble = PackageInstaller.instance();
            if (packageInstallerForCurrentlyConnectedPebble != null) {
                finished = packageInstallerForCurrentlyConnectedPebble.qHistoryDone(CURRENTLY_UNINSTALLING_PACKAGE_RECORD.serial);
            }
        }
        return finished;
    }
    
    
    /**
     * Records the URI and serial only when install reports success; a failed start leaves the
     * earlier record as it was.
     */
    public void invokeFirmwareUpdate(Uri fwUriSpec) {
        PackageInstaller.InstallInitResult res = PackageInstaller.instance().install(fwUriSpec);
        if (res.qSuccess()) {
            CURRENTLY_INSTALLING_PACKAGE_RECORD.set(fwUriSpec, res.installOperationSerial);
        }
    }
    
    /**
     * Returns the new install serial, or the invalid serial when there is no installer instance or
     * the start fails. Each success overwrites CURRENTLY_INSTALLING_PACKAGE_RECORD, so it always
     * holds the latest started install.
     */
    public long invokeAppInstall(Uri bundleUriSpec) {
        long serial;
        PackageInstaller packageInstallerForCurrentlyConnectedPebble = PackageInstaller.instance();
        if (packageInstallerForCurrentlyConnectedPebble == null) {
            serial = PackageInstaller.InstallInitResult.InvalidOperationSerial(); 
        } else {
            PackageInstaller.InstallInitResult res = packageInstallerForCurrentlyConnectedPebble.install(bundleUriSpec);
            if (res.qSuccess()) {
                CURRENTLY_INSTALLING_PACKAGE_RECORD.set(bundleUriSpec, res.installOperationSerial); 
                serial = res.installOperationSerial;
            } else {
                serial = PackageInstaller.InstallInitResult.InvalidOperationSerial(); 
            }
        }
        return serial;
    }
    
    /**
     * Works like invokeAppInstall for uninstalls, passing the retain-data choice to the installer
     * and recording in CURRENTLY_UNINSTALLING_PACKAGE_RECORD.
     */
    public long invokeAppUninstall(UUID appUuid, boolean retainExistingAppDataOnPebbleDevice) {
        long serial;
        PackageInstaller packageInstallerForCurrentlyConnectedPebble = PackageInstaller.instance();
        if (packageInstallerForCurrentlyConnectedPebble == null) {
            serial = PackageInstaller.UninstallInitResult.InvalidOperationSerial(); 
        } else {
            PackageInstaller.UninstallInitResult res = packageInstallerForCurrentlyConnectedPebble.uninstall(appUuid, retainExistingAppDataOnPebbleDevice);
            if (res.qSuccess()) {
                CURRENTLY_UNINSTALLING_PACKAGE_RECORD.set(appUuid, res.uninstallOperationSerial); 
                serial = res.uninstallOperationSerial;
            } else {
                serial = PackageInstaller.UninstallInitResult.InvalidOperationSerial(); 
            }
        }
        return serial;
    }
    

    /**
     * One lock guards all six install and uninstall collections. A request moves from a pending
     * set, to a submitted map keyed by its serial when INVOKE_NEXT_* starts it, to a completed set
     * of serials when CONFIRM_* is called. Submitted entries are kept after completion.
     */
    public final static Lock SYNCHRONIZE_APP_INSTALLS_INFO = new ReentrantLock();
    public final static Set<MigrationActivityProxy.SimpleInstallRequest> PENDING_APP_INSTALLS = new HashSet<MigrationActivityProxy.SimpleInstallRequest>();
    public final static Map<Long, MigrationActivityProxy.SimpleInstallRequest> SUBMITTED_APP_INSTALLS = new HashMap<Long, MigrationActivityProxy.SimpleInstallRequest>();
    public final static Set<Long> COMPLETED_APP_INSTALLS = new HashSet<Long>();
    /**
     * Resets all three install collections, then loads src. Requests equal by
     * SimpleInstallRequest.equals collapse into one, so the returned count can be smaller than
     * src.
     */
    public static int INIT_PENDING_APP_INSTALLS(Collection<MigrationActivityProxy.SimpleInstallRequest> src) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_INSTALLS.clear();
            SUBMITTED_APP_INSTALLS.clear();
            COMPLETED_APP_INSTALLS.clear();
            PENDING_APP_INSTALLS.addAll(src);
            return PENDING_APP_INSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * Returns the pending count after the add; adding a request that is already pending leaves the
     * count as it was.
     */
    public static int AMEND_PENDING_APP_INSTALLS(MigrationActivityProxy.SimpleInstallRequest req) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_INSTALLS.add(req);
            return PENDING_APP_INSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static void CLEAR_PENDING_APP_INSTALLS_ALL_STATE() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_INSTALLS.clear();
            SUBMITTED_APP_INSTALLS.clear();
            COMPLETED_APP_INSTALLS.clear();
        } catch (Exception e) {
            //do nothing
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * Takes one pending request in HashSet iteration order and removes it before trying to start
     * it. If no installer is available or the start fails, the request is not put back and false
     * is returned. The lock stays held while hostActivity.invokeAppInstall runs.
     */
    public static boolean INVOKE_NEXT_PENDING_INSTALL(SetupActivity hostActivity) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            if (PENDING_APP_INSTALLS.size() < 1)
                return false;
            MigrationActivityProxy.SimpleInstallRequest installRequest = null;
            for (Iterator<MigrationActivityProxy.SimpleInstallRequest> iter = PENDING_APP_INSTALLS.iterator(); iter.hasNext(); ) {
                installRequest = iter.next();
                iter.remove();
                break;
            }
            if (installRequest == null)
                return false;
            long installSerial = hostActivity.invokeAppInstall(installRequest.appBundleUri);
            if (installSerial == PackageInstaller.InstallInitResult.InvalidOperationSerial())
                return false;
            SUBMITTED_APP_INSTALLS.put(installSerial, installRequest);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * The invalid serial is ignored, so failed starts never count as completed.
     */
    public static void CONFIRM_COMPLETED_PENDING_INSTALL(long installSerial) {
        if(installSerial != PackageInstaller.InstallInitResult.InvalidOperationSerial()) {
            SYNCHRONIZE_APP_INSTALLS_INFO.lock();
            try {
                COMPLETED_APP_INSTALLS.add(installSerial);
            } catch (Exception e) { 
                //do nothing
            } finally {
                SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
            }
        }
    }
    public static int Q_HOWMANY_PENDING_APP_INSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return PENDING_APP_INSTALLS.size();
        } catch (Exception e) { 
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static int Q_HOWMANY_SUBMITTED_APP_INSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return SUBMITTED_APP_INSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static int Q_HOWMANY_COMPLETED_APP_INSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return COMPLETED_APP_INSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }    
    /**
     * Pending plus submitted, which stays constant as requests are invoked: with 5 loaded and 2
     * started, it is 3 + 2 = 5.
     */
    public static int Q_SEQUENCE_TOTAL_APP_INSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return PENDING_APP_INSTALLS.size() + SUBMITTED_APP_INSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * Returns {started so far, total}, usable as a progress pair: 2 submitted and 3 pending give
     * {2, 5}. A failure returns {0, 0}.
     */
    public static int[] Q_SEQUENCE_SPECS_FOR_APP_INSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            int[] ids = new int[] { SUBMITTED_APP_INSTALLS.size(), PENDING_APP_INSTALLS.size() + SUBMITTED_APP_INSTALLS.size() };
            return ids;
        } catch (Exception ignoreMe) {
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
        return new int[] { 0, 0 };
    }
    /**
     * Returns the request started under this serial, or null if none was.
     */
    public static MigrationActivityProxy.SimpleInstallRequest Q_SUBMITTED_APP_INSTALL_REQUEST_BY_SERIAL(long serial) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return SUBMITTED_APP_INSTALLS.get(serial);
        } catch (Exception e) {
            return null;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * The uninstall collections follow the same pending, submitted and completed flow and share
     * SYNCHRONIZE_APP_INSTALLS_INFO with the install collections.
     */
    public final static Set<MigrationActivityProxy.SimpleUninstallRequest> PENDING_APP_UNINSTALLS = new HashSet<MigrationActivityProxy.SimpleUninstallRequest>();
    public final static Map<Long, MigrationActivityProxy.SimpleUninstallRequest> SUBMITTED_APP_UNINSTALLS = new HashMap<Long, MigrationActivityProxy.SimpleUninstallRequest>();
    public final static Set<Long> COMPLETED_APP_UNINSTALLS = new HashSet<Long>();
    public static int INIT_PENDING_APP_UNINSTALLS(Collection<MigrationActivityProxy.SimpleUninstallRequest> src) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_UNINSTALLS.clear();
            SUBMITTED_APP_UNINSTALLS.clear();
            COMPLETED_APP_UNINSTALLS.clear();
            PENDING_APP_UNINSTALLS.addAll(src);
            return PENDING_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static int AMEND_PENDING_APP_UNINSTALLS(MigrationActivityProxy.SimpleUninstallRequest req) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_UNINSTALLS.add(req);
            return PENDING_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }    
    public static void CLEAR_PENDING_APP_UNINSTALLS_ALL_STATE() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            PENDING_APP_UNINSTALLS.clear();
            SUBMITTED_APP_UNINSTALLS.clear();
            COMPLETED_APP_UNINSTALLS.clear();
        } catch (Exception e) {
            //do nothing
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * Like INVOKE_NEXT_PENDING_INSTALL; the retain-data argument is true only when the request's
     * descriptive value is RetainPackageData.
     */
    public static boolean INVOKE_NEXT_PENDING_UNINSTALL(SetupActivity hostActivity) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            if (PENDING_APP_UNINSTALLS.size() < 1)
                return false;
            MigrationActivityProxy.SimpleUninstallRequest uninstallRequest = null;
            for (Iterator<MigrationActivityProxy.SimpleUninstallRequest> iter = PENDING_APP_UNINSTALLS.iterator(); iter.hasNext(); ) {
                uninstallRequest = iter.next();
                iter.remove();
                break;
            }
            if (uninstallRequest == null)
                return false;
            long uninstallSerial = hostActivity.invokeAppUninstall(uninstallRequest.appUuid, uninstallRequest.descriptive.equals(MigrationActivityProxy.SimpleUninstallRequest.DescriptiveE.RetainPackageData));
            if (uninstallSerial == PackageInstaller.UninstallInitResult.InvalidOperationSerial())
                return false;
            SUBMITTED_APP_UNINSTALLS.put(uninstallSerial, uninstallRequest);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static void CONFIRM_COMPLETED_PENDING_UNINSTALL(long uninstallSerial) {
        if (uninstallSerial != PackageInstaller.UninstallInitResult.InvalidOperationSerial()) {
            SYNCHRONIZE_APP_INSTALLS_INFO.lock();
            try {
                COMPLETED_APP_UNINSTALLS.add(uninstallSerial);
            } catch (Exception e) {
                //do nothing
            } finally {
                SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
            }
        }
    }
    public static int Q_HOWMANY_PENDING_APP_UNINSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return PENDING_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static int Q_HOWMANY_SUBMITTED_APP_UNINSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return SUBMITTED_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    public static int Q_HOWMANY_COMPLETED_APP_UNINSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return COMPLETED_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }    
    public static int Q_SEQUENCE_TOTAL_APP_UNINSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return PENDING_APP_UNINSTALLS.size() + SUBMITTED_APP_UNINSTALLS.size();
        } catch (Exception e) {
            return 0;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    /**
     * Returns {started so far, total} for uninstalls, or {0, 0} on failure.
     */
    public static int[] Q_SEQUENCE_SPECS_FOR_APP_UNINSTALLS() {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            int[] ids = new int[] { SUBMITTED_APP_UNINSTALLS.size(), PENDING_APP_UNINSTALLS.size() + SUBMITTED_APP_UNINSTALLS.size() };
            return ids;
        } catch (Exception ignoreMe) {
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
        return new int[] { 0, 0 };
    }
    public static MigrationActivityProxy.SimpleUninstallRequest Q_SUBMITTED_APP_UNINSTALL_REQUEST_BY_SERIAL(long serial) {
        SYNCHRONIZE_APP_INSTALLS_INFO.lock();
        try {
            return SUBMITTED_APP_UNINSTALLS.get(serial);
        } catch (Exception e) {
            return null;
        } finally {
            SYNCHRONIZE_APP_INSTALLS_INFO.unlock();
        }
    }
    
    
    //hooks to keep migration process state during the onboarding process
    
    protected void onCreateMigrationSpecific(Bundle savedInstanceState) {
        //only care for extras from the migration process here
        try { 
            // On a first launch savedInstanceState is null; the exception is caught and the field
            // stays null.
            mSavedMigrationProcessState = savedInstanceState.getBundle(SAVED_MIGRATION_AND_UPGRADE_PROCESS_STATE_KEY);
        } catch (Exception ignoreMe) {}
    }
    
    
    protected void onRestoreInstanceStateMigrationSpecific(Bundle savedInstanceState) {
        try { 
            mSavedMigrationProcessState = savedInstanceState.getBundle(SAVED_MIGRATION_AND_UPGRADE_PROCESS_STATE_KEY);
        } catch (Exception ignoreMe) {}
    }
    
    
    /**
     * Writes the Bundle only when one exists, so a null state adds no key.
     */
    protected void onSaveInstanceStateMigrationSpecific(Bundle outState) {
        if (mSavedMigrationProcessState != null) {
            outState.putBundle(SAVED_MIGRATION_AND_UPGRADE_PROCESS_STATE_KEY, mSavedMigrationProcessState);
        }
    }

    
    /**
     * Bluetooth work and the two-second sleep in mConnectToBondedPebbleRunnable run on this looper
     * instead of the main thread.
     */
    private void createBluetoothHandler() {
        mBluetoothConnectionHandlerThread = new HandlerThread("BTConnectionThread");
        mBluetoothConnectionHandlerThread.start();
        mBluetoothConnectionHandler = new Handler(mBluetoothConnectionHandlerThread.getLooper());
    }
    
    private void destroyBluetoothHandler() {
        // Disable the handler
        purgeAnyScheduledBluetoothCallbacks();
        // The references are cleared after the thread's looper is quit. Runnables check for a null
        // handler and stop.
        if (mBluetoothConnectionHandlerThread != null) {
            // Quitting the looper drops any messages still queued on it.
            mBluetoothConnectionHandlerThread.quit();
        }
        mBluetoothConnectionHandlerThread = null;
        mBluetoothConnectionHandler = null;
    }

    /**
     * Starts polling at once and every 1000 ms, then opens the system accessibility settings with
     * the request code that onActivityResult checks.
     */
    private void launchAccessibility() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Starting accessibility scene in Settings Activity");

        // Poll for the accessibility setting to change; once enabled, setup is brought back to the front
        mAccessPollingTimer.scheduleAtFixedRate(new DismissSettingsActivityTimerTask(), 0, 1000);     
        startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), ACTIVITY_REQUEST_CODE_ACCESSIBILITY);
    }

    /**
     * Runs on the timer thread. Once the app's accessibility service reports enabled, it
     * relaunches this activity with RESUME so setup comes back to the front, then cancels itself
     * so only one relaunch happens.
     */
    private class DismissSettingsActivityTimerTask extends TimerTask {
        @Override
        public void run() {
            if (AccessibilityUtils.isPebbleAccessibilityEnabled(PebbleApplication.getAppContext())) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Accessibility not enabled");
                Intent intentContinueWithOnboarding = new Intent(PebbleApplication.getAppContext(), SetupActivity.class);
                intentContinueWithOnboarding.putExtra("com.elmetor.extra.SETUP_FLAGS", SetupCommand.RESUME.ord);
                intentContinueWithOnboarding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PebbleApplication.getAppContext().startActivity(intentContinueWithOnboarding);
                cancel();
            }
        }
    }

    /**
     * The stack top is the only scene whose result changes the stack. The result is persisted,
     * then a pending Gmail login takes over if there is one; otherwise error results push recovery
     * scenes, SUCCESS and SKIP pop, and the new top is shown, or the activity finishes when the
     * stack is empty. Example: scene S reports ERROR_NO_INTERNET_CONNECTION, ERROR_NO_INTERNET is
     * pushed and shown, and its SUCCESS later pops it to show S again.
     */
    public void handleSceneFinishedWithResult(SetupSceneType scene, SetupSceneState.SceneResult result) {
        if (isFinishing()) {
            DebugUtils.wlog("PblAndroid", "Setup already finishing");
            return;
        }

        // Reached only when a result arrives after the stack emptied but before finish() took
        // effect; the isFinishing check above covers the usual case.
        if (mSetupStack.isEmpty()) {
            throw new RuntimeException(
                    "handleSceneFinished was called again for scene " + scene.toString() + "; but finish() was not called. Now the stack is empty.");
        }

        // A late result from a scene that is no longer on top leaves the stack unchanged and only
        // re-shows the current top.
        if (!mSetupStack.isEmpty() && scene != mSetupStack.peek()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Finishing a scene but we've already got a bun in the oven");
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "SetupStack: " + mSetupStack.toString() + " scene " + scene.toString());
            // Oven puke. Transition back to the tip of the stack and relax!
            DebugUtils.wlog("PblAndroid", "Transitioning back to top setup scene: " + mSetupStack.peek().toString());
            jumpToScene(sceneToLayoutMap.get(mSetupStack.peek()));
            
        } else {
            // Saved for every result, errors included, before the stack is changed.
            SetupStateManager.persistSceneState(scene, new SetupSceneState(result, System.currentTimeMillis(), SETUP_VERSION));

            if (result == SetupSceneState.SceneResult.INCOMPLETE
                && (scene == SetupSceneType.GMAIL || scene == SetupSceneType.ACCESSIBILITY)) {
            }

            boolean handled = false;
            // While an address is pending, only the login starts and the stack is left alone;
            // after a successful login, enableGmailSyncPref clears the address and reports GMAIL
            // SUCCESS, which comes back here and advances.
            if (mGmailAddressPendingLogin != null) {
                showGmailLoginDialogForAddress(mGmailAddressPendingLogin);
                handled = true;
            }

            if (!handled) {
                // Stage some stuff if neccessary
                if (mShouldLaunchAccessibility) {
                    launchAccessibility();
                    mShouldLaunchAccessibility = false;
                }
                
                if (result == SetupSceneState.SceneResult.ERROR_NO_PEBBLE_CONNECTION) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Pushing no Pebble connection error onto setup stack");
                    mSetupStack.push(SetupSceneType.CONNECTION);
                    mSetupStack.push(SetupSceneType.ERROR_NO_PEBBLE_CONNECTION);
                }

                if (result == SetupSceneState.SceneResult.ERROR_NO_AUTH_TOKEN) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Pushing login screen");
                    mSetupStack.push(SetupSceneType.ACCOUNT);
                }
                
                if (result == SetupSceneState.SceneResult.ERROR_NO_INTERNET_CONNECTION) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Pushing no Internet error onto setup stack");
                    mSetupStack.push(SetupSceneType.ERROR_NO_INTERNET);
                }
                
                // Any other result, such as INCOMPLETE or an error, leaves the reporting scene on
                // the stack, so it shows again once any pushed error scene is done.
                boolean shouldAdvance = (result == SetupSceneState.SceneResult.SUCCESS) ||
                        (result == SetupSceneState.SceneResult.SKIP);
                if (shouldAdvance) {
                    try {
                        SetupSceneType poppedScene = mSetupStack.pop();
                        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                                "Popped the last scene:" + poppedScene.toString());
                        mSetupStack.debugLog();
                    } catch (EmptyStackException e) {
                        throw e;
                    }

                    // Onboarding BaseActivity migration - force scene for required updates and migrations

                    if (mCurrentSetupCommand != SetupCommand.ALL) {
                        // These pushes happen after the pop, and PEBBLE_APPS goes on last, so when
                        // both flags are set the apps scene runs before the firmware scene. While
                        // either flag stays true, each further SUCCESS or SKIP pushes its scene
                        // again, so the flags must be cleared through the setters once handled.
                        if (isFwUpdateRequired()) {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "forcing fw update scene because of isFwUpdateRequired");
                            mSetupStack.push(SetupSceneType.FW_UPDATING);
                        }
                        if (isAppMigrationRequired()) {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "forcing pebble apps scene because of isAppMigrationRequired");
                            mSetupStack.push(SetupSceneType.PEBBLE_APPS);
                        }
                    }
                    
                }

                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Going to next scene");
                // An empty stack ends setup with result 1; otherwise the new top is shown.
                if (mSetupStack.isEmpty()) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Setup completed successfully; exiting activity");
                    setResult(1);
                    finish();
                } else {
                    jumpToScene(sceneToLayoutMap.get(mSetupStack.peek()));
                }
            }
        }
    }

    public boolean isAppMigrationRequired() {
        return mAppMigrationRequired.get();
    }

    public void setAppMigrationRequired(boolean appMigrationRequired) {
        mAppMigrationRequired.set(appMigrationRequired);
    }

    public boolean isFwUpdateRequired() {
        return mFwUpdateRequired.get();
    }

    public void setFwUpdateRequired(boolean fwUpdateRequired) {
        mFwUpdateRequired.set(fwUpdateRequired);
    }

    public SetupCommand getSetupCommand() {
        return mCurrentSetupCommand;
    }

    public synchronized void setShouldLaunchAccessibility(boolean shouldLaunchAccessibility) {
        mShouldLaunchAccessibility = shouldLaunchAccessibility;
    }
    
    /**
     * Only stored here; the login starts at the next handleSceneFinishedWithResult call.
     */
    public void setGmailAddressForAsyncLogin(String address) {
        mGmailAddressPendingLogin = address;
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * activity. msg.what is a LoginStatus ordinal, msg.obj the address, and msg.arg1 the Play
     * services error code. PERMISSION_REQUIRED keeps the dialog up for the permission activity
     * whose result re-runs the login. Only SUCCESS advances setup; other statuses dismiss the
     * dialog and leave the address pending.
     */
    private Handler handleGmailLogin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String address = (String) msg.obj;
            boolean dismissDialog = true;

            switch(Gmail.LoginStatus.values()[msg.what]) {
            case PERMISSION_REQUIRED:
                dismissDialog = false;
                break;
            case PLAY_AVAILABILITY_ERROR:
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(msg.arg1, SetupActivity.this, 0);
                dialog.show();
                break;
            case SUCCESS:
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Login success!");
                enableGmailSyncPref(address);
                break;
            case CREDENTIALS_FAILED:
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Credentials failed");
                break;
            case UNKNOWN_ERROR:
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Unknown Error");
                break;
            }

            if (dismissDialog) {
                if(mLoggingInDialog != null && mLoggingInDialog.isShowing()) {
                    mLoggingInDialog.dismiss();
                }
            }
        }
    };

    /**
     * The dialog is created once and then reused on later attempts. Gmail.validateNewAccount runs
     * on a new thread, and its outcome reaches handleGmailLogin as a Message.
     */
    public void showGmailLoginDialogForAddress(final String address) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "SetupActivity handling pending Gmail address for login");

        mActivityHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoggingInDialog == null) {
                    mLoggingInDialog = new ProgressDialog(SetupActivity.this);
                    mLoggingInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    String loggingInText = getResources().getText(R.string.gmail_pref_lstnr_logging_in).toString();
                    mLoggingInDialog.setMessage(loggingInText);
                }
    
                Thread progThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Gmail.validateNewAccount(SetupActivity.this, handleGmailLogin, address);
                    }
                });
    
                mLoggingInDialog.show();
                progThread.start();
            }
        });
    }
    
    /**
     * Turns on default email notifications and the per-address key, for example
     * "pref_key_gmail_notifications_" followed by the address. The pending address is cleared
     * before the GMAIL result is reported, otherwise handleSceneFinishedWithResult would start the
     * login again instead of advancing. If the preferences are null, only a log line is written
     * and the scene does not finish.
     */
    public void enableGmailSyncPref(final String address) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
        if(prefs == null) {
            DebugUtils.dlog("crap", "SharedPreferences was null");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_key_default_email_notifications", true);

            String baseKey = "pref_key_gmail_notifications_";
            editor.putBoolean(baseKey+address, true);

            editor.apply();

            mActivityHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "All done with the Gmail login! Cleaning up");
                    mGmailAddressPendingLogin = null;
                    handleSceneFinishedWithResult(SetupSceneType.GMAIL, SetupSceneState.SceneResult.SUCCESS);
                }
            });
        }
    }

    /**
     * Removes the three named runnables from the Bluetooth queue; called on pause, on teardown,
     * and before each new scheduling, so at most one of them is queued at a time.
     */
    public void purgeAnyScheduledBluetoothCallbacks() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Purging BT callbacks");
        if (mBluetoothConnectionHandler == null) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Handler already reset");
        } else {
            mBluetoothConnectionHandler.removeCallbacks(mBTConnectionRunnable);
            mBluetoothConnectionHandler.removeCallbacks(mBTConnectionTimeoutRunnable);
            mBluetoothConnectionHandler.removeCallbacks(mConnectToBondedPebbleRunnable);
        }
    }

    public void tryConnectToBondedPebbleInBackground() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "tryConnectToBondedPebbleInBackground");

        if (mBluetoothConnectionHandler == null) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Handler already reset");
        } else {
            purgeAnyScheduledBluetoothCallbacks();
            mBluetoothConnectionHandler.post(mConnectToBondedPebbleRunnable);
        }
    }
    
    public void tryConnectionAfterPeriod(long periodMs) {
        if (mBluetoothConnectionHandler == null) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Handler already reset");
        } else {
            purgeAnyScheduledBluetoothCallbacks();            
            mBluetoothConnectionHandler.postDelayed(mBTConnectionRunnable, periodMs);
        }
    }
    
    /**
     * Set by tryAsyncConnectionToDeviceAfterPeriod just before scheduling; mBTConnectionRunnable
     * throws if it is still null when it runs.
     */
    private BluetoothDevice mTargetBluetoothDevice = null;
    /**
     * Clears the no-auto-connect preference, then connects. If a connection attempt is already in
     * progress, it sets the ignore flag, disconnects, and connects 1500 ms later, clearing the
     * flag at that point. The 20000 ms timeout is counted from this run, so it includes that 1500
     * ms delay.
     */
    private final Runnable mBTConnectionRunnable = new Runnable() {
        public void run() {
            if (mBluetoothConnectionHandler == null) {
                DebugUtils.wlog("PblAndroid", "Skipping connection attempt, activity has been paused");
                return;
            }
            
            if (mTargetBluetoothDevice == null)
                throw new RuntimeException("Null target BT device");

            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Executing BT-CXN timer task to " + mTargetBluetoothDevice.getAddress());
            PebblePreferences.pebblePreferences().setDontAutoConnect(false);

            if (PebbleConnection.isConnecting()) {
                DebugUtils.wlog("PblAndroid", "Already connecting; send disconnect and postDelayed() connect");
                setIgnoreConnectionStateBroadcast(true);
                DeviceUtils.disconnectPebble(SetupActivity.this);
                mBluetoothConnectionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugUtils.wlog("PblAndroid", "Delayed connect..");
                        setIgnoreConnectionStateBroadcast(false);
                        DeviceUtils.connectToDevice(SetupActivity.this, mTargetBluetoothDevice, 0);                        
                    }
                }, 1500);
            } else {
                DebugUtils.wlog("PblAndroid", "Not already connecting; connect");
                DeviceUtils.connectToDevice(SetupActivity.this, mTargetBluetoothDevice, 0);
            }
            
            mBluetoothConnectionHandler.postDelayed(mBTConnectionTimeoutRunnable, 20000);
        }
    };

    /**
     * If the watch is still not connected when the timeout fires, it turns off automatic
     * reconnection, asks the service to disconnect, and shows a toast on the activity handler's
     * thread; the scene is not changed here.
     */
    private final Runnable mBTConnectionTimeoutRunnable = new Runnable() {
        public void run() {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Executing BT reconnection timeout");
            if (!PebbleConnection.isConnected()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Device is not connected");
                PebblePreferences.pebblePreferences().doNotAutomaticallyReconnect();
                final Intent i = new Intent("com.elmetor.action.DISCONNECT");
                getApplicationContext().startService(i);
                if (mActivityHandler != null) {
                    mActivityHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Failed to connect", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };
    
    /**
     * Reads bonded devices on the Bluetooth thread, waits two seconds, then decides on the
     * activity handler's thread. With none it shows the turn-on subscene; with exactly one it
     * connects to it at once; with more it stores the list for the chooser subscene. Results are
     * discarded if the connection fragment is no longer the current scene.
     */
    private final Runnable mConnectToBondedPebbleRunnable = new Runnable() {
        public void run() {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Querying bonded Pebbles in BG");

            if (mBluetoothConnectionHandler == null) {
                DebugUtils.wlog("PblAndroid", "Skipping check for bonded Pebbles, activity has been paused");
            } else {
                final List<BluetoothDevice> bondedPebbles = BluetoothCompatibilityHacks.getBondedPebbles(PebbleBluetoothAdapter.getBondedDevices());
                final boolean werePebblesFound = (bondedPebbles != null && !bondedPebbles.isEmpty());

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignoreMe) {
                    DebugUtils.logException(ignoreMe);
                }

                if (mActivityHandler != null) {
                    mActivityHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "mGetBondedPebbles now on main UI thread");
                            /* Do not allow the callback if there's been a scene switch
                             * This will cause undefined behaviour if left unchecked.
                             * If scene is switched, new scene runnable may be launched prior to
                             * execution of runnable from invocation of the prior scene  
                             */
                            boolean thisIsAStaleRunnableFromADeadScene = !(getCurrentSceneFragment() instanceof SetupPebbleConnectionFragment);
                            if (thisIsAStaleRunnableFromADeadScene) {
                                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Get bonded Pebbles task finished, but is now stale");
                            } else {                            
                                if (!werePebblesFound) {
                                    Toast.makeText(getApplicationContext(), "No previously connected Pebbles found", Toast.LENGTH_LONG).show();
                                    
                                    internalSwitchScene(R.layout.fragment_checking_for_bonded_pebbles, R.layout.onboard_scn_turn_on_pebble, null);

                                } else {
                                    if (bondedPebbles.size() == 1) {
                                        /* Automatically connect to the single, found Pebble */
                                        final BluetoothDevice chosenOne = bondedPebbles.get(0);
                                        Toast.makeText(SetupActivity.this, "Connecting to " + chosenOne.getName(), Toast.LENGTH_LONG).show();
                                        
                                        internalSwitchScene(R.layout.fragment_checking_for_bonded_pebbles, R.layout.connecting_dialog_fragment, null);
                                        
                                        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Submitting job to connect to: " + chosenOne.getName());
                                        tryAsyncConnectionToDeviceAfterPeriod(chosenOne, 0);
                                        
                                    } else {
                                        /* Ask the user which one to connect to */
                                        mCachedBondedPebbles = bondedPebbles;

                                        internalSwitchScene(R.layout.fragment_checking_for_bonded_pebbles, R.layout.onboard_connect_bonded_pebble_results, null);
                                        
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Stores the target before scheduling, because mBTConnectionRunnable reads it when it runs;
     * scheduling purges any earlier queued attempt or timeout.
     */
    public void tryAsyncConnectionToDeviceAfterPeriod(BluetoothDevice device, long periodMs) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Trying to connect to device: " + device.getAddress());
        mTargetBluetoothDevice = device;
        tryConnectionAfterPeriod(periodMs);
    }
    
    /**
     * Null until the bonded-device check finds more than one device; it is then set on the main
     * thread before the chooser subscene is shown.
     */
    List<BluetoothDevice> getCachedBondedPebbles() {
        return mCachedBondedPebbles;
    }

    private List<BluetoothDevice> mCachedBondedPebbles = null;




    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean handled = false;
        switch(keycode) {
        case KeyEvent.KEYCODE_MENU:
            handled = true;
            break;
        default:
            handled = super.onKeyDown(keycode, e);
            break;
        }

        return handled;
    }

    /**
     * The foreground flag stands in for "state not yet saved", the condition under which fragment
     * transactions can still be committed.
     */
    private boolean isSafeToCommitFragmentTransaction() {
        return mIsInForeground;
    }




}
