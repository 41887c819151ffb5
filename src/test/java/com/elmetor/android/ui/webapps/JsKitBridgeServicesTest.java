package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The bridge's services to a watchapp script: HTTP, timers, notifications on the watch, tokens. */
@RunWith(RobolectricTestRunner.class)
public class JsKitBridgeServicesTest {

    private StandInWebServer mServer;
    private StandInWatch mWatch;
    private WebappRunHost mScript;
    private JsKitAccessor mBridge;

    @Before
    public void runScript() throws Exception {
        mServer = new StandInWebServer().start();
        UUID uuid = UUID.randomUUID();
        JsApps.install(uuid, "Bridge Test", new JSONObject());
        mWatch = WatchTestSupport.connectWatch();
        mScript = JsApps.runScript(mWatch, uuid);
        JsApps.awaitEvent(mScript.getWebView(), "ready");
        mBridge = JsApps.bridge(mScript);
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void bridgeServicesWork() throws Exception {
        // HTTP GET and POST with the script's own headers; each answer comes back as an event
        String accessToken = mServer.signIn("js@example.com");
        mBridge.httpGetInitiate(mServer.baseUrl() + "/api/v1/users/me",
                "{\"Authorization\": \"Bearer " + accessToken + "\"}", "me");
        JSONObject response = JsApps.awaitEvent(mScript.getWebView(), "httpresponse");
        assertEquals("me", response.getString("tag"));
        assertEquals(200, response.getInt("status"));
        assertTrue(response.getString("responseText").contains("js@example.com"));
        String appUuid = UUID.randomUUID().toString();
        mBridge.httpPostInitiateBodyAsData(mServer.baseUrl() + "/api/v1/apps/uuid_upgrades",
                "{\"Authorization\": \"Bearer " + accessToken + "\"}", "{\"uuid_upgrades\": [{\"uuid\": \"" + appUuid + "\"}]}", "upgrades");
        JsApps.awaitLoadedUrl(mScript.getWebView(), "javascript:jskitSignalEvent(\"httpresponse\",{\"tag\":\"upgrades\"");
        response = JsApps.awaitEvent(mScript.getWebView(), "httpresponse");
        assertEquals(200, response.getInt("status"));
        assertTrue(response.getString("responseText").contains(appUuid));
        assertEquals(Arrays.asList(appUuid), mServer.postedUpgradeUuids);

        // a timer firing shows in the developer log
        mBridge.jsTimerTriggered("refresh");
        assertTrue(Arrays.asList(HttpServerResponders.logLineRepeaterRef().getRawStringNewerLinesThan(Long.MIN_VALUE))
                .contains("[" + mScript.clientUuidAsString() + "] timer triggered: refresh"));

        // a notification on the watch
        mBridge.showSimpleNotificationOnPebble("Weather", "Rain at 5");
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (mWatch) {
                    return !mWatch.notifications.isEmpty()
                            && mWatch.notifications.get(mWatch.notifications.size() - 1).subList(0, 3).equals(Arrays.asList("sms", "Weather", "Rain at 5"));
                }
            }
        }));

        // tokens: none while signed out; per account and per watch once known
        assertEquals("", mBridge.getAccountToken());
        PebblePreferences.pebblePreferences().setAccountUserId("7");
        String accountToken = mBridge.getAccountToken();
        String watchToken = mBridge.getWatchToken();
        assertTrue(accountToken.matches("[0-9a-f]{32}"));
        assertTrue(watchToken.matches("[0-9a-f]{32}"));
        assertNotEquals(accountToken, watchToken);
    }

    @Test
    public void failedRequestReportsNoStatus() throws Exception {
        mBridge.httpPostInitiateBodyAsData("http://127.0.0.1:1/", null, "{}", "down");
        JSONObject response = JsApps.awaitEvent(mScript.getWebView(), "httpresponse");
        assertEquals("down", response.getString("tag"));
        assertEquals(-1, response.getInt("status"));
    }
}
