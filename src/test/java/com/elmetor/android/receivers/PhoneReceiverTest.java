package com.elmetor.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

    private static final String NUMBER = "6505550100";

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    private static void phoneState(String state) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The watch's call events without the repeated rings. */
    private static List<String> calls(StandInWatch watch) {
        List<String> calls = new ArrayList<String>();
        synchronized (watch) {
            for (String event : watch.callEvents) {
                if (!event.equals("ring")) {
                    calls.add(event.split(" ")[0]);
                }
            }
        }
        return calls;
    }

    private static void awaitCalls(final StandInWatch watch, final int count) throws Exception {
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls(watch).size() >= count;
            }
        }));
    }

    @Test
    public void ringingOffhookIdleReachTheWatch() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        awaitCalls(watch, 1);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        awaitCalls(watch, 2);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        awaitCalls(watch, 3);

        assertEquals("[incoming_call, start, end]", calls(watch).toString());
        assertTrue(watch.callEvents.get(0).startsWith("incoming_call " + NUMBER + " "));
    }

    @Test
    public void hangUpFromTheWatchSilencesTheRingerUntilTheCallEnds() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        awaitCalls(watch, 1);

        watch.hangUp();

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            }
        }));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        awaitCalls(watch, 2);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
