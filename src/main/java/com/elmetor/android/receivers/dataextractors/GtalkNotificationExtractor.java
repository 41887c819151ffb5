/*
 * When the Google Talk preference is on, splits Google Talk ticker text at its last ": " into
 * sender and message. The message is formatted with the talk body-format resource, the sender is
 * used as parsed, and the pair is sent as ACC_SVC.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class GtalkNotificationExtractor extends BaseNotificationExtractor {

    public GtalkNotificationExtractor(Context context) {
        super(context);
    }

    final private Pattern mNotificationPattern = Pattern.compile("(.*): (.*)");

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (notification == null || notification.tickerText == null ||
                !mPreferences.shouldSendGoogleTalkNotifications()) {
            return null;
        }

        List<String> messageData = parseNotificationDataFromTickerWithRegex(
                notification.tickerText.toString(), mNotificationPattern, null,
                mContext.getResources().getString(R.string.pebble_accessibility_googletalk_body_format));

        // A non-null result from the ticker helper always holds title then body, so indexes 0 and
        // 1 below are present.
        if (messageData == null) {
            return null;
        }

        NotificationData outgoingMessage = new NotificationData(
                Constants.NotificationType.ACC_SVC,
                messageData.get(0),
                messageData.get(1)
        );

        return Arrays.asList(outgoingMessage);
    }
}
