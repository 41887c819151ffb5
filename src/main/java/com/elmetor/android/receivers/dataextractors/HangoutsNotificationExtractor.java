/*
 * Turns Hangouts notifications into ACC_SVC messages, handling video calls (identified by icon)
 * separately from chat messages. Video calls are sent once per notification timestamp. Chat
 * tickers are split as "sender: message", or sent whole with a default body, and a message equal
 * to the one already sent for the same timestamp is suppressed. Before each chat lookup, a
 * batching step keyed on elapsed real time prunes the sent-message map down to timestamps seen in
 * the most recent finished batch.
 */
package com.elmetor.android.receivers.dataextractors;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class HangoutsNotificationExtractor extends BaseNotificationExtractor {

    public HangoutsNotificationExtractor(Context context) {
        super(context);
    }

    /**
     * A notification arriving within this many milliseconds of a batch's start joins that batch.
     */
    private static Long NOTIFICATION_BATCH_THRESHOLD_MS = 500L;
    /**
     * Compared against Notification.icon to choose the video-call path.
     */
    private static int ICON_VIDEO_CALL = 2130838943;
    private final Pattern mNotificationPattern = Pattern.compile("(.*): (.*)");

    /**
     * Holds only the latest video-call timestamp, so only back-to-back repeats are suppressed; 0
     * means none has been seen.
     */
    private long mLastVideoCallTimestamp = 0;
    /**
     * Maps Notification.when to the last message sent for it; pruned by
     * maybeCleanupOldNotifications.
     */
    private final HashMap<Long, NotificationData> mSentNotificationsByWhen = new
            HashMap<Long, NotificationData>();
    /**
     * Start times of recent batches in elapsedRealtime milliseconds; between calls it holds at
     * most two.
     */
    private final TreeSet<Long> mNotificationBatches = new TreeSet<Long>();
    /**
     * Notification.when values recorded since the current batch began.
     */
    private final ArrayList<Long> mNotificationTimestampsInBatch = new ArrayList<Long>();

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (!mPreferences.shouldSendGoogleTalkNotifications() || notification == null ||
                notification.tickerText == null || TextUtils.isEmpty(notification.tickerText)) {
            return null;
        }

        NotificationData outgoingMessage;

        if (notification.icon == ICON_VIDEO_CALL) {
            // Only notify once per video call timestamp.
            if (mLastVideoCallTimestamp == notification.when) {
                return null;
            }

            mLastVideoCallTimestamp = notification.when;

            String messageTitle = notification.tickerText.toString();
            String messageBody = mContext.getResources().getString(R.string.pebble_accessibility_hangouts_videochat_body);

            outgoingMessage = new NotificationData(Constants.NotificationType.ACC_SVC, messageTitle, messageBody);
            return Arrays.asList(outgoingMessage);
        }

        // Not a video call.
        maybeCleanupOldNotifications(notification.when);
        List<String> messageData = parseNotificationDataFromTickerWithRegex(
                notification.tickerText.toString(), mNotificationPattern, null,
                mContext.getResources().getString(R.string.pebble_accessibility_hangouts_body_format));

        String messageTitle;
        String messageBody;

        if (messageData != null && messageData.size() >= 2) {
            messageTitle = messageData.get(0);
            messageBody = messageData.get(1);
        } else {
            messageTitle = notification.tickerText.toString();
            messageBody = mContext.getResources().getString(R.string.pebble_accessibility_hangouts_default_body);
        }

        outgoingMessage = new NotificationData(Constants.NotificationType.ACC_SVC, messageTitle, messageBody);

        // Skip a notification identical to the one already sent for the same timestamp.
        if (outgoingMessage.equals(mSentNotificationsByWhen.get(notification.when))) {
            return null;
        }

        // Storing replaces any earlier message for this timestamp, so a changed text becomes the
        // one later updates are compared against.
        mSentNotificationsByWhen.put(notification.when, outgoingMessage);
        return Arrays.asList(outgoingMessage);
    }

    private void maybeCleanupOldNotifications(Long notificationTime) {
        // Notifications arriving within the threshold of each other form a batch. Sent
        // notifications whose timestamps were not seen in the latest batch are dropped.
        Long now = SystemClock.elapsedRealtime();
        // The gap is measured from the batch's start, not from its last notification; with no
        // batches the subtraction uses 0, but the size check below still opens a new batch.
        Long timeSinceLastBatch = now -
                ((mNotificationBatches.size() > 0) ? mNotificationBatches.last() : 0L);

        // Is this a new (or the first) batch?
        if (mNotificationBatches.size() == 0 || timeSinceLastBatch > NOTIFICATION_BATCH_THRESHOLD_MS) {
            mNotificationBatches.add(now);

            // Worked example: batches start at 1000 and 2000 ms. A call at 3000 ms adds a third
            // batch, keeps only the sent entries whose timestamps were recorded during the 2000
            // batch, then drops 1000, leaving {2000, 3000}. A call at 1300 would instead have
            // joined the 1000 batch.
            if (mNotificationBatches.size() < 3) {
                // Fewer than three batches seen so far: keep the sent notifications.
                mNotificationTimestampsInBatch.clear();
            } else {
                // Keep only the notifications seen in the last batch.
                mSentNotificationsByWhen.keySet().retainAll(mNotificationTimestampsInBatch);
                mNotificationTimestampsInBatch.clear();

                // Keep the two most recent batch timestamps.
                mNotificationBatches.pollFirst();
            }
        }

        // Recorded after any prune, so the current timestamp counts toward the batch now in
        // progress and is kept by the next prune.
        mNotificationTimestampsInBatch.add(notificationTime);
    }
}
