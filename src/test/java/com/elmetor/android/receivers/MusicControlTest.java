package com.elmetor.android.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.elmetor.android.comm.PebbleProtocol;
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
public class MusicControlTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    /** Media-button key events the app broadcast to the phone's players, optionally to one component only. */
    private static List<KeyEvent> mediaKeys(ComponentName target) {
        List<KeyEvent> keys = new ArrayList<KeyEvent>();
        // Robolectric's synchronized list, which the thread handling the watch's messages adds to.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (broadcasts) {
            for (Intent sent : broadcasts) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())
                        && (target == null ? sent.getComponent() == null : target.equals(sent.getComponent()))) {
                    keys.add((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                }
            }
        }
        return keys;
    }

    @Test
    public void nextTrackFromTheWatchReachesThePlayers() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();

        watch.pushMusicControl(PebbleProtocol.MusicControlCommand.NEXT_TRACK);

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediaKeys(null).size() == 2;
            }
        }));
        List<KeyEvent> keys = mediaKeys(null);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void preferredPlayerAloneGetsTheKey() throws Exception {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.MediaButtonReceiver";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_music_target", "org.example.player").commit();
        StandInWatch watch = WatchTestSupport.connectWatch();

        watch.pushMusicControl(PebbleProtocol.MusicControlCommand.PLAY_PAUSE);

        final ComponentName target = new ComponentName("org.example.player", "org.example.player.MediaButtonReceiver");
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediaKeys(target).size() == 2;
            }
        }));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mediaKeys(target).get(0).getKeyCode());
        assertTrue(mediaKeys(null).isEmpty());
    }

    @Test
    public void nowPlayingBroadcastReachesTheWatch() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        Intent meta = new Intent("com.android.music.metachanged");
        meta.putExtra("artist", "The Stand-ins");
        meta.putExtra("album", "Robolectric Sessions");
        meta.putExtra("track", "Frame by Frame");

        RuntimeEnvironment.getApplication().sendBroadcast(meta);

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WatchTestSupport.deliverStartedServices();
                synchronized (watch) {
                    return watch.nowPlaying != null;
                }
            }
        }));
        assertArrayEquals(new String[] { "The Stand-ins", "Robolectric Sessions", "Frame by Frame" }, watch.nowPlaying);
    }
}
