package com.elmetor.android.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the firmware check (setup scene and nagger) decides from the watch's version and the server's manifest. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateSequentialTest {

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
    public void aOneXWatchMustUpdateAndAnUpdatedWatchNeedNot() throws Exception {
        mServer.start().addFirmware("v1_5", "release-v2", "v2.3.0", 1500000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        StandInWatch watch = WatchTestSupport.connectWatch().setFirmware("v1.14.1", 1300000000L);

        MigrationActivityProxy.SimpleNextFirmwareDescriptor next =
                MigrationActivityProxy.externalCheckForNextVersionToUpgradeToForCurrentlyConnectedWatch();
        assertTrue(next.isMandatory());
        assertEquals("v2.3.0", next.fwVersionForUpgrade.versionTag());
        assertEquals(mServer.baseUrl() + "/fw/files/v1_5/release-v2/v2.3.0.pbz", next.fwBundleUri.toString());

        // After the update the watch reports the server's latest.
        watch.setFirmware("v2.3.0", 1500000000L);
        assertTrue(MigrationActivityProxy.externalCheckForNextVersionToUpgradeToForCurrentlyConnectedWatch().isAlreadyUpdatedSoNoUpdatePossible());
    }
}
