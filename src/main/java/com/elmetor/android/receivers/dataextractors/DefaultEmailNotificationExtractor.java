/*
 * When the default-email preference is on, sends a fixed title and body taken from string
 * resources with type SMS; the notification's content is never read.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.Arrays;
import java.util.List;

public class DefaultEmailNotificationExtractor extends BaseNotificationExtractor {
    public DefaultEmailNotificationExtractor(Context context) {
        super(context);
    }

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        // The notification argument is not checked for null, because only the preference decides
        // whether a message is produced.
        if (!mPreferences.shouldSendDefaultEmailNotifications()) {
            return null;
        }

        String messageTitle = mContext.getResources().getString(R.string.pebble_accessibility_default_email_title);
        String messageBody = mContext.getResources().getString(R.string.pebble_accessibility_default_email_body_lead);

        NotificationData outgoingMessage = new NotificationData(
                Constants.NotificationType.SMS,
                messageTitle,
                messageBody);

        return Arrays.asList(outgoingMessage);
    }
}
