package com.elmetor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.Constants;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PebbleServiceConnectTest {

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

    private void listen() {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter("com.elmetor.action.CONNECTION_CHANGED"));
        IntentFilter filter = new IntentFilter("com.elmetor.action.PEBBLE_CONNECTED");
        filter.addAction("com.elmetor.action.PEBBLE_DISCONNECTED");
        context.registerReceiver(mReceiver, filter);
    }

    private boolean heard(String action, int actualState) {
        for (Intent i : mBroadcasts) {
            if (action.equals(i.getAction()) && (actualState < 0
                    || i.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state", -1) == actualState)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectIntentReachesTheWatchAndRunsTheHandshake() throws Exception {
        listen();
        final StandInWatch watch = WatchTestSupport.connectWatch();
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard("com.elmetor.action.PEBBLE_CONNECTED", -1) && watch.phoneVersion != null;
            }
        });

        assertEquals(Constants.PebbleConnectionState.CONNECTED_AND_PAIRED, PebbleConnection.getActualConnectionState());
        assertFalse(watch.received(Endpoint.VERSIONS).isEmpty());
        assertTrue(Math.abs(watch.watchTimeSeconds() - System.currentTimeMillis() / 1000) < 24 * 3600);
        assertEquals(PebbleProtocol.DataLogResponse.REPORT.getId(), watch.received(Endpoint.DATA_LOG).get(0)[0]);
        assertTrue(watch.phoneVersion != null);
        assertEquals(PebbleColour.fromInt(1), PebblePreferences.pebblePreferences().getPebbleColour(WatchTestSupport.WATCH_ADDRESS));
        assertTrue(heard("com.elmetor.action.CONNECTION_CHANGED", Constants.PebbleConnectionState.CONNECTED_AND_PAIRED.ordinal()));
        assertTrue(heard("com.elmetor.action.PEBBLE_CONNECTED", -1));
    }

    @Test
    public void stickyRestartReconnectsToTheLastWatch() throws Exception {
        final StandInWatch watch = WatchTestSupport.attachWatch();
        new PebblePreferences(RuntimeEnvironment.getApplication()).setLastConnectedPebble(WatchTestSupport.WATCH_ADDRESS);

        // Android restarts a sticky service with a null intent.
        WatchTestSupport.startService(null);

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isConnected() && !watch.received(Endpoint.DATA_LOG).isEmpty();
            }
        }));
    }

    @Test
    public void disconnectIntentTearsTheLinkDownForGood() throws Exception {
        listen();
        final StandInWatch watch = WatchTestSupport.connectWatch();

        WatchTestSupport.startService(new Intent("com.elmetor.action.DISCONNECT"));

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !watch.isConnected() && heard("com.elmetor.action.PEBBLE_DISCONNECTED", -1);
            }
        }));
        Thread.sleep(1000);
        assertEquals(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED, PebbleConnection.getActualConnectionState());
        assertEquals(1, watch.received(Endpoint.VERSIONS).size());
    }

    @Test
    public void lostLinkIsReconnected() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();

        watch.dropConnection();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.received(Endpoint.VERSIONS).size() >= 2 && watch.received(Endpoint.DATA_LOG).size() >= 2;
            }
        }));
        // The new link carries traffic both ways: the watch asks for the time and gets it.
        final int timeFrames = watch.received(Endpoint.TIME).size();
        watch.requestTime();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.received(Endpoint.TIME).size() > timeFrames;
            }
        }));
    }
}
