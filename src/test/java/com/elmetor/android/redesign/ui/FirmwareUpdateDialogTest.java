package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elmetor.android.R;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.UpdateActivity;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** J14: "Check for update" in the menu asks the firmware server and the home screen offers the update it names. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {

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
    public void checkForUpdateOffersTheNewerFirmwareAndOpensItsBundle() throws Exception {
        mServer.start().addFirmware("v1_5", "release-v2", "v2.3.0", 1500000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        WatchTestSupport.connectWatch().setFirmware("v2.2.0", 1400000000L);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();

        home.getActionBar().getCustomView().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.menu_checkupdate).performClick();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains("v2.3.0");
            }
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = null;
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName())) {
                update = next;
            }
        }
        assertNotNull(update);
        assertEquals(mServer.baseUrl() + "/fw/files/v1_5/release-v2/v2.3.0.pbz", update.getDataString());
    }
}
