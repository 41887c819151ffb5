/*
 * When the Facebook preference is enabled, sends the whole ticker text as the body, with a fixed
 * resource string as the title and type FACEBOOK.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.Arrays;
import java.util.List;

public class FacebookAppNotificationExtractor extends BaseNotificationExtractor {
    public FacebookAppNotificationExtractor(Context context) {
        super(context);
    }

    @Override
    public List<NotificationData> extractNotificationData(Notification notification) {
        // An empty but non-null ticker still passes this check and is sent as an empty body.
        if (notification == null || notification.tickerText == null ||
                !mPreferences.shouldSendFacebookNotifications()) {
            return null;
        }

        String messageTitle = mContext.getResources().getString(R.string.pebble_accessibility_facebook_body_lead);
        String messageBody = notification.tickerText.toString();

        NotificationData outgoingMessage = new NotificationData(Constants.NotificationType.FACEBOOK, messageTitle,
                messageBody);
        return Arrays.asList(outgoingMessage);
    }
}
