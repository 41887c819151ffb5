/*
 * Runs the onboarding flow as a pager of six pre-built scene fragments that the user cannot swipe
 * between. Scenes change only through jumpToScene, which posts internalSwitchScene to the activity
 * handler, or through a Timer whose switches are held back while the activity is paused and
 * replayed in onResume. From onResume to onPause the activity is registered on the bus, with two
 * local broadcast receivers and as a Bluetooth discovery and pairing listener; it turns
 * connection, pairing, scan and firmware notices into bus events that the scene fragments handle.
 * onCreate restores the scene and subscene from the launching intent or the saved state, using a
 * static launch counter to choose between them.
 */
package com.elmetor.android.ui.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.events.BluetoothDiscoveryFinishedEvent;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateCompletedOkEvent;
import com.elmetor.android.events.FirmwareUpdateErrorEvent;
import com.elmetor.android.events.FirmwareUpdateProgressEvent;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.interfaces.IDialogFragmentLifeMonitor;
import com.elmetor.android.model.CheckFirmwareUpdateResult;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.ui.AbstractPebbleActivity;
import com.elmetor.android.ui.MainActivity;
import com.elmetor.android.util.PebblePreferences;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Base activity that manages all (sub)-views for the on-boarding process.
 * Controls the top-level view-pager scene pager, the hierarchy of subscenes
 * for each 'scene', and manages all the broadcast receivers and event-bus
 * handlers for events handled synchronously.
 */
public class PebbleOnboardingBaseActivity extends AbstractPebbleActivity implements IBluetoothDiscoveryListener,
                                                                                        IBluetoothPairingStateListener,
                                                                                        IDialogFragmentLifeMonitor
{
    // Debug switch.
    public static boolean DEBUG_SWITCH_PREVENT_LAST_KNOWN_PEBBLE_CONNECT = true;

    /**
     * On retry the dialog dismisses itself, then tells the hosting activity through
     * IDialogFragmentLifeMonitor, as if the user had closed it; the activity then schedules a
     * switch to scene two. Any exception in that path is swallowed, for example when the activity
     * does not implement the interface or is null.
     */
    public static class NoPebbleConnectionDialogFragment extends DialogFragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.onb_no_connection_dialog, container);

            Button mRetryButton = (Button) view.findViewById(R.id.onb_noconndlg_btn_retry);

            // With no retry button in the layout, the dialog shows without any retry action.
            if(mRetryButton != null)
            {
                mRetryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // Act like we've been dismissed.
                        try
                        {
                            // The activity matches this reference by identity against its
                            // mNoConnectionDialogFragment field.
                            NoPebbleConnectionDialogFragment thisFragRef = NoPebbleConnectionDialogFragment.this;

                            // The activity is looked up before dismiss so that it is resolved
                            // while the fragment is still attached.
                            IDialogFragmentLifeMonitor monitor = (IDialogFragmentLifeMonitor) NoPebbleConnectionDialogFragment.this
                                    .getActivity();

                            NoPebbleConnectionDialogFragment.this.dismiss();

                            monitor.dismissedDialog(thisFragRef);
                        }
                        catch (Exception e)
                        {
                            // ignore...
                        }
                    }
                });

            }

            return (view);
        }

    }

    /**
     * The no-connection dialog currently shown, or null. showNoConnectDialog sets it, and
     * dismissedDialog clears it only when the dismissed dialog is this same instance.
     */
    protected DialogFragment mNoConnectionDialogFragment;

    /**
     * Holds the receivers registered in onResume so that onPause can unregister exactly those. It
     * is created in onCreate, so it exists before the first onResume.
     */
    private List<BroadcastReceiver> mActiveBroadcastReceivers;

    /**
     * The initializers give usable defaults from the module and static accessors; when the inject
     * adapter runs, it overwrites all three fields.
     */
    @Inject
    Bus bus = PebbleModule.provideBus();

    @Inject
    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();

    @Inject
    Gson gson = PebbleModule.provideGson();

    /**
     * Set to true in onSaveInstanceState and back to false in onResume, not in onPause. The timer
     * task reads it to decide between switching now and deferring.
     */
    private boolean isPaused = false;
    /**
     * A deferred scene switch: the flag and the two ids are written by the timer task and consumed
     * once by onResume.
     */
    private boolean jumpToSceneOnResume = false;
    private int resumeToSceneId;
    private int resumeToSubsceneId;

    /**
     * Both are created in onCreate; every scene lookup and page change goes through them.
     */
    ViewPager mPager = null;
    OnboardingScenePagerAdapter mOnboardScenePagerAdapter = null;

    // Timer used to perform delayed scene switches.
    protected Timer mSceneSwitchDelayTimer = null;

    /**
     * Schedules a one-shot task on the timer thread after msDelay milliseconds. The task never
     * touches views itself; jumpToScene posts the switch to the activity handler. If the timer is
     * null, as after onDestroy, the request is logged and dropped.
     */
    protected void switchSceneViaTimer(final int newSceneId, final int newSubsceneId, int msDelay)
    {
        if(mSceneSwitchDelayTimer == null)
        {
            Log.e("POBA", "switchSceneViaTimer: timer's null, but we tried to schedule: "
                    + newSceneId + " " + newSubsceneId + " " + msDelay);
            return;
        }

        mSceneSwitchDelayTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Has activity been paused. If so it's not wise to switch scenes now, since that will modify the activity
                // stack state and in the 'saved' instance state that gets saved when UI is paused, the scene-switch that
                // happens while UI's paused won't be remembered, and thus on resume we may end up with the wrong scene shown
                // or behavior...
                if (!isPaused)
                    jumpToScene(newSceneId, newSubsceneId);
                else
                {
                    // defer
                    jumpToSceneOnResume = true;
                    // Only the latest deferred request is kept: a second switch that fires while
                    // paused overwrites the first one's ids.
                    resumeToSceneId = newSceneId;
                    resumeToSubsceneId = newSubsceneId;
                }
            }
        }, msDelay);
    }

    /**
     * Static, so every instance in the process shares it; onSaveInstanceState writes it into the
     * bundle so onCreate can tell whether that bundle is older than the launching intent.
     */
    public static long getCurrentLaunchCounter()
    {
        return (sLaunchCount);
    }

    /**
     * Logging helper that maps the thirteen scene and subscene layouts to readable labels; any
     * other id gives "(invalid)".
     */
    public static String dbgSceneIdToString(final int layoutId)
    {
        switch(layoutId)
        {
            case R.layout.onboard_scn_one:
                return ("scene 1");
            case R.layout.onboard_scn_two:
                return ("scene 2");
            case R.layout.onboard_scn_two_1:
                return ("scene 2.1");
            case R.layout.onboard_scn_two_2:
                return ("scene 2.2");
            case R.layout.onboard_scn_three:
                return ("scene 3");
            case R.layout.onboard_scn_three_1:
                return ("scene 3.1");
            case R.layout.onboard_scn_three_2:
                return ("scene 3.2");
            case R.layout.onboard_scn_four:
                return ("scene 4");
            case R.layout.onboard_scn_four_1:
                return ("scene 4.1");
            case R.layout.onboard_scn_five:
                return ("scene 5");
            case R.layout.onboard_scn_five_1:
                return ("scene 5.1");
            case R.layout.onboard_scn_six:
                return ("scene 6");
            case R.layout.onboard_scn_six_1:
                return ("scene 6.1");
            default:
                return ("(invalid)");
        }
    }

    /**
     * A 1-based order over all thirteen layouts, subscenes included, with 0 for an unknown id. The
     * pager's getItemSequenceNumByLayoutId is different: it is 0-based over the six main scenes
     * only and gives -1 for an unknown id. For example, onboard_scn_three gives 5 here but pager
     * index 2.
     */
    public static int sceneIdToSceneSequence(final int layoutId) {
        switch (layoutId) {
            case R.layout.onboard_scn_one:
                return 1;
            case R.layout.onboard_scn_two:
                return 2;
            case R.layout.onboard_scn_two_1:
                return 3;
            case R.layout.onboard_scn_two_2:
                return 4;
            case R.layout.onboard_scn_three:
                return 5;
            case R.layout.onboard_scn_three_1:
                return 6;
            case R.layout.onboard_scn_three_2:
                return 7;
            case R.layout.onboard_scn_four:
                return 8;
            case R.layout.onboard_scn_four_1:
                return 9;
            case R.layout.onboard_scn_five:
                return 10;
            case R.layout.onboard_scn_five_1:
                return 11;
            case R.layout.onboard_scn_six:
                return 12;
            case R.layout.onboard_scn_six_1:
                return 13;
            default:
                return 0;
        }
    }

    /**
     * The intent carries no counter or scene extras, so onCreate gets no scene from it and falls
     * back to saved state, if any, or else the pager's first page.
     */
    public static void beginOnboardSequence(final Activity baseActivity)
    {
        Intent i = new Intent(baseActivity, PebbleOnboardingBaseActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(i);

    }

    /**
     * Starts the activity from the application context rather than an activity; Android requires
     * FLAG_ACTIVITY_NEW_TASK for a non-activity context.
     */
    public static void beginOnboardSequenceViaSystem()
    {
        Intent i = new Intent(PebbleApplication.getAppContext(), PebbleOnboardingBaseActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PebbleApplication.getAppContext().startActivity(i);
    }

    /**
     * Starts at 0 in each process and is incremented once per onCreate, after the intent and saved
     * counters have been compared.
     */
    static private long sLaunchCount = 0;
    /**
     * Key for the launch counter, in both intent extras and saved state; a missing value reads as
     * 0.
     */
    public static final String PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER = "PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER";
    /**
     * Key for the main scene layout id; the subscene id uses the literal key
     * "ONBOARD_SCENE_FRAG_SAVED_ID" in both places.
     */
    public static final String PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID = "PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("POBA", "+++++++++++++++++ onCreate");

        // A fresh list for each instance; onResume fills it.
        mActiveBroadcastReceivers = new ArrayList<BroadcastReceiver>();

        /* If we were previously alive, and must be re-initialized due to changes in the system state (like orientation)
         * then our timer may still be running. We need to kill it, and establish a new one.
         */
        if (mSceneSwitchDelayTimer != null) {
            // Cancelling drops any switch scheduled earlier, so a stale task cannot fire into the
            // new layout.
            mSceneSwitchDelayTimer.cancel();
            mSceneSwitchDelayTimer.purge();
        }

        // A Timer runs its tasks on its own background thread, which is why switchSceneViaTimer
        // routes through jumpToScene rather than touching the pager.
        mSceneSwitchDelayTimer = new Timer();

        setContentView(R.layout.onboard_scn_pager);

        // The adapter builds all six scene fragments in its constructor, so getItemByLayoutId can
        // configure a fragment before the pager ever shows it.
        mOnboardScenePagerAdapter = new OnboardingScenePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.onb_scene_viewpgr_pager);
        mPager.setAdapter(mOnboardScenePagerAdapter);

        // Squash manual paging by consuming all touch events on the pager.
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes every touch, so the page changes only through
                // setCurrentItem.
                return (true);
            }
        });

        /*
         * Restore state as best we can to where we were, either from the launching intent or from the saved instance.
         */

        Integer paramScenePageId = null;
        Integer paramSubsceneId = null;

        Intent launchingIntent = getIntent();

        // Both counters default to 0, so when neither source has one, the tie goes to the intent.
        long intentBasedLaunchPriority = 0;
        long savedStateBasedLaunchPriority = 0;

        if (launchingIntent != null)
            intentBasedLaunchPriority =  launchingIntent.getLongExtra(PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER, 0);

        if (savedInstanceState != null)
            savedStateBasedLaunchPriority = savedInstanceState.getLong(PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER, 0);

        /*
            Based on how the activity has been launched, our saved-launch counter may be stale, indicating an old saved-instance
            that we're trying to resume from. Compare with our current launch count, to make sure that our launch count is newer.
         */

        if (intentBasedLaunchPriority >= savedStateBasedLaunchPriority)
        {
            // Runs only when the intent's counter is at least the saved one. For example, intent 2
            // against saved 3 skips this and the saved bundle is used below; intent 3 against
            // saved 3 takes this branch. A missing extra leaves the id null.
            paramScenePageId = (launchingIntent.hasExtra(PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID)) ? launchingIntent
                    .getIntExtra(PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID, 0) : null;
            paramSubsceneId = (launchingIntent.hasExtra("ONBOARD_SCENE_FRAG_SAVED_ID")) ? launchingIntent
                    .getIntExtra("ONBOARD_SCENE_FRAG_SAVED_ID", 0) : null;
        }

        // increment our launch counter here to guarantee uniqueness of each successive activation.
        ++sLaunchCount;

        // The saved state is used whenever the intent gave no scene id, even when the intent's
        // counter won the comparison above.
        if(paramScenePageId == null)
        {
            if (savedInstanceState != null)
            {
                if (savedInstanceState.containsKey(PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID))
                {
                    paramScenePageId = savedInstanceState.getInt(PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID);

                    if (savedInstanceState.containsKey("ONBOARD_SCENE_FRAG_SAVED_ID"))
                        paramSubsceneId = savedInstanceState.getInt("ONBOARD_SCENE_FRAG_SAVED_ID");
                }
            }
        }

        if(paramScenePageId != null)
        {
            // A 0-based index among the six main scenes, or -1 when the id is not one of them,
            // such as a subscene layout.
            int pageSequenceNum = mOnboardScenePagerAdapter.getItemSequenceNumByLayoutId(paramScenePageId);

            // Any parameterized sub-scene?
            if (paramSubsceneId != null)
            {
                // Get scene fragment -before- it's actually set active, some setup needs to be done.
                OnboardGenericBaseFragment f = (OnboardGenericBaseFragment) mOnboardScenePagerAdapter
                        .getItemByLayoutId(paramScenePageId);

                if (f != null)
                {
                    Log.d("POBA", "+++++++++++++++++ onCreate: fragment.setCurrentlySelectedSubsceneId(" + dbgSceneIdToString
                            (paramSubsceneId) + ")");
                    // The subscene is set before the page is selected so the fragment opens on it;
                    // unlike internalSwitchScene, updateToCurrentlySelectedSubscene is not called
                    // here.
                    f.setCurrentlySelectedSubsceneId(paramSubsceneId);
                }
            }

            Log.d("POBA", "+++++++++++++++++ onCreate: mPager.setCurrentItem( seq = " + pageSequenceNum + " , " +
                    dbgSceneIdToString(paramScenePageId) + ")");
            mPager.setCurrentItem(pageSequenceNum);
        }

        // Up navigation is enabled although the bar is hidden; onOptionsItemSelected handles
        // android.R.id.home if it arrives.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("POBA", "+++++++++++++++++ onNewIntent");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("POBA", "+++++++++++++++++ onPause");

        // Undoes every registration made in onResume, so the bus, the receivers and the listeners
        // stay paired across pause/resume cycles. isPaused is not set here.
        unregisterBroadcastReceivers();
        bus.unregister(this);

        BluetoothSystemReceiver.removeDirectRefDiscoveryListener(this);
        BluetoothSystemReceiver.removeDirectRefPairingStateListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // mark us no longer paused.
        isPaused = false;

        Log.d("POBA", "+++++++++++++++++ onResume");

        // ensure bluetooth is enabled
        MainActivity.checkBluetoothAvailable(this);

        OnboardingRecords.reload();

        // The bus, the receivers and the listeners are attached before any deferred switch is
        // replayed, so the target scene sees events from the start.
        bus.register(this);

        registerBroadcastReceivers();

        BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
        BluetoothSystemReceiver.attachDirectRefPairingStateListener(this);

        // Replays at most one switch that the timer deferred while paused, then clears the flag so
        // it runs only once.
        if(jumpToSceneOnResume)
        {
            jumpToSceneOnResume = false;
            jumpToScene(resumeToSceneId, resumeToSubsceneId);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("POBA", "+++++++++++++++++ onDestroy");

        // Cancelling and nulling the timer makes later switchSceneViaTimer calls log and return;
        // scheduling on a cancelled Timer would throw IllegalStateException.
        if (mSceneSwitchDelayTimer != null) {
            mSceneSwitchDelayTimer.cancel();
            mSceneSwitchDelayTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 87 clears the inherited unackedBluetoothEnableIntent flag; any code other
        // than this and the Gmail auth code is ignored.
        if (requestCode == 87)
        {
            // The user has finished dealing with enabling bluetooth.
            unackedBluetoothEnableIntent = false;
        }
        else if (requestCode == Gmail.REQUEST_CODE_AUTH)
        {
            // The lookup returns the adapter's pre-built scene five fragment; the null check
            // covers a missing mapping.
            OnboardSceneFiveFragment sceneFive = (OnboardSceneFiveFragment) mOnboardScenePagerAdapter
                    .getItemByLayoutId(R.layout.onboard_scn_five);

            if (sceneFive != null)
                sceneFive.onGmailAuthActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Saves the current page's main scene id, its selected subscene id and the launch counter.
     * Each id is written only when the adapter returns a non-null value, which it does not for an
     * out-of-range index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // mark us as paused as if we've had a call to onPause(). While paused we should -not- change any state,
        // up to and including scene-switches, until we resume. So, such a request is remembered, and the scene
        // switch happens during our resume phase.
        isPaused = true;

        Log.d("POBA", "+++++++++++++++++ onSaveInstanceState");

        // The pager index is turned back into layout ids so that onCreate can restore by id, not
        // by position.
        int indexOfScenePage = mPager.getCurrentItem();

        Integer sceneId = mOnboardScenePagerAdapter
                .getItemLayoutIdBySequenceNum(indexOfScenePage);
        Integer subSceneId = mOnboardScenePagerAdapter
                .getItemSubsceneLayoutIdBySequenceNum(indexOfScenePage);

        if (sceneId != null)
        {
            Log.d("POBA", "+++++++++++++++++ onSaveInstanceState: saving sceneId " + dbgSceneIdToString(sceneId));
            outState.putInt(PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID, sceneId);
        }
        if (subSceneId != null)
        {
            Log.d("POBA", "+++++++++++++++++ onSaveInstanceState: saving subSceneId " + dbgSceneIdToString(subSceneId));
            outState.putInt("ONBOARD_SCENE_FRAG_SAVED_ID", subSceneId);
        }

        // The value saved already includes this instance's increment, so an intent carrying a
        // lower counter is treated as older than this bundle.
        outState.putLong(PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER, getCurrentLaunchCounter());

    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes the activity directly; it always opens the skip-onboarding dialog.
        showSkipOnboardingDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	int id = item.getItemId();

        // Home returns to MainActivity with CLEAR_TOP and NEW_TASK, the same flags the onboarding
        // launchers use.
        if (id == android.R.id.home) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return(true);
        }

        return (super.onOptionsItemSelected(item));
    }

    // Jump to scene only, using the scene id as the subscene too.
    public void jumpToScene(final int sceneId)
    {
        // Posting to the inherited mActivityHandler lets this be called from any thread, the timer
        // thread included; the switch happens after this method returns.
        mActivityHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                internalSwitchScene(sceneId, sceneId);
            }
        });
    }

    // Jumps to the main scene, and also asks for a jump to a subscene within the new scene.
    public void jumpToScene(final int sceneId, final int subsceneId)
    {
        // Same posting as the one-argument form; subsceneId must be a subscene of sceneId for the
        // fragment to show it.
        mActivityHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                internalSwitchScene(sceneId, subsceneId);
            }
        });
    }

    /**
     * Sets and applies the fragment's subscene before changing the page, so the page appears
     * already on the right subscene. An id that is not a main scene gives -1 and the call does
     * nothing: jumpToScene(onboard_scn_two_1) alone changes nothing, while
     * jumpToScene(onboard_scn_two, onboard_scn_two_1) works.
     */
    private void internalSwitchScene(final int sceneId, final int subsceneId)
    {
        int sequenceNumForScene = mOnboardScenePagerAdapter.getItemSequenceNumByLayoutId(sceneId);

        if (sequenceNumForScene >= 0)
        {
            // Get scene fragment -before- it's actually set active, some setup needs to be done.
            OnboardGenericBaseFragment f = (OnboardGenericBaseFragment) mOnboardScenePagerAdapter.getItemByLayoutId(sceneId);

            if (f != null)
            {
                f.setCurrentlySelectedSubsceneId(subsceneId);
                f.updateToCurrentlySelectedSubscene();
            }

            mPager.setCurrentItem(sequenceNumForScene);
            // postInvalidate asks the pager to redraw and may be called off the UI thread.
            mPager.postInvalidate();
        }
    }

    /**
     * Returns false for a null fragment; otherwise it compares with equalsScene against the
     * fragment at the pager's current index.
     */
    public boolean isCurrentScene(OnboardGenericBaseFragment f)
    {
        return ((f == null) ? false : (f.equalsScene((OnboardGenericBaseFragment) mOnboardScenePagerAdapter
                .getItem(mPager.getCurrentItem()))));
    }

    @Override
    public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid)
    {
        // Ignorable here, we await the discovery finished results.
    }

    @Override
    public void onEntDiscovered(BTEntity ent)
    {
        // Nothing to do here.
    }

    @Override
    public void onStartedBasicScan()
    {
        // Nothing to do here.
    }

    /**
     * Of the four discovery callbacks, only the end of a basic scan is passed on; the other three
     * do nothing.
     */
    @Override
    public void onFinishedBasicScan()
    {
        // Post to the bus ourselves and then handle it in the scene fragment.
        bus.post(new BluetoothDiscoveryFinishedEvent(Constants.BluetoothDiscoveryType.BASIC));
    }

    /**
     * Returns null for any id that is not one of the six main scene layouts.
     */
    public OnboardGenericBaseFragment getSceneFragmentByLayoutId(int id)
    {
        Fragment f = mOnboardScenePagerAdapter.getItemByLayoutId(id);
        OnboardGenericBaseFragment g = null;

        if (f != null)
        {
            try
            {
                g = (OnboardGenericBaseFragment) f;
            }
            catch (ClassCastException e)
            {

            }
        }

        return (g);

    }

    //
    // IBluetoothPairingStateListener...
    // We take pairing callbacks and publish events about
    // the basic state change of the Pebble we now have bonded over bluetooth.
    //

    @Override
    public void onPairingInitiated(String btAddress)
    {
        // In each pairing event the actual state is UNKNOWN and the pairing step goes in the
        // desired-state slot, so subscribers must read the second state to tell pairing events
        // apart.
        bus.post(new ConnectionChangedEvent(btAddress,
                // unknown since we haven't done a connect.
                                    Constants.PebbleConnectionState.UNKNOWN,
                                    Constants.PebbleConnectionState.CREATED_PAIRING_REQUEST));
    }

    @Override
    public void onPairingCancelled(String btAddress)
    {
        bus.post(new ConnectionChangedEvent(btAddress,
                // unknown since we haven't done a connect.
                                    Constants.PebbleConnectionState.UNKNOWN,
                                    Constants.PebbleConnectionState.CANCELLED_PAIRING_REQUEST));

    }

    @Override
    public void onPairedWith(String btAddress)
    {
        bus.post(new ConnectionChangedEvent(btAddress,
                // unknown since we haven't done a connect.
                                    Constants.PebbleConnectionState.UNKNOWN, Constants.PebbleConnectionState.PAIRED));
    }

    @Override
    public void onUnPairedWith(String btAddress)
    {
        bus.post(new ConnectionChangedEvent(btAddress,
                // unknown since we haven't done a connect.
                                    Constants.PebbleConnectionState.UNKNOWN,
                                    Constants.PebbleConnectionState.UNPAIRED));

    }

    /**
     * Non-static so it can post on the activity's bus. Every broadcast yields exactly one
     * ConnectionChangedEvent, with UNKNOWN states and an empty address filling in whatever could
     * not be read.
     */
    private class ConnectionStateBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String deviceBtAddress = null;
            Constants.PebbleConnectionState actualState = Constants.PebbleConnectionState.UNKNOWN;
            Constants.PebbleConnectionState desiredState = Constants.PebbleConnectionState.UNKNOWN;

            // A null action throws here and is caught, so the event still goes out with all
            // defaults.
            try
            {
                // If the action was a CONNECTION_FAILED, then fire our 'disconnected' event, otherwise
                // look at the various attributes to decide what to dispatch...
                if (intent.getAction().equals("com.elmetor.action.CONNECTION_FAILED"))
                {
                    // Failed connection should always transform into "disconnected".
                    actualState = Constants.PebbleConnectionState.DISCONNECTED;
                    deviceBtAddress = intent
                            .getStringExtra("com.elmetor.action.CONNECTION_FAILED.device_bt_address");
                }
                else if (intent.getAction().equals("com.elmetor.action.CONNECTION_CHANGED"))
                {
                    if (intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address"))
                        deviceBtAddress = intent
                                .getStringExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address");

                    // The int extra is used as an ordinal into the enum's values. A missing extra
                    // leaves the state UNKNOWN rather than ordinal 0. An out-of-range ordinal
                    // throws, is caught, and keeps whatever was parsed before it: for example,
                    // actual_state 99 still posts the address, with both states UNKNOWN.
                    if (intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state"))
                        actualState = Constants.PebbleConnectionState.values()[intent.getIntExtra(
                                                            "com.elmetor.action.CONNECTION_CHANGED.actual_state", 0)];

                    if (intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state"))
                        desiredState = Constants.PebbleConnectionState.values()[intent.getIntExtra(
                                                    "com.elmetor.action.CONNECTION_CHANGED.desired_state", 0)];
                }
            }
            catch (Exception e)
            {
                // ignore oddities in intent, if our data structure blows up it's our problem, not that of whoever
                // sent the intent.
            }

            // Publish the connection change on the bus.
            bus.post(new ConnectionChangedEvent((deviceBtAddress != null) ? deviceBtAddress : "", actualState,
                    desiredState));
        }
    }

    /**
     * Static, and takes the bus through its constructor; it updates the outer class's static
     * firmware fields and posts one bus event per known action. A null intent or an empty action
     * is ignored. Any other action throws; the filter in registerBroadcastReceivers lists the same
     * five actions.
     */
    private static class FirmwareUpdateBroadcastReceiver extends BroadcastReceiver
    {
        private final Bus mBus;

        private FirmwareUpdateBroadcastReceiver(Bus b)
        {
            mBus = b;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((intent != null) && (!Strings.isNullOrEmpty(intent.getAction())))
            {
                String action = intent.getAction();

                if ("com.elmetor.action.FW_UPDATE_AVAILABLE".equals(action))
                {
                    firmwareUpdateResult = intent.getParcelableExtra("FW_UPDATE_INFO");
                    firmwareUpdateCheckedAt = new Date();
                    // The event carries the cached manifest from FirmwareUpdateManifest, not the
                    // parcelable read from the intent.
                    mBus.post(new FirmwareUpdateAvailableEvent(FirmwareUpdateManifest.getCachedManifest()));
                }
                else if ("com.elmetor.action.FW_UP_TO_DATE".equals(action))
                {
                    firmwareUpdateResult = intent.getParcelableExtra("FW_UPDATE_INFO");
                    firmwareUpdateCheckedAt = new Date();
                    mBus.post(new FirmwareUpToDateEvent());
                }
                else if ("com.elmetor.action.FW_UPDATE_ERROR".equals(action))
                {
                    // Error and completion both clear the stored result but still stamp the check
                    // time.
                    firmwareUpdateResult = null;
                    firmwareUpdateCheckedAt = new Date();
                    mBus.post(new FirmwareUpdateErrorEvent());
                }
                else if ("com.elmetor.action.FW_UPDATE_PROGRESS".equals(action))
                {
                    // Progress is passed on as the raw strings, each null when its extra is
                    // missing; it changes neither static field.
                    String progValue = intent.getStringExtra("current");
                    String maxValue = intent.getStringExtra("max");

                    mBus.post(new FirmwareUpdateProgressEvent(progValue, maxValue));
                }
                else if ("com.elmetor.action.FW_UPDATE_OKCOMPLETE".equals(action))
                {
                    firmwareUpdateResult = null;
                    firmwareUpdateCheckedAt = new Date();
                    mBus.post(new FirmwareUpdateCompletedOkEvent());
                }
                else
                    throw (new RuntimeException("Don't know how to handle: " + action));
            }
        }
    }

    /**
     * Static, so it outlives the activity and is shared across instances; the firmware receiver
     * sets it to the time of the last available, up-to-date, error or completion broadcast.
     */
    static Date firmwareUpdateCheckedAt;
    /**
     * The result from the last available or up-to-date broadcast; error and completion set it back
     * to null.
     */
    static CheckFirmwareUpdateResult firmwareUpdateResult;

    /**
     * Creates new receiver objects on each resume and registers them with LocalBroadcastManager,
     * so only broadcasts sent within this process reach them; each is recorded for onPause.
     */
    private void registerBroadcastReceivers()
    {
        //
        // set-up to receive connection state broadcasts, so we can watch what connections are made or not...
        //
        BroadcastReceiver connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();
        IntentFilter connectionStateIntentFilter = new IntentFilter();
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_CHANGED");
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_FAILED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                                                    connectionStateBroadcastReceiver, connectionStateIntentFilter);

        mActiveBroadcastReceivers.add(connectionStateBroadcastReceiver);

        //
        // set-up to receive firmware-update related broadcasts...
        //
        IntentFilter fwUpdateIntentFilter = new IntentFilter();
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_AVAILABLE");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UP_TO_DATE");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_ERROR");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_PROGRESS");
        fwUpdateIntentFilter.addAction("com.elmetor.action.FW_UPDATE_OKCOMPLETE");

        BroadcastReceiver firmwareUpdateBroadcastReceiver = new FirmwareUpdateBroadcastReceiver(bus);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(firmwareUpdateBroadcastReceiver, fwUpdateIntentFilter);

        mActiveBroadcastReceivers.add(firmwareUpdateBroadcastReceiver);

    }

    /**
     * Clearing after unregistering leaves the list empty for the next onResume, and makes a second
     * call a no-op.
     */
    private void unregisterBroadcastReceivers()
    {
        for (BroadcastReceiver br : mActiveBroadcastReceivers)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(br);

        mActiveBroadcastReceivers.clear();
    }

    // Sends a firmware bundle to the watch; the service broadcasts its progress.
    public void invokeFirmwareUpdate(final Uri fwUriSpec)
    {
        // This activity is passed to sendBundle; the FW_UPDATE_* broadcasts that follow reach
        // FirmwareUpdateBroadcastReceiver while the activity is resumed.
        PebbleService.getInstance().sendBundle(fwUriSpec, this);
    }

    /**
     * A fixed set of six pages. The list maps pager index to fragment and the map maps main scene
     * layout id to fragment; both hold the same instances, which are created in the constructor.
     */
    public static class OnboardingScenePagerAdapter extends FragmentPagerAdapter
    {
        protected ArrayList<OnboardGenericBaseFragment>         mOnboardSceneSequenceListAccelerator = null;
        protected HashMap<Integer, OnboardGenericBaseFragment>  mOnboardSceneMapByLayoutId           = null;

        public OnboardingScenePagerAdapter(FragmentManager fm)
        {
            super(fm);

            // Pre-create all known scenes.
            createOnboardScenes();
        }

        /**
         * The order of the add calls sets the page order, index 0 to 5; the map has one key per
         * main scene layout only, never a subscene layout.
         */
        private void createOnboardScenes()
        {
            mOnboardSceneMapByLayoutId = new HashMap<Integer, OnboardGenericBaseFragment>();
            mOnboardSceneSequenceListAccelerator = new ArrayList<OnboardGenericBaseFragment>();

            OnboardGenericBaseFragment g = new OnboardSceneOneFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_one, g);
            mOnboardSceneSequenceListAccelerator.add(g);

            g = new OnboardSceneTwoFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_two, g);
            mOnboardSceneSequenceListAccelerator.add(g);

            g = new OnboardSceneThreeFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_three, g);
            mOnboardSceneSequenceListAccelerator.add(g);

            g = new OnboardSceneFourFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_four, g);
            mOnboardSceneSequenceListAccelerator.add(g);

            g = new OnboardSceneFiveFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_five, g);
            mOnboardSceneSequenceListAccelerator.add(g);

            g = new OnboardSceneSixFragment();
            mOnboardSceneMapByLayoutId.put(R.layout.onboard_scn_six, g);
            mOnboardSceneSequenceListAccelerator.add(g);

        }

        /**
         * An out-of-range position gives null instead of throwing.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            try
            {
                fragment = mOnboardSceneSequenceListAccelerator.get(position);
            }
            catch (Exception e)
            {
                // do -not- pass exceptions up into the android framework; return null instead.
            }

            return (fragment);
        }

        /**
         * Null for any id that is not a key, subscene layouts included.
         */
        public Fragment getItemByLayoutId(int sceneId)
        {
            Fragment fragment = null;

            try
            {
                fragment = mOnboardSceneMapByLayoutId.get(sceneId);
            }
            catch (Exception e)
            {
                // Probably bogus ID, just return null to signify a real failure.
            }

            return (fragment);
        }

        /**
         * Goes from id to fragment and then to that fragment's list index; -1 when either step
         * finds nothing.
         */
        public int getItemSequenceNumByLayoutId(int sceneId)
        {
            int seqNum = -1;
            OnboardGenericBaseFragment f = (OnboardGenericBaseFragment) getItemByLayoutId(sceneId);

            if (f != null)
                seqNum = mOnboardSceneSequenceListAccelerator.indexOf(f);

            return (seqNum);
        }

        /**
         * Returns the fragment's main subscene id, which onSaveInstanceState stores as the scene
         * id; null for an out-of-range index.
         */
        public Integer getItemLayoutIdBySequenceNum(int seqNum)
        {
            try
            {
                OnboardGenericBaseFragment f = mOnboardSceneSequenceListAccelerator.get(seqNum);

                if (f != null)
                    return (f.getMainSubsceneId());
            }
            catch (Exception e)
            {
                // Probably bogus seqNum, just return null to signify a real failure.
            }

            return (null);
        }

        /**
         * Returns the fragment's currently selected subscene id; null for an out-of-range index.
         */
        public Integer getItemSubsceneLayoutIdBySequenceNum(int seqNum)
        {
            try
            {
                OnboardGenericBaseFragment f = mOnboardSceneSequenceListAccelerator.get(seqNum);

                if (f != null)
                    return (f.getCurrentlySelectedSubsceneId());
            }
            catch (Exception e)
            {
                // Probably bogus seqNum, just return null to signify a real failure.
            }

            return (null);
        }

        /**
         * Always 6 once the constructor has run.
         */
        @Override
        public int getCount()
        {
            int rc = 0;

            try
            {
                rc = mOnboardSceneSequenceListAccelerator.size();
            }
            catch (Exception e)
            {
                // not really necessary if our array-list exists, but there if needed.
            }

            return (rc);
        }

    }

    /**
     * Lets scene fragments show a toast through the inherited displayToastNotification.
     */
    public void onboardingToast(final String toastMsg)
    {
        displayToastNotification(toastMsg);
    }

    /**
     * Only the no-connection dialog is acted on; any other dismissed dialog is ignored. The 200 ms
     * switch goes through the timer, so if the activity is paused by then, it is replayed on
     * resume.
     */
    @Override
    public void dismissedDialog(DialogFragment dialogFragmentObject)
    {
        if (dialogFragmentObject == mNoConnectionDialogFragment)
        {
            mNoConnectionDialogFragment = null;

            // Post the scene switch for 200ms from now, so the switch isn't too jarring.
            switchSceneViaTimer(R.layout.onboard_scn_two, R.layout.onboard_scn_two, 200);
        }
    }

    /**
     * Keeps at most one no-connection dialog on screen. A cached dialog that is still visible is
     * left alone; one that is not visible is dismissed, with any error swallowed, and then
     * replaced by a new one shown under the tag onb_noconndlg.
     */
    public void showNoConnectDialog()
    {
        /*
         * ensure the dialog's not already showing.
         */
        if (mNoConnectionDialogFragment != null)
        {
            /*
             * If the dialog is already visible, there's nothing to do. Otherwise our cached state has become
             * stale, and this is our 'fixup' case.
             */
            if (mNoConnectionDialogFragment.isVisible())
                return;

            try
            {
                /*
                 * The dialog is considered '-not- visible, so we bop it one last time with the dismiss call.
                 */
                mNoConnectionDialogFragment.dismiss();
            }
            catch (Exception e)
            {

            }

            /*
             * Sync ourselves to the dialog's state.
             */
            mNoConnectionDialogFragment = null;
        }

        FragmentManager fm = getSupportFragmentManager();

        mNoConnectionDialogFragment = new NoPebbleConnectionDialogFragment();
        mNoConnectionDialogFragment.show(fm, "onb_noconndlg");
    }

    /**
     * Each call builds a new skip dialog and passes it the injected preferences before showing it
     * under the tag onb_skip_dialog.
     */
    protected void showSkipOnboardingDialog()
    {
        SkipOnboardingDialogFragment skipDialogFragment = new SkipOnboardingDialogFragment();
        skipDialogFragment.setPreferences(mPreferences);
        FragmentManager fm = getSupportFragmentManager();
        skipDialogFragment.show(fm, "onb_skip_dialog");
    }

}
