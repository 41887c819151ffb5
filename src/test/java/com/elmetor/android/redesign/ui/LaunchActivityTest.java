package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.redesign.ui.mypebble.MyPebbleFragment;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.SetupUtils;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The launcher runs splash, boot config and the setup gate, as Android starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppStart mFlow = new AppStart();
    private StandInWebServer mServer;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = new StandInWebServer().start();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    private boolean runUntilForeground(final Class<?> type) throws Exception {
        return mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(mFlow.foreground());
            }
        }, 20000);
    }

    @Test
    public void firstLaunchLoadsTheBootConfigFromTheServerAndOpensSetup() throws Exception {
        assertEquals(PebbleApplication.class, mApp.getClass());
        WebservicesConstants.saveBootConfigUrl(mServer.bootConfigUrl());

        mFlow.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));

        assertTrue(runUntilForeground(SetupActivity.class));
        assertEquals(mServer.baseUrl() + "/api/v1/users/me/apps", BootConfig.getLockerUrl(mApp));
        assertEquals(SetupCommand.ALL.ord, mFlow.foreground().getIntent().getIntExtra("com.elmetor.extra.SETUP_FLAGS", -1));
    }

    @Test
    public void launchAfterSetupWithATokenOpensMyPebbleOnTheDefaultBootConfig() throws Exception {
        SetupUtils.setSetupComplete();
        PebblePreferences.pebblePreferences().setAccessToken("token");

        mFlow.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, LaunchActivity.class));

        assertTrue(runUntilForeground(HomeActivity.class));
        HomeActivity home = (HomeActivity) mFlow.foreground();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(MyPebbleFragment.makeupFragmentTag()));
        // No boot URL is set and the built-in host can't be reached, so the bundled asset is used.
        assertEquals("https://api.vendor.example/api/v1/users/me/apps", BootConfig.getLockerUrl(mApp));
    }
}
