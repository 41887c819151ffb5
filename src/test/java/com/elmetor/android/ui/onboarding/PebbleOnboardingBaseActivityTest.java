package com.elmetor.android.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.MainActivity;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The older onboarding runs its scenes in order, against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class PebbleOnboardingBaseActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StandInWebServer mServer = new StandInWebServer();

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        // The watch's firmware (v2.2.0) is the latest on the firmware server.
        mServer.start().addFirmware("v1_5", "release-v2", "v2.2.0", 1400000000L, false, new byte[] { 1, 2, 3 });
        PebblePreferences.pebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void onboardingRunsItsScenesInOrder() throws Exception {
        StandInWatch watch = WatchTestSupport.attachWatch();
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("someone@gmail.example", "com.google"));
        PebbleOnboardingBaseActivity onboarding = Robolectric.buildActivity(PebbleOnboardingBaseActivity.class).setup().get();

        // 1: welcome.
        tap(awaitScene(onboarding, R.layout.onboard_scn_one, R.layout.onboard_scn_one), R.id.onb_s1_btn_start);

        // 2: the scan finds the watch, which is listed; tapping it connects.
        awaitScene(onboarding, R.layout.onboard_scn_two, R.layout.onboard_scn_two);
        assertTrue(watch.announce(mApp));
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        OnboardGenericBaseFragment list = awaitScene(onboarding, R.layout.onboard_scn_two, R.layout.onboard_scn_two_1);
        ListView pebbles = (ListView) list.getView().findViewById(R.id.onb_s2_1_list_pebbles);
        pebbles.performItemClick(pebbles.getAdapter().getView(0, null, pebbles), 0, 0);
        WatchTestSupport.deliverStartedServices();

        // 3: connected, its firmware is up to date. 4: turning on the accessibility service in the
        // system settings brings onboarding back at 4.1.
        awaitScene(onboarding, R.layout.onboard_scn_three, R.layout.onboard_scn_three_2);
        tap(awaitScene(onboarding, R.layout.onboard_scn_four, R.layout.onboard_scn_four), R.id.onb_s4_btn_enable);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
        assertTrue(onboarding.isFinishing());
        ContentResolver settings = mApp.getContentResolver();
        Settings.Secure.putInt(settings, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.elmetor.android/com.elmetor.android.receivers.PebbleAccessibilityService");
        onboarding = Robolectric.buildActivity(PebbleOnboardingBaseActivity.class, awaitStarted(PebbleOnboardingBaseActivity.class)).setup().get();
        awaitScene(onboarding, R.layout.onboard_scn_four, R.layout.onboard_scn_four_1);

        // 5: the Gmail account's login gets no token, so onboarding goes on. 6: demos, then done.
        tap(awaitScene(onboarding, R.layout.onboard_scn_five, R.layout.onboard_scn_five), R.id.onb_s5_btn_enable);
        tap(awaitScene(onboarding, R.layout.onboard_scn_six, R.layout.onboard_scn_six), R.id.onb_s6_btn_next);
        tap(awaitScene(onboarding, R.layout.onboard_scn_six, R.layout.onboard_scn_six_1), R.id.onb_s6_1_btn_done);
        awaitStarted(MainActivity.class);
        assertTrue(onboarding.isFinishing());
        assertTrue(OnboardingRecords.onboardingRecords().getRecord(WatchTestSupport.WATCH_ADDRESS).completedOnboardingAtLeastOnce);
    }

    @Test
    public void aLaterSceneWithoutAConnectedWatchOffersToRetryTheSearch() throws Exception {
        PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
        // Onboarding brought back at scene six, as scene four's relaunch does.
        Intent resume = new Intent(mApp, PebbleOnboardingBaseActivity.class)
                .putExtra(PebbleOnboardingBaseActivity.PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID, R.layout.onboard_scn_six)
                .putExtra(OnboardGenericBaseFragment.ONBOARD_SCENE_FRAG_SAVED_ID, R.layout.onboard_scn_six)
                .putExtra(PebbleOnboardingBaseActivity.PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER,
                        PebbleOnboardingBaseActivity.getCurrentLaunchCounter());
        PebbleOnboardingBaseActivity onboarding = Robolectric.buildActivity(PebbleOnboardingBaseActivity.class, resume).setup().get();
        awaitScene(onboarding, R.layout.onboard_scn_six, R.layout.onboard_scn_six);

        DialogFragment noConnection = (DialogFragment) onboarding.getSupportFragmentManager().findFragmentByTag("onb_noconndlg");
        noConnection.getView().findViewById(R.id.onb_noconndlg_btn_retry).performClick();
        awaitScene(onboarding, R.layout.onboard_scn_two, R.layout.onboard_scn_two);
        assertFalse(noConnection.isAdded());
    }

    /** Waits until the pager shows the scene with the subscene, and returns the scene's fragment. */
    private static OnboardGenericBaseFragment awaitScene(final PebbleOnboardingBaseActivity onboarding, final int scene,
            final int subscene) throws Exception {
        final OnboardGenericBaseFragment fragment = onboarding.getSceneFragmentByLayoutId(scene);
        boolean shown = WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return onboarding.isCurrentScene(fragment) && fragment.getCurrentlySelectedSubsceneId() == subscene
                        && fragment.isResumed() && fragment.getView() != null;
            }
        });
        assertTrue("expected " + PebbleOnboardingBaseActivity.dbgSceneIdToString(subscene) + " but got "
                + PebbleOnboardingBaseActivity.dbgSceneIdToString(fragment.getCurrentlySelectedSubsceneId()), shown);
        return fragment;
    }

    private static void tap(OnboardGenericBaseFragment scene, int buttonId) {
        assertTrue(scene.getView().findViewById(buttonId).performClick());
    }

    /** Waits for the next activity the app starts of the given class, skipping others. */
    private Intent awaitStarted(final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue("no " + type.getSimpleName() + " was started", WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                        started[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        }));
        return started[0];
    }
}
