/*
 * Translates phone-state broadcasts into calls on a shared call state machine: idle, ringing with
 * the caller's number and contact name, and off-hook. Nothing is forwarded when call notifications
 * are disabled in preferences.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.elmetor.android.notifications.PhoneCallStateMachine;
import com.elmetor.android.util.DebugUtils;
import com.google.common.base.Strings;

public class PhoneReceiver extends AbstractPebbleReceiver {
	/**
	 * Static, so every receiver instance drives the same state machine singleton.
	 */
	private static PhoneCallStateMachine callStateMachine = PhoneCallStateMachine.getInstance();
	
	@Override
	public void handleReceive(Context context, Intent intent) {
		
		// Checked before the intent itself, so the preference is read even for null intents.
		if(!mPreferences.shouldSendCallNotifications()) {
			DebugUtils.ilog("PblAndroid", "Received a call notification, but call notifications are disabled");
			return;
		}
		
		if (intent == null || intent.getAction() == null) {
			DebugUtils.wlog("PblAndroid", "Received a null intent in the Phone broadcast receiver");
			return;
        }
		
		if(intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			
			// A missing or empty state is ignored; other actions fall through without any log.
			if(Strings.isNullOrEmpty(callState)) {
				return;
			}
			
			if(callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				callStateMachine.onIdle();
			} else if(callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				 String callingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				 String callingName = getContactName(context, callingNumber);
				 callStateMachine.onRing(callingNumber, callingName);
			} else if(callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				callStateMachine.onOffhook();
			} else {
				DebugUtils.wlog("PblAndroid", "Don't know how to handle this telephony intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
			}
		}
	  }
}
