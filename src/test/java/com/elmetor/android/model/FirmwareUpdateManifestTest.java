package com.elmetor.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateManifestTest {

    private final StandInWebServer mServer = new StandInWebServer();

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void theFirmwareCheckReadsTheManifestFromTheFirmwareSetting() throws Exception {
        mServer.start().addFirmware("v1_5", "release-v2", "v2.3.0", 1500000000L, false, new byte[] { 1, 2, 3 });
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        final List<Intent> heard = new CopyOnWriteArrayList<Intent>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.elmetor.action.FW_UPDATE_AVAILABLE"));
        StandInWatch watch = WatchTestSupport.connectWatch().setFirmware("v2.2.0", 1400000000L);

        PebbleService.getInstance().checkForFirmwareUpdates(false);

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty();
            }
        }));
        CheckFirmwareUpdateResult result = heard.get(0).getParcelableExtra("FW_UPDATE_INFO");
        assertEquals("v2.3.0", result.latestVersion);
        assertEquals(mServer.baseUrl() + "/fw/files/v1_5/release-v2/v2.3.0.pbz", result.updateUrl);
        assertTrue(mServer.requests.contains("GET /fw/v1_5/release-v2/latest.json"));
        synchronized (watch) {
            assertTrue(watch.systemMessages.contains((int) PebbleProtocol.SysMsgCommand.FIRMWARE_OUT_OF_DATE.getCommand()));
        }
    }
}
