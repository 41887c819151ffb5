/*
 * Suppresses bursts of new-mail broadcasts, checks whether the reporting account is enabled in
 * preferences, and forwards the account and unread count to a checker service when the background
 * service is alive. The debounce timestamp is static, so it holds across every receiver instance.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.elmetor.android.util.DebugUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class GmailReceiver extends AbstractPebbleReceiver {

	private static final String UPDATE_INTENT_ACTION = "com.elmetor.action.UPDATE_GMAIL_ACCOUNT";

	// Ignore any Gmail updates that arrive within THRESHOLD of the last one.
	private static AtomicLong lastReceivedAt = new AtomicLong(0);
	private static final long THRESHOLD = TimeUnit.SECONDS.toMillis(2);

	public GmailReceiver() {}

	@Override
	public void handleReceive(Context context, Intent intent) {

		String tag = "PblAndroid";

		DebugUtils.dlog(tag, "received a 'new message' intent from Gmail");
		
		long now = System.currentTimeMillis();
		// lastReceivedAt is overwritten on every broadcast, including suppressed ones, so a stream
		// spaced under two seconds apart keeps being dropped. Example: stored 10,000 ms and now
		// 11,500 ms gives 1,500 < 2,000, so this broadcast is dropped; the first broadcast always
		// passes because the stored value starts at 0.
		if (now - lastReceivedAt.getAndSet(now) < THRESHOLD) {
			DebugUtils.dlog(tag, "received back-to-back gmail notification");
			return;
		}

		String account = intent.getStringExtra("account");

		if (!mPreferences.shouldSendGmailNotifications(account)){
			DebugUtils.dlog(tag, "Account " + account + " is not enabled; skipping");
			return;
		}

		DebugUtils.dlog(tag, "Gmail intent received; dispatching checker intent, received=" + intent.toUri(1));

		int count = intent.getIntExtra("count", 0);

		Intent i = new Intent(context, GmailCheckerService.class);

		i.putExtra("account", account);
		i.putExtra("count", count);

		if (checkPebbleServiceAlive(context)) {
			DebugUtils.dlog(tag, "Dispatched a job to the GmailChecker");
			// If the liveness check fails, the checker intent is never started and the broadcast
			// is lost.
			context.startService(i);
		}

	}

	/**
	 * Builds a broadcast carrying the same "account" and "count" extras that handleReceive reads.
	 */
	public static Intent buildUpdateIntent(String account, int count) {
		Intent i = new Intent(UPDATE_INTENT_ACTION);
		i.putExtra("account", account);
		i.putExtra("count", count);
		return i;
	}

}
