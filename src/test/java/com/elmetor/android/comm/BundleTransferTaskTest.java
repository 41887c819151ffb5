package com.elmetor.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.elmetor.android.Constants.BundleLoadResult;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.LocalBroadcasts;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The checks and failures a bundle transfer rests on, each ending in its LOAD_BUNDLE_ERROR code. */
@RunWith(RobolectricTestRunner.class)
public class BundleTransferTaskTest {

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void aBadCrcIsRefusedByTheWatch() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_send_invalid_crc", true).commit();

        assertEquals(BundleLoadResult.RESOURCE_LOAD_FAILED, send(new Bundles.App(UUID.randomUUID(), "Bad Crc").build(), "crc.pbw"));
        synchronized (watch) {
            assertTrue(watch.log.toString().contains("crc bad"));
            assertTrue(watch.apps.isEmpty());
        }
    }

    @Test
    public void aFullWatchHasNoFreeBank() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        synchronized (watch) {
            for (int bank = 0; bank < 8; bank++) {
                StandInWatch.App app = new StandInWatch.App();
                app.bank = bank;
                app.installId = bank + 1;
                app.uuid = UUID.randomUUID();
                app.name = "Filler " + bank;
                app.company = "Tests";
                watch.apps.add(app);
            }
        }

        assertEquals(BundleLoadResult.APP_BANKS_FULL, send(new Bundles.App(UUID.randomUUID(), "No Room").build(), "full.pbw"));
        assertTrue(watch.received(Endpoint.PUT_BYTES).isEmpty());
    }

    @Test
    public void anAppForANewerSdkThanTheFirmwareIsRefused() throws Exception {
        // The watch runs v2.2.0, which takes apps up to SDK 5.2.
        StandInWatch watch = WatchTestSupport.connectWatch();

        assertEquals(BundleLoadResult.WRONG_SDK_VERSION, send(new Bundles.App(UUID.randomUUID(), "Too New").sdk(5, 3).build(), "new.pbw"));
        assertTrue(watch.received(Endpoint.PUT_BYTES).isEmpty());
    }

    @Test
    public void firmwareForOtherHardwareIsRefused() throws Exception {
        // The watch is v1_5 hardware.
        StandInWatch watch = WatchTestSupport.connectWatch();

        assertEquals(BundleLoadResult.WRONG_HW_VERSION, send(Bundles.pbz("v2_0", false), "other.pbz"));
        assertTrue(watch.received(Endpoint.PUT_BYTES).isEmpty());
    }

    @Test
    public void aRecoveryBundleIsInstalledAsTheRecoveryFirmware() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        LocalBroadcasts broadcasts = LocalBroadcasts.listen("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");
        PebbleService.getInstance().sendBundle(Uri.fromFile(Bundles.file(Bundles.pbz("v1_5", true), "recovery.pbz")),
                RuntimeEnvironment.getApplication());
        broadcasts.await("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");

        assertEquals(Collections.singleton(PebbleProtocol.PutBytesObject.RECOVERY.getId()), watch.systemObjects.keySet());
    }

    @Test
    public void aChunkTheWatchNeverAcknowledgesTimesOut() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        // The watch answers the init but not the first chunk.
        watch.stopAnswering(Endpoint.PUT_BYTES, 1);
        LocalBroadcasts broadcasts = LocalBroadcasts.listen("com.elmetor.action.LOAD_BUNDLE_ERROR");
        PebbleService.getInstance().sendBundle(Uri.fromFile(Bundles.file(new Bundles.App(UUID.randomUUID(), "Slow").build(), "slow.pbw")),
                RuntimeEnvironment.getApplication());
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.received(Endpoint.PUT_BYTES).size() == 2;
            }
        });

        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));

        int error = broadcasts.await("com.elmetor.action.LOAD_BUNDLE_ERROR").getIntExtra("errorCode", -1);
        assertEquals(BundleLoadResult.RESOURCE_LOAD_FAILED.ordinal(), error);
        List<byte[]> frames = watch.received(Endpoint.PUT_BYTES);
        assertEquals(PebbleProtocol.PutBytesCommand.ABORT.getId(), frames.get(frames.size() - 1)[0]);
    }

    private static BundleLoadResult send(byte[] bundle, String fileName) throws Exception {
        LocalBroadcasts broadcasts = LocalBroadcasts.listen("com.elmetor.action.LOAD_BUNDLE_ERROR");
        PebbleService.getInstance().sendBundle(Uri.fromFile(Bundles.file(bundle, fileName)), RuntimeEnvironment.getApplication());
        return BundleLoadResult.values()[broadcasts.await("com.elmetor.action.LOAD_BUNDLE_ERROR").getIntExtra("errorCode", -1)];
    }
}
