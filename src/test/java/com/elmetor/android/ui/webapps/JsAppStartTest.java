package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Callable;

/** A watchapp that starts on the watch gets its JavaScript run in a no-UI webapp. */
@RunWith(RobolectricTestRunner.class)
public class JsAppStartTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void watchappStartRunsItsScriptAndSignalsReady() throws Exception {
        // installed from a .pbw, into a folder named after the app: "Tide+ Tables__1"
        AppStorage.fresh();
        final UUID uuid = UUID.fromString("30303030-0000-4000-8000-000000000030");
        StandInWatch watch = WatchTestSupport.connectWatch();
        PebbleService.getInstance().sendBundle(Uri.fromFile(Bundles.file(new Bundles.App(uuid, "Tide+ Tables").withJs().build(), "tide.pbw")),
                RuntimeEnvironment.getApplication());
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JsKit.installedWebappsInfoForUuid(uuid) != null;
            }
        }));

        watch.startApp(uuid);
        JsApps.runStartedActivity(PebbleNoUiWebappActivity.class);
        WebappRunHost webapp = JsApps.lastNoUiWebapp();
        assertTrue(shadowOf(webapp.getWebView()).getLastLoadedUrl().startsWith("file:///android_asset/jskit_startup.html?params="));

        JsApps.bootPage(webapp);
        assertEquals(uuid, JsKit.jsKitAccess().currentActiveAppUuid(webapp.clientUuidAsString()));
        JSONObject ready = JsApps.awaitEvent(webapp.getWebView(), "ready");
        assertEquals(WatchTestSupport.WATCH_ADDRESS, ready.getString("watchAddress"));
    }

    @Test
    public void watchappStopEndsItsScript() throws Exception {
        UUID uuid = UUID.fromString("30303030-0000-4000-8000-000000000031");
        JsApps.install(uuid, "Stop Test", new JSONObject());
        StandInWatch watch = WatchTestSupport.connectWatch();
        WebappRunHost webapp = JsApps.runScript(watch, uuid);
        WebView webView = webapp.getWebView();

        watch.stopApp(uuid);
        JsApps.runStartedActivity(PebbleNoUiWebappActivity.class);
        assertNull(JsApps.lastNoUiWebapp());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(JsKit.jsKitAccess().currentlyRunningJsApplications(true, true).contains(uuid));
    }
}
