package com.elmetor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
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

import java.util.UUID;

/** PebbleService installs a bundle on the watch and removes an app from it. */
@RunWith(RobolectricTestRunner.class)
public class SendBundleTest {

    private StandInWebServer mServer;

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void sendBundleInstallsAStoreAppReplacingTheOldCopy() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        UUID uuid = UUID.randomUUID();
        mServer = new StandInWebServer().start();
        mServer.addApp("walker", uuid.toString(), "Walker", "Tests", "watchapp", new Bundles.App(uuid, "Walker").withWorker().build());
        Uri uri = Uri.parse(mServer.baseUrl() + "/pbw/walker.pbw");

        for (int round = 0; round < 2; round++) {
            LocalBroadcasts broadcasts = LocalBroadcasts.listen("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE",
                    "com.elmetor.action.LOAD_BUNDLE_PROGRESS", "com.elmetor.action.LOAD_BUNDLE_ERROR");
            PebbleService.getInstance().sendBundle(uri, RuntimeEnvironment.getApplication());
            Intent done = broadcasts.await("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");
            assertEquals(uri.toString(), done.getStringExtra("com.elmetor.action.LOAD_URI"));
            assertNotNull(broadcasts.first("com.elmetor.action.LOAD_BUNDLE_PROGRESS"));
        }

        synchronized (watch) {
            assertEquals(1, watch.apps.size());
            StandInWatch.App app = watch.findApp(uuid);
            assertEquals("Walker", app.name);
            assertNotNull(app.resources);
            assertNotNull(app.worker);
        }
    }

    @Test
    public void watchappDeleteRemovesTheApp() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        UUID uuid = UUID.randomUUID();
        Uri uri = Uri.fromFile(Bundles.file(new Bundles.App(uuid, "Leaver").build(), "leaver.pbw"));
        LocalBroadcasts broadcasts = LocalBroadcasts.listen("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE",
                "com.elmetor.action.UNLOAD_WATCHAPP_RESULT");
        PebbleService.getInstance().sendBundle(uri, RuntimeEnvironment.getApplication());
        broadcasts.await("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE");

        WatchTestSupport.startService(new Intent("com.elmetor.action.WATCHAPP_DELETE").putExtra("com.elmetor.action.APP_UUID", uuid));
        Intent result = broadcasts.await("com.elmetor.action.UNLOAD_WATCHAPP_RESULT");

        assertEquals(PebbleProtocol.AppRemoveResultCode.SUCCESS.ordinal(), result.getIntExtra("com.elmetor.action.RESULT_CODE", -1));
        assertNull(watch.findApp(uuid));
    }
}
