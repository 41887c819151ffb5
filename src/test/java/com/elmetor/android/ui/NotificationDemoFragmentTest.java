package com.elmetor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetor.android.R;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The notification demo's buttons send an email, an SMS and an incoming call to the watch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDemoFragmentTest {

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        Screens.tearDown();
        WatchTestSupport.tearDown();
    }

    @Test
    public void demoButtonsSendToTheWatch() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_notifications);
        View page = Screens.shown(home, NotificationDemoFragment.class).getView();

        page.findViewById(R.id.onb_s6_btn_testemail).performClick();
        page.findViewById(R.id.onb_s6_btn_testsms).performClick();
        page.findViewById(R.id.onb_s6_btn_testphcall).performClick();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.notifications.size() == 2 && !watch.callEvents.isEmpty();
                }
            }
        }));
        synchronized (watch) {
            assertEquals("email", watch.notifications.get(0).get(0));
            assertEquals("sms", watch.notifications.get(1).get(0));
            assertEquals("incoming_call 206-555-0100 Demo Caller", watch.callEvents.get(0));
        }
        // The demo call rings, is answered and ends (about 15 s).
        assertTrue(WatchTestSupport.waitFor(callEvent(watch, "start")));
        assertTrue(WatchTestSupport.waitFor(callEvent(watch, "end")));
        synchronized (watch) {
            assertEquals("[incoming_call 206-555-0100 Demo Caller, ring, ring, ring, start, end]", watch.callEvents.toString());
        }
    }

    private static Callable<Boolean> callEvent(final StandInWatch watch, final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.callEvents.contains(event);
                }
            }
        };
    }
}
