package com.elmetor.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Music control from the watch: media keys to the phone's players and the music volume.
 */
public class MusicUtils {

    private final Context mContext;

    public MusicUtils(Context context) {
        mContext = context;
    }

    /**
     * The broadcast receivers that take media button intents, i.e. the installed music players.
     * Unless includeOwnPackage is set, receivers of this app are left out.
     */
    public static List<ResolveInfo> getMediaReceivers(PackageManager pm, boolean includeOwnPackage, Context context) {
        List<ResolveInfo> receivers = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0)) {
            if (includeOwnPackage || !info.activityInfo.packageName.equals(context.getPackageName())) {
                receivers.add(info);
            }
        }
        return receivers;
    }

    public static String getAppName(ResolveInfo info, PackageManager pm) {
        return info.activityInfo.applicationInfo.loadLabel(pm).toString();
    }

    /** To whichever player takes media buttons. */
    public void togglePlayPause() {
        PebbleUtils.broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    /** To the given player only. */
    public void togglePlayPause(ResolveInfo target) {
        sendMediaKey(target, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public void nextTrack() {
        PebbleUtils.broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public void nextTrack(ResolveInfo target) {
        sendMediaKey(target, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public void previousTrack() {
        PebbleUtils.broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public void previousTrack(ResolveInfo target) {
        sendMediaKey(target, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public void volumeUp() {
        adjustMusicVolume(AudioManager.ADJUST_RAISE);
    }

    public void volumeDown() {
        adjustMusicVolume(AudioManager.ADJUST_LOWER);
    }

    private void adjustMusicVolume(int direction) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }

    /**
     * The same key down and key up pair that PebbleUtils.broadcastMediaKeyIntents sends, addressed
     * to one receiver.
     */
    private void sendMediaKey(ResolveInfo target, int keycode) {
        long eventtime = SystemClock.uptimeMillis();
        ComponentName component = new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            intent.setComponent(component);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(eventtime, eventtime, action, keycode, 0));
            mContext.sendOrderedBroadcast(intent, null);
        }
    }
}
