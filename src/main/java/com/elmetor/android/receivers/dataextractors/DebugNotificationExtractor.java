/*
 * Forwards any notification with non-empty ticker text unchanged as the message body, under the
 * fixed sender "Notification" and type ACC_SVC, without consulting preferences.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.Constants;

import java.util.Arrays;
import java.util.List;

public class DebugNotificationExtractor extends BaseNotificationExtractor {
    private static String TAG = "PblNotifications";

    public DebugNotificationExtractor(Context context) {
        super(context);
    }

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        // A null notification, a missing ticker, or a ticker whose string form is empty all
        // produce null, so nothing is sent.
        if (notification == null ||
                notification.tickerText == null || TextUtils.isEmpty(notification.tickerText.toString())) {
            return null;
        }

        String messageBody = notification.tickerText.toString();

        NotificationData outgoingMessage = new NotificationData(
                Constants.NotificationType.ACC_SVC,
                "Notification",
                messageBody);

        return Arrays.asList(outgoingMessage);
    }
}
