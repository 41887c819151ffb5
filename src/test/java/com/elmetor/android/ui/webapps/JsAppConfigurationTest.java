package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The settings gear opens the app's configuration page; what the page hands back reaches the script and the watch. */
@RunWith(RobolectricTestRunner.class)
public class JsAppConfigurationTest {

    private StandInWebServer mServer;
    private StandInWatch mWatch;
    private WebappRunHost mScript;
    private JsKitAccessor mBridge;

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The script runs; the gear asks it for its configuration and it opens its page, which is returned running. */
    private ActivityController<PebbleWebUiWebappActivity> openConfigurationPage(UUID uuid) throws Exception {
        mServer = new StandInWebServer().start();
        JsApps.install(uuid, "Config Test", new JSONObject().put("city", 0));
        mWatch = WatchTestSupport.connectWatch();
        mScript = JsApps.runScript(mWatch, uuid);
        JsApps.awaitEvent(mScript.getWebView(), "ready");
        mBridge = JsApps.bridge(mScript);
        mBridge.privateFnConfirmReadySignal();

        UiUtils.launchConfigurablePage(Utils.getConfigurationInfo(uuid));
        JsApps.awaitEvent(mScript.getWebView(), "showConfiguration");
        String pageUrl = mServer.baseUrl() + "/pages/config";
        mBridge.openURL(pageUrl);
        ActivityController<PebbleWebUiWebappActivity> settings = JsApps.startedActivity(PebbleWebUiWebappActivity.class).setup();
        assertEquals(pageUrl, shadowOf(configurationPage(settings.get())).getLastLoadedUrl());
        return settings;
    }

    private static WebView configurationPage(PebbleWebUiWebappActivity settings) {
        UUID pageClient = settings.mWebappScenePager.getAllWebappFragmentUuids()[0];
        return settings.mWebappScenePager.getWebappFragmentByUuid(pageClient).getWebView();
    }

    @Test
    public void configurationPageCloseReturnsDataToScriptAndWatch() throws Exception {
        UUID uuid = UUID.randomUUID();
        WebView page = configurationPage(openConfigurationPage(uuid).get());

        // the page closes with its data
        String data = new JSONObject().put("city", "Oslo").toString();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "pebblejs://close#" + URLEncoder.encode(data, "UTF-8")));
        JSONObject closed = JsApps.awaitEvent(mScript.getWebView(), "webviewclosed");
        String response = URLDecoder.decode(closed.getString("response"), "UTF-8");
        assertEquals(data, response);

        // the script sends it on to the watchapp
        mBridge.sendAppMessageString(response);
        StandInWatch.AppMessage message = JsApps.awaitAppMessage(mWatch);
        assertEquals(uuid, message.uuid);
        assertEquals("Oslo", message.tuples.get(0));
    }

    @Test
    public void leavingThePageReturnsCancelled() throws Exception {
        openConfigurationPage(UUID.randomUUID()).pause();
        assertEquals("CANCELLED", JsApps.awaitEvent(mScript.getWebView(), "webviewclosed").getString("response"));
    }

    @Test
    public void gearStartsAppAndScriptThenAsksForConfiguration() throws Exception {
        final UUID uuid = UUID.randomUUID();
        JsApps.install(uuid, "Gear Test", new JSONObject());
        final StandInWatch watch = WatchTestSupport.connectWatch();

        UiUtils.launchConfigurablePage(Utils.getConfigurationInfo(uuid));
        // the watch is asked to start the watchapp ...
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (byte[] frame : watch.received(Endpoint.APP_LIFECYCLE)) {
                    ByteBuffer in = ByteBuffer.wrap(frame, 2, 16);
                    if (frame[0] == 1 && uuid.equals(new UUID(in.getLong(), in.getLong()))) {
                        return true;
                    }
                }
                return false;
            }
        }));
        // ... and the script, which gets the request once ready
        JsApps.runStartedActivity(PebbleNoUiWebappActivity.class);
        WebappRunHost script = JsApps.lastNoUiWebapp();
        JsApps.bootPage(script);
        JsApps.awaitEvent(script.getWebView(), "ready");
        JsApps.bridge(script).privateFnConfirmReadySignal();
        JsApps.awaitEvent(script.getWebView(), "showConfiguration");
    }
}
