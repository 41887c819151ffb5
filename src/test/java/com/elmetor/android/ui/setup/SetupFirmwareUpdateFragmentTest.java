package com.elmetor.android.ui.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmetor.android.R;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The setup firmware scene asks the firmware server, and installs the update it offers on the watch. */
@RunWith(RobolectricTestRunner.class)
public class SetupFirmwareUpdateFragmentTest {

    private final StandInWebServer mServer = new StandInWebServer();
    private ActivityController<SetupActivity> mSetup;

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        // SetupActivity keeps "within its resumed lifecycle" in a static flag that hides other screens' menus.
        if (mSetup != null) {
            mSetup.pause().stop().destroy();
        }
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void checkNowInstallsTheNewerFirmwareResourcesFirst() throws Exception {
        mServer.start().addFirmware("v1_5", "release-v2", "v2.3.0", 1500000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        final StandInWatch watch = WatchTestSupport.connectWatch().setFirmware("v2.2.0", 1400000000L);

        // As the first-run setup leaves it.
        SetupStateManager.persistSetupCommand(SetupCommand.ALL);
        mSetup = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra("com.elmetor.extra.SETUP_FLAGS", SetupCommand.FW_UPDATE.ord)).setup();
        SetupActivity setup = mSetup.get();
        Screens.idle();
        assertTrue(setup.findViewById(R.id.onb_update_btn_check_now).performClick());

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.systemMessages.contains((int) PebbleProtocol.SysMsgCommand.FIRMWARE_COMPLETE.getCommand());
                }
            }
        }));
        assertTrue(mServer.requests.contains("GET /fw/files/v1_5/release-v2/v2.3.0.pbz"));
        // Each PutBytes init names its object: system resources (3) go before the firmware (1).
        List<Integer> objects = new ArrayList<Integer>();
        for (byte[] frame : watch.received(Endpoint.PUT_BYTES)) {
            if (frame[0] == PebbleProtocol.PutBytesCommand.INIT.getId()) {
                objects.add((int) frame[5]);
            }
        }
        assertArrayEquals(new Integer[] { 3, 1 }, objects.toArray());
        assertTrue(watch.systemObjects.containsKey(1) && watch.systemObjects.containsKey(3));
    }
}
