package com.elmetor.android.util;

import static org.junit.Assert.assertTrue;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WhatsUpMessageHelperTest {

    private final StandInWebServer mServer = new StandInWebServer();

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void theSplashSendsTheWhatsUpMessageFromTheWhatsUpSettingToTheWatch() throws Exception {
        mServer.start().setWhatsUp(System.currentTimeMillis(), "Now with weather");
        WebservicesConstants.saveBootConfigUrl(mServer.bootConfigUrl());
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_WHATS_UP_URL, mServer.baseUrl() + "/whats_up.json");
        final StandInWatch watch = WatchTestSupport.connectWatch();

        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    for (List<String> n : watch.notifications) {
                        if (n.contains("Now with weather")) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }));
        assertTrue(mServer.requests.contains("GET /whats_up.json"));
    }
}
