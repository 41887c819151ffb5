package com.elmetor.android.redesign.ui;

import android.content.Intent;
import android.os.Bundle;

import com.elmetor.android.AppConfig;
import com.elmetor.android.R;
import com.elmetor.android.ui.SplashActivity;
import com.elmetor.android.ui.TutorialActivity;
import com.elmetor.android.ui.setup.SetupUtils;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeepLinkUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single activity that boots the app all the way up to the My Pebble page.
 * It steps through the states in {@link #STATE_LIST}: splash screen, deep linking,
 * setup flows and the tutorial.
 *
 * All "startActivity" calls should occur in {@link #startNextActivity()}, and the current
 * state is persisted in the preferences.
 *
 * To add an activity that this activity should launch:
 *     In {@link #startNextActivity()} --->> Call the activity you want to start next
 *     In {@link LaunchActivityState} --->> Add the state that you want
 */
public class LaunchActivity extends BaseActivity {
    /**
     * Preferences key for LaunchActivityState, stored as the state name
     */
    private static final String PREF_KEY_LAUNCH_ACTIVITY_STATE = "PREF_KEY_LAUNCH_ACTIVITY_STATE";

    /**
     * Order in which the launch states are stepped through
     */
    private static final List<LaunchActivityState> STATE_LIST = ImmutableList.<LaunchActivityState>builder().add(LaunchActivityState.values()).build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume later moves INIT to DEEP_LINK when this VIEW intent carries data.
        if (DeepLinkUtils.isDeepLinkIntent(getIntent())) {
            // Deeplink Intent, reset status so new activity will start
            resetLaunchActivity();
        }
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "LaunchActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "LaunchActivity onNewIntent");
        // onResume reads getIntent(), so the new intent must replace the old one first.
        setIntent(intent);
        resetLaunchActivity();
    }

    /**
     * Request and result codes are ignored. Any returning activity advances exactly one state, and
     * onResume then runs the loop from there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We got a result back from the last activity we started, continue on
        nextState();
    }

    /**
     * Every finish, including the one from the deep link branch, stores FINISHED and opens My
     * Pebble.
     */
    @Override
    public void finish() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "Finished!");
        setState(LaunchActivityState.FINISHED);
        UiUtils.launchMyPebble(this);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "LaunchActivity onResume");
        // Check if this is a re-launch due to deeplink, and reset appropriately
        Intent softRelaunchIntent = getIntent();
        if (softRelaunchIntent != null) {
            try {
                // getAction() may be null; the catch below absorbs that. This forces DEEP_LINK
                // from any state while the intent is kept. Clearing it with setIntent(null) after
                // handling is what stops the branch from repeating.
                if (softRelaunchIntent.getAction().equals(Intent.ACTION_VIEW)
                    && softRelaunchIntent.getData() != null ) {
                    //This is a deeplink, and our soft restart is because of persisted intent
                    setState(LaunchActivityState.DEEP_LINK);
                }
            } catch (Exception e) {
                // Intents without an action are ignored
            }
        }
        activityLoop();
    }

    @Override
    protected BaseFragment2 initializeFragment(int layoutContainerId) {
        return null;
    }

    @Override
    protected String getPageName() {
        return "Launch";
    }

    /**
     * Each pass either starts an activity and returns to wait for its result, or advances one
     * state. INIT and FINISHED start nothing, so INIT moves straight on to SPLASH. Reaching
     * FINISHED ends in finish().
     */
    private void activityLoop() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "Activity loop!");
        while (!startNextActivity()) {
            // By using a while loop, we can start the correct activity immediately once
            // ready, return when we are told to wait for something, and progress
            // through states otherwise
            if (!nextState()) {
                finish();
                break;
            }
        }
    }

    private boolean nextState() {
        // Only called in onActivityResult and activityLoop
        if (getState() == LaunchActivityState.FINISHED) {
            return false;
        }
        // STATE_LIST holds every constant, so idx is never -1. The FINISHED check above keeps idx
        // + 1 inside the list.
        int idx = LaunchActivity.STATE_LIST.indexOf(getState());
        setState(LaunchActivity.STATE_LIST.get(idx + 1));
        return true;
    }

    /**
     * The purpose of this function is to start the activity for the state
     * @return True if activity started, else false
     */
    private boolean startNextActivity() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "startNextActivity; state=" + getState().toString());
        boolean started = false;
        switch (getState()) {
            case SPLASH:
                hideConnectionFooter();
                setContentView(R.layout.splash_screen); // this gets rid of the flash of whatever is behind here before launching the splashactivity
                startActivityForResult(new Intent(this, SplashActivity.class), ActivityRequestCode.SPLASH.id);
                started = true;
                break;
            case DEEP_LINK:
                Utils.checkIncompatibleDevice(this);
                Set<DeepLinkUtils.PostDeepLinkHandlingSystemActionE> postDeepLinkHandlingActions = new HashSet<>();
                // If no deep link is handled, started stays false and the loop moves on to SETUP.
                if (DeepLinkUtils.handleDeepLinksIfAny(this, getIntent(), postDeepLinkHandlingActions)) {
                    // Deep link handling launched an activity for us we are done
                    setIntent(null);
                    // INIT is stored before starting a fresh LaunchActivity, so that instance
                    // begins from the splash screen.
                    if (postDeepLinkHandlingActions.contains(DeepLinkUtils.PostDeepLinkHandlingSystemActionE.CommandDoRestart)) {
                        // Restart the launch sequence from the beginning
                        setState(LaunchActivityState.INIT);
                        startActivity(new Intent(this, LaunchActivity.class));
                    }
                    if (DeepLinkUtils.didStartActivityFromDeepLink()) {
                        // The deep link we had started an internal activity
                        finish();
                    }
                    started = true;
                }
                break;
            case SETUP:
                SetupCommand command = SetupUtils.getSetupCommand();
                boolean shouldLaunchSetup = (command != null);
                if (shouldLaunchSetup) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Should launch setup");
                    SetupUtils.launchSetupWithCommand(this, command);
                    started = true;
                } else {
                    // With no setup command, nextState in the loop then steps from TUTORIAL to
                    // FINISHED. TUTORIAL is started only when stepping on from SETUP.
                    setState(LaunchActivityState.TUTORIAL);
                }
                break;
            case TUTORIAL:
                startActivityForResult(new Intent(this, TutorialActivity.class), ActivityRequestCode.TUTORIAL.id);
                started = true;
                break;
            default:
                // Nothing to start for the other states
                break;
        }
        return started;
    }

    /**
     * The state is re-read from preferences on every call, so it survives process death. A missing
     * value or an unknown name falls back to INIT, which restarts at the splash screen.
     */
    private static LaunchActivityState getState() {
        // If we have no data, go back to INIT.
        String serializedState = PebblePreferences.pebblePreferences().getStringData(PREF_KEY_LAUNCH_ACTIVITY_STATE, null);
        if (serializedState == null) {
            DebugUtils.elog("PblAndroid", "Failed to restore launch activity state");
            return LaunchActivityState.INIT;
        }
        try {
            return LaunchActivityState.valueOf(serializedState);
        }
        catch (IllegalArgumentException e) {
            DebugUtils.logException(e);
            return LaunchActivityState.INIT;
        }
    }

    /**
     * The state is stored by constant name. Renaming a constant turns old stored values into INIT
     * on the next read.
     */
    private static void setState(LaunchActivityState state) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Setting state to:" + state.toString());
        PebblePreferences instance = PebblePreferences.pebblePreferences();
        instance.setStringData(PREF_KEY_LAUNCH_ACTIVITY_STATE, state.toString());
    }

    public static void resetLaunchActivity() {
        setState(LaunchActivityState.INIT);
    }

    /**
     * Each enum represents a state that this LaunchActivity is in.
     * The states are stepped through in declaration order.
     */
    private enum LaunchActivityState {
        /**
         * States run in declaration order, not by id. SPLASH (20) therefore runs before DEEP_LINK
         * (10). FINISHED must stay last because nextState steps to index + 1.
         */
        INIT(0), SPLASH(20), DEEP_LINK(10),
        SETUP(30), TUTORIAL(40), FINISHED(50);

        public final int id;

        LaunchActivityState(int id) {
            this.id = id;
        }
    }

    /**
     * Request codes for the activities started from here.
     * ids have to be unique
     */
    @Deprecated
    public enum ActivityRequestCode {
        /**
         * onActivityResult does not read these ids.
         */
        SETUP(1), TUTORIAL(10), SPLASH(20), INVALID(-1);

        public final int id;
        ActivityRequestCode(int id) {
            this.id = id;
        }
    }
}
