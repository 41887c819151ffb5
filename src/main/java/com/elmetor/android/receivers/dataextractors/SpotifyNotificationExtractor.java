/*
 * Splits the ticker at the last 0x2014 character into a song name before it and an artist after
 * it. It passes them with the name "Spotify" to MusicNowPlayingReceiver.doUpdate, and nothing is
 * returned for display.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;

import com.elmetor.android.receivers.MusicNowPlayingReceiver;

import java.util.List;

public class SpotifyNotificationExtractor extends BaseNotificationExtractor {
    public SpotifyNotificationExtractor(Context context) {
        super(context);
    }

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (notification == null || notification.tickerText == null) {
            return null;
        }

        String tickerText = notification.tickerText.toString();
        int index = notification.tickerText.toString().lastIndexOf((char) 0x2014);

        if (index == -1) {
            return null;
        }

        // The song ends at index - 1, so the character just before the separator is dropped too;
        // for "Track One <sep> Band", trimming gives "Track One" and "Band".
        String songName = tickerText.substring(0, index - 1).trim();
        String artistName = tickerText.substring(index + 1, tickerText.length()).trim();

        MusicNowPlayingReceiver.doUpdate(mContext, artistName, "Spotify", songName);

        // This is not a text-based notification.
        return null;
    }
}
