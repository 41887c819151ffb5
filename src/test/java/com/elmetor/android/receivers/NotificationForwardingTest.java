package com.elmetor.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    private static void enable(String prefKey) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(prefKey, true).commit();
    }

    private static List<String> awaitNotification(final StandInWatch watch) throws Exception {
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.notifications.isEmpty();
                }
            }
        }));
        synchronized (watch) {
            return watch.notifications.get(0);
        }
    }

    @Test
    public void postedNotificationReachesTheWatch() throws Exception {
        enable("pref_key_whatsapp_notifications");
        StandInWatch watch = WatchTestSupport.connectWatch();
        Notification notification = new Notification();
        notification.tickerText = "Alice: lunch at one?";

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));

        List<String> fields = awaitNotification(watch);
        assertEquals("sms", fields.get(0));
        assertEquals("WhatsApp", fields.get(1));
        assertEquals("Alice: lunch at one?", fields.get(2));
    }

    @Test
    public void accessibilityEventReachesTheWatch() throws Exception {
        enable("pref_key_gtalk_notifications");
        StandInWatch watch = WatchTestSupport.connectWatch();
        Notification notification = new Notification();
        notification.tickerText = "Bob: are you there";
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setClassName("android.app.Notification");
        event.setPackageName("com.google.android.talk");
        event.setParcelableData(notification);

        PebbleAccessibilityService service = Robolectric.buildService(PebbleAccessibilityService.class).create().get();
        service.onAccessibilityEvent(event);

        List<String> fields = awaitNotification(watch);
        assertEquals("Bob", fields.get(1));
        assertTrue(fields.get(2).contains("are you there"));
    }
}
