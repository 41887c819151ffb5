package com.elmetor.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PebbleNotificationReceiverTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    private static void alert() {
        Intent alert = new Intent("com.elmetor.action.SEND_NOTIFICATION");
        alert.putExtra("messageType", "PEBBLE_ALERT");
        alert.putExtra("sender", "Weather App");
        alert.putExtra("notificationData", "[{\"title\":\"Storm warning\",\"body\":\"Gusts up to 90 km/h tonight\"}]");
        RuntimeEnvironment.getApplication().sendBroadcast(alert);
        shadowOf(Looper.getMainLooper()).idle();
        WatchTestSupport.deliverStartedServices();
    }

    @Test
    public void alertBroadcastReachesTheWatch() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();

        alert();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.notifications.isEmpty();
                }
            }
        }));

        assertEquals("sms", watch.notifications.get(0).get(0));
        assertEquals("Storm warning", watch.notifications.get(0).get(1));
        assertEquals("Gusts up to 90 km/h tonight", watch.notifications.get(0).get(2));
    }

    @Test
    public void alertIsDroppedWhenThirdPartyAppsAreNotAllowed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_allow_3rd_party_apps", false).commit();
        StandInWatch watch = WatchTestSupport.connectWatch();

        alert();

        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(watch.notifications.isEmpty());
    }
}
