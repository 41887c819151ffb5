package com.elmetor.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppMessagingTest {

    private static final UUID APP = UUID.fromString("0f71aeca-41be-4a65-9a3e-5b3c2a1d7e10");

    private final List<Intent> mBroadcasts = new CopyOnWriteArrayList<Intent>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    /** What another app on the phone sends; the manifest routes it to AppProtocolReceiver. */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        WatchTestSupport.deliverStartedServices();
    }

    private Intent awaitBroadcast(final String action) throws Exception {
        assertTrue(action, WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(action) != null;
            }
        }));
        return find(action);
    }

    private Intent find(String action) {
        for (Intent i : mBroadcasts) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(WatchTestSupport.waitFor(condition));
    }

    @Test
    public void startSendStopReachTheWatch() throws Exception {
        RuntimeEnvironment.getApplication().registerReceiver(mReceiver, new IntentFilter("com.elmetor.action.app.RECEIVE_ACK"));
        final StandInWatch watch = WatchTestSupport.connectWatch();
        StandInWatch.App installed = new StandInWatch.App();
        installed.uuid = APP;
        installed.name = "Counter";
        synchronized (watch) {
            watch.apps.add(installed);
        }

        send(new Intent("com.elmetor.action.app.START").putExtra("uuid", APP));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return APP.equals(watch.runningApp);
                }
            }
        });

        send(new Intent("com.elmetor.action.app.SEND").putExtra("uuid", APP)
                .putExtra("msg_data", "[{\"key\":1,\"type\":\"string\",\"length\":0,\"value\":\"hello\"},"
                        + "{\"key\":2,\"type\":\"uint\",\"length\":1,\"value\":7}]"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.appMessages.isEmpty();
                }
            }
        });
        StandInWatch.AppMessage message = watch.appMessages.get(0);
        assertEquals(APP, message.uuid);
        assertEquals("hello", message.tuples.get(1));
        assertEquals(7L, message.tuples.get(2));
        assertEquals(message.transactionId, awaitBroadcast("com.elmetor.action.app.RECEIVE_ACK").getIntExtra("transaction_id", -1));

        send(new Intent("com.elmetor.action.app.STOP").putExtra("uuid", APP));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.runningApp == null;
                }
            }
        });
    }

    @Test
    public void pushFromTheWatchComesOutAsReceiveAndTheRepliesGoBack() throws Exception {
        RuntimeEnvironment.getApplication().registerReceiver(mReceiver, new IntentFilter("com.elmetor.action.app.RECEIVE"));
        final StandInWatch watch = WatchTestSupport.connectWatch();
        Map<Integer, Object> tuples = new LinkedHashMap<Integer, Object>();
        tuples.put(3, "steps");
        tuples.put(4, 1200);

        final int first = watch.pushAppMessage(APP, tuples);
        Intent received = awaitBroadcast("com.elmetor.action.app.RECEIVE");
        assertEquals(APP, received.getSerializableExtra("uuid"));
        assertEquals(first, received.getIntExtra("transaction_id", -1));
        JSONArray data = new JSONArray(received.getStringExtra("msg_data"));
        assertEquals("steps", data.getJSONObject(0).getString("value"));
        assertEquals(1200, data.getJSONObject(1).getInt("value"));

        send(new Intent("com.elmetor.action.app.ACK").putExtra("transaction_id", first));
        final int second = watch.pushAppMessage(APP, tuples);
        send(new Intent("com.elmetor.action.app.NACK").putExtra("transaction_id", second));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.appMessageReplies.containsKey(first) && watch.appMessageReplies.containsKey(second);
                }
            }
        });
        assertEquals(Boolean.TRUE, watch.appMessageReplies.get(first));
        assertEquals(Boolean.FALSE, watch.appMessageReplies.get(second));
    }

    @Test
    public void configureReachesTheWatchAsCustomizeFrames() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();

        send(new Intent("com.elmetor.action.app.CONFIGURE").putExtra("app_type", 0).putExtra("name", "Run Club")
                .putExtra("icon", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.received(Endpoint.APP_CUSTOMIZE).size() == 2;
            }
        });
        byte[] name = watch.received(Endpoint.APP_CUSTOMIZE).get(0);
        assertEquals(0, name[0]);
        assertEquals("Run Club", new String(name, 1, name.length - 2, "UTF-8"));
        assertEquals((byte) 128, watch.received(Endpoint.APP_CUSTOMIZE).get(1)[0]);
    }

    @Test
    public void lifecyclePushesComeOutAsStartedAndStopped() throws Exception {
        IntentFilter filter = new IntentFilter("com.elmetor.action.WATCHAPP_STARTED");
        filter.addAction("com.elmetor.action.WATCHAPP_STOPPED");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(mReceiver, filter);
        final StandInWatch watch = WatchTestSupport.connectWatch();

        watch.startApp(APP);
        assertEquals(APP.toString(), awaitBroadcast("com.elmetor.action.WATCHAPP_STARTED").getStringExtra("uuid"));
        watch.stopApp(APP);
        assertEquals(APP.toString(), awaitBroadcast("com.elmetor.action.WATCHAPP_STOPPED").getStringExtra("uuid"));
        // The phone acknowledges both pushes.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.received(Endpoint.APP_LIFECYCLE).size() == 2
                        && watch.received(Endpoint.APP_LIFECYCLE).get(1)[0] == (byte) 0xFF;
            }
        });
    }
}
