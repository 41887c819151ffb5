package com.elmetor.android.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.SetupScenes;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState.SceneResult;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The first-run wizard, started as the app starts it, against the stand-in server and watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class SetupActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppStart mFlow = new AppStart();
    private StandInWebServer mServer;
    /** A setup screen built directly rather than through the launcher, when set. */
    private SetupActivity mDirect;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = Screens.serverWithBootConfig();
        // The watch's own firmware (v2.2.0 on v1_5) is the latest the server has.
        mServer.addFirmware("v1_5", "release-v2", "v2.2.0", 1400000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    private SetupActivity setup() {
        return mDirect != null ? mDirect : (SetupActivity) mFlow.foreground();
    }

    private boolean runUntil(Callable<Boolean> condition) throws Exception {
        return mDirect != null ? WatchTestSupport.waitFor(condition) : mFlow.runUntil(condition, 20000);
    }

    /** Runs the app until the scene is on top of the saved stack and its page shows the subscene. */
    private void awaitScene(final SetupSceneType scene, final int subscene) throws Exception {
        boolean shown = runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (mDirect != null || mFlow.foreground() instanceof SetupActivity)
                        && SetupScenes.isShown(setup(), scene, subscene);
            }
        });
        assertTrue("expected " + scene + " but the stack is " + SetupScenes.stack(), shown);
    }

    private View view(int id) {
        return SetupScenes.view(setup(), id);
    }

    private void tap(int id) {
        SetupScenes.tap(setup(), id);
    }

    /** Signs in on the account scene's page, as its web page does: a redirect with the token. */
    private void signIn() throws Exception {
        tap(R.id.existingPebbleUserSelection);
        awaitScene(SetupSceneType.ACCOUNT, R.layout.apps_fragment);
        WebView web = (WebView) view(R.id.webView);
        assertEquals(mServer.signInUrl(), shadowOf(web).getLastLoadedUrl());
        String token = mServer.signIn("new@user.example");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                mServer.redirectUri() + "#access_token=" + token + "&token_type=bearer"));
    }

    private static Intent setupIntent(SetupCommand command) {
        return new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("com.elmetor.extra.SETUP_FLAGS", command.ord);
    }

    @Test
    public void aNewUsersLaunchRunsEverySceneInOrder() throws Exception {
        WatchTestSupport.attachWatch();
        mFlow.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));

        awaitScene(SetupSceneType.ACCOUNT, R.layout.onboard_login_selection);
        signIn();

        // The one bonded watch is connected by itself.
        awaitScene(SetupSceneType.CONNECTION, R.layout.connecting_dialog_fragment);
        awaitScene(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates);
        assertTrue(PebbleConnection.isConnected());
        tap(R.id.onb_update_btn_check_now);
        awaitScene(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates_complete);
        tap(R.id.onb_s3_2_btn_continue);

        // The watch has no apps to migrate, so the scene offers more apps, then completes.
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps);
        tap(R.id.fonb_app_install_btn_check_now);
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps_get_additional_apps);
        tap(R.id.fonb_check_for_apps_get_additional_apps_btn_continue);
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps_complete);
        tap(R.id.fonb_app_install_complete_btn_continue);

        awaitScene(SetupSceneType.ACCESSIBILITY, R.layout.onboard_scn_four_accessibility);
        tap(R.id.buttonOnboardingAccessibilitySkip);
        awaitScene(SetupSceneType.GMAIL, R.layout.onboard_scn_five_gmail);
        tap(R.id.buttonOnboardingGmailSkip);
        awaitScene(SetupSceneType.NOTIFICATION_DEMO, R.layout.setup_notification_demo);
        tap(R.id.buttonSetupNotificationDemoContinue);
        awaitScene(SetupSceneType.SETUP_COMPLETE, R.layout.setup_complete);
        tap(R.id.buttonSetupDone);

        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(mFlow.foreground() instanceof SetupActivity);
            }
        }, 20000));
        assertFalse(SetupUtils.isNewUser());
        assertEquals(SceneResult.SKIP, SetupStateManager.getPersistedSceneState(SetupSceneType.ACCESSIBILITY).sceneState);
        for (SetupSceneType scene : new SetupSceneType[] { SetupSceneType.ACCOUNT, SetupSceneType.CONNECTION,
                SetupSceneType.FW_UPDATING, SetupSceneType.PEBBLE_APPS, SetupSceneType.GMAIL, SetupSceneType.NOTIFICATION_DEMO }) {
            assertEquals(scene.toString(), SceneResult.SUCCESS, SetupStateManager.getPersistedSceneState(scene).sceneState);
        }
        assertTrue(mServer.requests.contains("GET /api/v1/users/me"));
        assertTrue(mServer.requests.contains("GET /fw/v1_5/release-v2/latest.json"));
    }

    @Test
    public void aRestartResumesTheSavedStackAndLoginRunsOnlyItsScene() throws Exception {
        ActivityController<SetupActivity> first = Robolectric.buildActivity(SetupActivity.class, setupIntent(SetupCommand.ALL)).setup();
        mDirect = first.get();
        awaitScene(SetupSceneType.ACCOUNT, R.layout.onboard_login_selection);
        signIn();
        awaitScene(SetupSceneType.CONNECTION, R.layout.fragment_checking_for_bonded_pebbles);
        first.pause().stop().destroy();

        // The next launch asks for the whole setup again: the saved stack is taken up where it was.
        mDirect = null;
        mFlow.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        awaitScene(SetupSceneType.CONNECTION, R.layout.fragment_checking_for_bonded_pebbles);
        assertEquals(SetupCommand.ALL, setup().getSetupCommand());
        assertEquals(SceneResult.SUCCESS, SetupStateManager.getPersistedSceneState(SetupSceneType.ACCOUNT).sceneState);

        // Another command starts its own stack: LOGIN is the account scene alone, done for a signed-in user.
        SetupActivity login = Robolectric.buildActivity(SetupActivity.class, setupIntent(SetupCommand.LOGIN)).setup().get();
        Screens.idle();
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals(SetupCommand.LOGIN, SetupStateManager.getPersistedSetupCommand());
    }

    @Test
    public void theFirmwareCommandRecoversFromNoWatchThenNoInternet() throws Exception {
        // A user who went through setup before; the watch is bonded but not connected, and the phone is offline.
        SetupUtils.setSetupComplete();
        SetupStateManager.persistSetupCommand(SetupCommand.ALL);
        WatchTestSupport.attachWatch();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        mFlow.launch(setupIntent(SetupCommand.FW_UPDATE));

        // No watch: its recovery scene goes over a connection scene.
        awaitScene(SetupSceneType.ERROR_NO_PEBBLE_CONNECTION, R.layout.fragment_connection_error);
        assertEquals("FW_UPDATING,CONNECTION,ERROR_NO_PEBBLE_CONNECTION,", SetupScenes.stack());
        assertEquals("Not Connected", ((TextView) view(R.id.textConnectionErrorTitle)).getText().toString());
        tap(R.id.buttonConnectionErrorDismiss);

        // The connection scene connects the bonded watch; back on the firmware scene, the internet is missing.
        awaitScene(SetupSceneType.ERROR_NO_INTERNET, R.layout.fragment_connection_error);
        assertTrue(PebbleConnection.isConnected());
        assertEquals("FW_UPDATING,ERROR_NO_INTERNET,", SetupScenes.stack());
        assertEquals("No Internet Connection", ((TextView) view(R.id.textConnectionErrorTitle)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(R.id.buttonConnectionErrorDismiss);

        awaitScene(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates);
        assertEquals("FW_UPDATING,", SetupScenes.stack());
    }
}
