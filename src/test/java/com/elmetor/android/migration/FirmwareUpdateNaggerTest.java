package com.elmetor.android.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** My Pebble nags about out-of-date watch firmware by opening the setup's update scene, at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateNaggerTest {

    private final StandInWebServer mServer = new StandInWebServer();

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void anOutdatedWatchIsNaggedOnceADay() throws Exception {
        mServer.start().addFirmware("v1_5", "release-v2", "v2.3.0", 1500000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        WatchTestSupport.connectWatch().setFirmware("v2.2.0", 1400000000L);

        // On a device onResume and showing the window are one step of the main thread, so the
        // nag posted back from the check always finds My Pebble visible.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent())
                .create().start().postCreate(null).visible().resume();
        final ShadowActivity shadow = shadowOf(home.get());
        final Intent[] started = new Intent[1];
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null && SetupActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                    started[0] = next.intent;
                }
                return started[0] != null;
            }
        }));
        assertEquals(SetupCommand.FW_UPDATE.ord, started[0].getIntExtra("com.elmetor.extra.SETUP_FLAGS", -1));

        // Back on My Pebble the same day: the update is still there, but no second nag.
        home.pause().resume();
        Screens.idle();
        ShadowActivity.IntentForResult next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            assertNull(next.intent.getComponent());
        }
    }
}
