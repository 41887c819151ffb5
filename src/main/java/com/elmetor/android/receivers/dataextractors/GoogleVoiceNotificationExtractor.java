/*
 * Splits Google Voice ticker text of the form "sender: message" when the preference is on. The
 * sender is passed through PebbleUtils.shortenPhoneNumber, the body is formatted with the voice
 * body-format resource, and the pair is sent as ACC_SVC.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.util.PebbleUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class GoogleVoiceNotificationExtractor extends BaseNotificationExtractor {
    public GoogleVoiceNotificationExtractor(Context context) {
        super(context);
    }

    private final Pattern mNotificationPattern = Pattern.compile("(.*): (.*)");

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (notification == null || notification.tickerText == null ||
                !mPreferences.shouldSendGoogleVoiceNotifications()) {
            return null;
        }

        // A ticker with no ": " or with line breaks fails the full match and yields null, so
        // nothing is sent.
        List<String> messageData = parseNotificationDataFromTickerWithRegex(
                notification.tickerText.toString(), mNotificationPattern, null,
                mContext.getResources().getString(R.string.pebble_accessibility_googlevoice_body_format));

        if (messageData == null || messageData.size() < 2) {
            return null;
        }

        // Only the sender goes through shortenPhoneNumber; the body already carries the format
        // applied by the helper.
        NotificationData outgoingMessage = new NotificationData(
                Constants.NotificationType.ACC_SVC,
                PebbleUtils.shortenPhoneNumber(messageData.get(0)),
                messageData.get(1)
        );

        return Arrays.asList(outgoingMessage);
    }
}
