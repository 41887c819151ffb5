package com.elmetor.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.SplashActivity;
import com.elmetor.android.util.WebservicesConstants;

import io.keen.client.android.KeenClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInWebServer mServer = new StandInWebServer();

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    /** Events the analytics client recorded: its log lines "project/collection: event". */
    private static boolean recorded(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeenClient")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean waitForRecorded(final String text) throws Exception {
        return WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorded(text);
            }
        });
    }

    /**
     * Robolectric only records the services the app starts: WatchAnalytics handles its intents,
     * and the acknowledgements it sends go to PebbleService.
     */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (WatchAnalytics.class.getName().equals(name)) {
                Robolectric.buildIntentService(WatchAnalytics.class, intent).create().handleIntent().destroy();
            } else if (PebbleService.class.getName().equals(name)) {
                WatchTestSupport.startService(intent);
            }
        }
    }

    @Test
    public void appAndWatchAnalyticsReachTheAnalyticsClient() throws Exception {
        final KeenClient before = KeenClient.client();
        WebservicesConstants.saveBootConfigUrl(mServer.start().bootConfigUrl());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KeenClient.client() != before && PebbleAnalytics.isActive();
            }
        }));

        // The handshake sets the watch's time, which the app counts as an analytics event.
        final StandInWatch watch = WatchTestSupport.connectWatch();
        assertTrue(waitForRecorded("standin/remote-device-interface"));

        final List<Intent> broadcastRecords = new CopyOnWriteArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastRecords.add(intent);
            }
        }, new IntentFilter("com.elmetor.action.dl.RECEIVE_DATA"));
        // The watch's own analytics: app uuid 0, tag 0x4e.
        watch.openDataLog(3, new UUID(0, 0), 0x4e, 0, 4);
        watch.sendDataLog(3, new byte[] { 9, 8, 7, 6 });
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                deliverStartedServices();
                return recorded("watch_analytics");
            }
        }));
        assertEquals(0, broadcastRecords.size());
        assertEquals(Boolean.TRUE, watch.dataLogReplies.get(3));
    }
}
