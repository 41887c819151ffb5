/*
 * Builds a FACEBOOK message from a chat notification. It prefers the ticker text split as "sender:
 * message" and falls back to the first two strings of the content view when there is no ticker.
 * Only the body is formatted, with the chat body-format resource; the sender is used as parsed. A
 * null result on either path stops the message, so a ticker that doesn't match the pattern is not
 * retried against the content view.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FacebookMessengerNotificationExtractor extends BaseNotificationExtractor {

    public FacebookMessengerNotificationExtractor(Context context) {
        super(context);
    }

    /**
     * The greedy groups split the ticker at its last ": ".
     */
    private final Pattern mNotificationPattern = Pattern.compile("(.*): (.*)");

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (notification == null || !mPreferences.shouldSendFacebookNotifications()) {
            return null;
        }

        String messageTitle;
        String messageBody;

        if (notification.tickerText != null && !TextUtils.isEmpty(notification.tickerText.toString())) {
            List<String> messageData = parseNotificationDataFromTickerWithRegex(
                    notification.tickerText.toString(), mNotificationPattern, null,
                    mContext.getResources().getString(R.string.pebble_accessibility_facebook_chat_body_format));

            if (messageData == null || messageData.size() < 2) {
                return null;
            }

            messageTitle = messageData.get(0);
            messageBody = messageData.get(1);

        } else {
            // No ticker text: read the title and message from the content view.
            List<String> messageData = parseNotificationDataFromContentView(
                    notification.contentView, 0, 1, null,
                    mContext.getResources().getString(R.string.pebble_accessibility_facebook_chat_body_format));

            if (messageData == null || messageData.size() < 2) {
                return null;
            }

            messageTitle = messageData.get(0);
            messageBody = messageData.get(1);
        }

        NotificationData outgoingMessage = new NotificationData(Constants.NotificationType.FACEBOOK,
                messageTitle, messageBody);
        return Arrays.asList(outgoingMessage);
    }
}
