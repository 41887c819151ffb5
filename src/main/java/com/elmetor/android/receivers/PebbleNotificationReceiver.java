/*
 * Handles two broadcast actions. A now-playing update is forwarded to the music cache. A
 * third-party alert has its JSON payload parsed and re-sent to the core service as an SMS-style
 * message. Any other action is only logged. The alert path is gated by a user preference and by
 * non-empty extras before any parsing.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.notifications.SmsNotification;
import com.elmetor.android.util.DebugUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PebbleNotificationReceiver extends AbstractPebbleReceiver {
	public PebbleNotificationReceiver() {
		
	}
	
	@Override
	public void handleReceive(Context context, Intent intent) {
		if (intent == null) {
			DebugUtils.wlog("PblAndroid", "PebbleNotificationReceiver received a null intent; this should never happen");
			
			return;
		}
		
		if ("com.elmetor.action.NOW_PLAYING".equals(intent.getAction())) {
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");
			String track = intent.getStringExtra("track");
			
			// All three extras must be present; unlike MusicNowPlayingReceiver, a missing one
			// drops the whole update instead of becoming "".
			if (artist == null || album == null || track == null) {
				return;
			}
			
			MusicNowPlayingReceiver.doUpdate(context, artist, album, track);
		}
		
		else if ("com.elmetor.action.SEND_NOTIFICATION".equals(intent.getAction())) {
			final String messageType = intent.getStringExtra(MESSAGE_TYPE);
			String intentSender = intent.getStringExtra(SENDER);
			String notificationData = intent.getStringExtra(NOTIF_DATA);
			
			DebugUtils.ilog("PblAndroid", "NOTDBG INTENT_SEND_NOTIFICATION: messageType = '" + messageType
				+ "' intentSender = '" + intentSender + "' notificationData = '" + notificationData + "' hashcode = " + intent.hashCode());
			
			// The preference check comes before validation, so disabled third-party alerts are
			// ignored even when malformed.
			if(!mPreferences.allowThirdPartyNotifications()) {
				DebugUtils.ilog("PblAndroid", "Ignoring 3rd-party notification from: " + intentSender);
				return;
			}
			
			if (Strings.isNullOrEmpty(messageType) || Strings.isNullOrEmpty(intentSender) || Strings.isNullOrEmpty(notificationData)) {
				DebugUtils.wlog("PblAndroid", "Received a malformed PebbleNotification intent");
				
				return;
			}
			
			// Only this type is parsed; its payload must be a JSON array of objects with "title"
			// and "body", e.g. [{"title":"Hi","body":"There"}].
			if (messageType.equals(PebbleAlertNotificationData.TYPE)) {
				try{
					Type listType = new TypeToken<List<PebbleAlertNotificationData>>(){}.getType();
					List<PebbleAlertNotificationData> notificationDataList = gson.fromJson(notificationData, listType);
					
					// A size other than one is only logged; the first element is still used, and
					// an empty array makes get(0) throw, which the general catch below logs.
					if (notificationDataList.size() != 1) {
						DebugUtils.wlog("PblAndroid", "Received malformed PebbleAlertNotificationData");
					}
					
					PebbleAlertNotificationData data = notificationDataList.get(0);
					
					Intent smsNotificationDataIntent = new Intent("com.elmetor.action.SEND_PBL_MSG");
					smsNotificationDataIntent.setClass(context, PebbleService.class);
					smsNotificationDataIntent.putExtra("pblMsgType", "sms");
					// The timestamp is the time of receipt, not a value from the payload.
					smsNotificationDataIntent.putExtra("pblMsg", new SmsNotification(data.title, data.body, System.currentTimeMillis()));
					
					context.startService(smsNotificationDataIntent);
				} catch (JsonParseException jpe) {
					DebugUtils.wlog("PblAndroid", "Received malformed PebbleAlertNotificationData", jpe);
				} catch (Exception e) {
					DebugUtils.elog("PblAndroid", "Caught an unexpected exception while parsing PebbleAlertNotificationData", e);
				}	
			}
			
			else {
				DebugUtils.wlog("PblAndroid", "Don't know how to handle messageType=" + messageType);
			}
		}
		
		else {    	
			DebugUtils.wlog("PblAndroid", "Don't know how to handle intent=" + intent.getAction());
		}
	}
	
	/**
	 * Target type for Gson, which fills title and body from the JSON keys of the same names.
	 */
	private static class PebbleAlertNotificationData {
		private PebbleAlertNotificationData(String title, String body) {
			this.title = title;
			this.body = body;
		}
		
		public final String title;
		public final String body;
		
		public static final String TYPE = "PEBBLE_ALERT";
	}
	
	private final Gson gson = new Gson();

	private static final String NOTIF_DATA = "notificationData";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String SENDER = "sender";
}
