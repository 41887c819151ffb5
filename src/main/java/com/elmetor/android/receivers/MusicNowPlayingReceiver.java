/*
 * Collects now-playing metadata from player broadcasts and caches the latest artist, album and
 * track in static fields. When any of them changes, it starts the core service with a new-track
 * action after a 500 ms delay. A pending start is cancelled whenever another change arrives first,
 * so rapid track skips collapse into one start. The static getters expose the cached values to
 * other code.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MusicNowPlayingReceiver extends AbstractPebbleReceiver {
	private static String cachedArtist;
	private static String cachedAlbum;
	private static String cachedTrack;

	/**
	 * One static timer thread runs every delayed start; the task field holds the start still
	 * pending, if any.
	 */
	private static Timer trackChangeUpdateTimer = new Timer();
	private static TimerTask trackChangedUpdateTask;

	@Override
	public void handleReceive(Context context, Intent intent) {
		boolean isPlaying = true;
		
		if (intent.hasExtra("playing"))
			isPlaying = intent.getBooleanExtra("playing", false);

		String artist = "", track = "", album = "";

		// Each field is read from the first key present, in the order shown; an intent with only
		// "ARTIST_NAME" = "X" yields artist "X". A key present with a null value yields null,
		// which is replaced by "" below.
		if(intent.hasExtra("artist"))
			artist = intent.getStringExtra("artist");
		else if(intent.hasExtra("ARTIST_NAME"))
			artist = intent.getStringExtra("ARTIST_NAME");
		else if(intent.hasExtra("com.amazon.mp3.artist"))
			artist = intent.getStringExtra("com.amazon.mp3.artist");

		if(artist == null) artist = "";

		if(intent.hasExtra("track"))
			track = intent.getStringExtra("track");
		else if(intent.hasExtra("TRACK_NAME"))
			track = intent.getStringExtra("TRACK_NAME");
		else if(intent.hasExtra("com.amazon.mp3.track"))
			track = intent.getStringExtra("com.amazon.mp3.track");

		if(track == null)
			track = "";

		if(intent.hasExtra("album"))
			album = intent.getStringExtra("album");
		else if(intent.hasExtra("ALBUM_NAME"))
			album = intent.getStringExtra("ALBUM_NAME");
		else if(intent.hasExtra("com.amazon.mp3.album"))
			album = intent.getStringExtra("com.amazon.mp3.album");

		if(album == null)
			album = "";

		doUpdate(context, artist, album, track);
	}
	
	public static void doUpdate(final Context context, String artist, String album, String track) {
		DebugUtils.ilog("PblAndroid", String.format("artist=%s, album=%s, track=%s, cachedArtist=%s, cachedAlbum=%s, cachedTrack=%s",
				String.valueOf(artist), String.valueOf(album), String.valueOf(track), String.valueOf(cachedArtist), String.valueOf(cachedAlbum), String.valueOf(cachedTrack)));
		
		if (context == null) {
			DebugUtils.wlog("PblAndroid", "Not updating music track; null context");
			
			return;
		}
		
		// Null values become "" so the equals checks below cannot throw; the cached fields start
		// as null, so the first call always counts as a new track.
		if (artist == null) artist = "";
		if (album == null) album = "";
		if (track == null) track = "";
		
		boolean hasNewTrack = false;
		
		if(!artist.equals(cachedArtist) || !album.equals(cachedAlbum) || !track.equals(cachedTrack)) {
			hasNewTrack = true;
			
			cachedArtist = artist;
			cachedAlbum = album;
			cachedTrack = track;
		}
		
		if(hasNewTrack) {
			// Cancelling the earlier task means only the last change within 500 ms actually starts
			// the service.
			if(trackChangedUpdateTask != null) {
				trackChangedUpdateTask.cancel();
			}
			
			trackChangedUpdateTask = new TimerTask() {
				
				@Override
				public void run() {
					Intent sendTrackChangedIntent = new Intent(context, PebbleService.class);
					sendTrackChangedIntent.setAction("com.elmetor.action.MUSIC_NEW_TRACK");
					context.startService(sendTrackChangedIntent);
				}
			};
			
			trackChangeUpdateTimer.schedule(trackChangedUpdateTask, 500);
		}
	}

	/**
	 * Returns null until the first doUpdate with a non-null context has run.
	 */
	public static String getArtist() {	
		return cachedArtist;
	}
	
	public static String getAlbum() {
		return cachedAlbum;
	}
	
	public static String getTrack() {
		return cachedTrack;
	}
}
