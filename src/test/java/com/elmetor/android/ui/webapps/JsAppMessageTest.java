package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** App messages between a watchapp's script and the watchapp, keys translated by the app's appKeys. */
@RunWith(RobolectricTestRunner.class)
public class JsAppMessageTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void messagesTravelBothWaysTranslated() throws Exception {
        final UUID uuid = UUID.fromString("33333333-0000-4000-8000-000000000033");
        JsApps.install(uuid, "Message Test", new JSONObject().put("temperature", 1).put("city", 2).put("icon", 3));
        final StandInWatch watch = WatchTestSupport.connectWatch();
        WebappRunHost script = JsApps.runScript(watch, uuid);
        JsApps.awaitEvent(script.getWebView(), "ready");
        JsKitAccessor bridge = JsApps.bridge(script);

        // script -> watch, and the watch's ACK back to the script
        String transactionId = bridge.sendAppMessageString("{\"temperature\": 21, \"city\": \"Oslo\", \"icon\": [1, 2]}");
        StandInWatch.AppMessage sent = JsApps.awaitAppMessage(watch);
        assertEquals(uuid, sent.uuid);
        assertEquals(21L, ((Number) sent.tuples.get(1)).longValue());
        assertEquals("Oslo", sent.tuples.get(2));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) sent.tuples.get(3));
        JSONObject ack = JsApps.awaitEvent(script.getWebView(), "appmessage_ack");
        assertEquals(Integer.parseInt(transactionId), ack.getInt("transactionId"));

        // watch -> script, ACKed to the watch
        Map<Integer, Object> tuples = new LinkedHashMap<Integer, Object>();
        tuples.put(1, 5);
        tuples.put(2, "Bergen");
        final int pushed = watch.pushAppMessage(uuid, tuples);
        JSONObject received = JsApps.awaitEvent(script.getWebView(), "appmessage").getJSONObject("payload");
        assertEquals(5, received.getInt("temperature"));
        assertEquals("Bergen", received.getString("city"));
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return Boolean.TRUE.equals(watch.appMessageReplies.get(pushed));
                }
            }
        }));
    }

    @Test
    public void messageForAnAppNotInFrontIsNacked() throws Exception {
        UUID uuid = UUID.randomUUID();
        JsApps.install(uuid, "Nack Test", new JSONObject().put("city", 1));
        StandInWatch watch = WatchTestSupport.connectWatch();
        WebappRunHost script = JsApps.runScript(watch, uuid);
        JsApps.awaitEvent(script.getWebView(), "ready");

        watch.startApp(UUID.randomUUID());
        String transactionId = JsApps.bridge(script).sendAppMessageString("{\"city\": \"Oslo\"}");
        JSONObject nack = JsApps.awaitEvent(script.getWebView(), "appmessage_nack");
        assertEquals(Integer.parseInt(transactionId), nack.getInt("transactionId"));
    }
}
