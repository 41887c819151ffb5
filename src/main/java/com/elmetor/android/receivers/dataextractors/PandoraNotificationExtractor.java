/*
 * Reads the song title and artist from a notification's extras and passes them, with a fixed
 * service name from resources, to MusicNowPlayingReceiver.doUpdate. It never returns a message for
 * display.
 */
package com.elmetor.android.receivers.dataextractors;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.elmetor.android.R;
import com.elmetor.android.receivers.MusicNowPlayingReceiver;

import java.util.List;

public class PandoraNotificationExtractor extends BaseNotificationExtractor {

    public PandoraNotificationExtractor(Context context) {
        super(context);
    }

    public static final String TAG = PandoraNotificationExtractor.class.getSimpleName();

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        // Notification.extras exists only from API 19, so older devices skip the update entirely.
        if (notification == null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            return null;
        }

        updateSongDataFromBundle(notification);

        // This is NOT a text-based notification, so we don't actually send anything to the pebble.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateSongDataFromBundle(Notification notification) {
        Bundle extras = notification.extras;
        if (extras == null) {
            return;
        }

        // Either value can be null when the extra is absent or is not a String; it is passed on
        // unchanged.
        String songName = extras.getString(Notification.EXTRA_TITLE);
        String artistName = extras.getString(Notification.EXTRA_TEXT);

        MusicNowPlayingReceiver.doUpdate(mContext, artistName,
                mContext.getString(R.string.notif_extract_pandora), songName);
    }
}
