/*
 * Builds a WhatsApp message from the strings of the expanded content view, falling back to a fixed
 * title with the ticker text as body. When the view's first string is "WhatsApp", the third string
 * is split as "sender: message"; otherwise the first string is the sender and the third is the
 * message. Any failure on the view path leaves the title null, which triggers the fallback.
 */
package com.elmetor.android.receivers.dataextractors;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.elmetor.android.Constants;
import com.elmetor.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class WhatsAppNotificationExtractor extends BaseNotificationExtractor {
    public WhatsAppNotificationExtractor(Context context) {
        super(context);
    }

    private final Pattern mMultiNotificationPattern = Pattern.compile("(.*): (.*)");

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public List<NotificationData> extractNotificationData(Notification notification) {
        if (notification == null ) {
            return null;
        } else if( !mPreferences.shouldSendWhatsAppNotifications()) {
            return null;
        }

        String messageTitle = null;
        String messageBody = null;

        // Notification.bigContentView exists only from API 16, so older devices go straight to the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (notification.bigContentView != null) {
                List<String> strings = extractStringsFromRemoteView(
                        notification.bigContentView);
                // At least three strings are required because the message is the third one, at
                // index 2; the second string is never read.
                if (strings != null && strings.size() > 2) {
                    if (strings.get(0).equals("WhatsApp")) {
                        // Parse the third string as "sender: message".
                        List<String> messageData = parseNotificationDataFromTickerWithRegex(
                                strings.get(2), mMultiNotificationPattern, null,
                                mContext.getResources().getString(R.string.pebble_accessibility_whatsapp_body_format));

                        if (messageData != null && messageData.size() == 2) {
                            messageTitle = messageData.get(0);// title
                            messageBody = messageData.get(1);// body
                        }
                    } else {
                        messageTitle = strings.get(0);// title
                        // Example: view strings ["Ann", "x", "see you"] give the sender "Ann" and
                        // a body formatted from "see you".
                        messageBody = String.format(mContext.getResources().getString(
                                R.string.pebble_accessibility_whatsapp_body_format), strings.get(2));// body
                    }
                }
            }
        }

        // Fall back to the ticker text.
        if (messageTitle == null) {
            // Reached when the view was missing, too short, or its line didn't match the pattern;
            // the notification is then dropped if it also has no ticker.
            messageTitle = mContext.getResources().getString(R.string.pebble_accessibility_whatsapp_title);

            if (notification.tickerText == null) {
                return null;
            }

            messageBody = notification.tickerText.toString();
        }

        NotificationData outgoingMessage = new NotificationData(
                Constants.NotificationType.ACC_SVC,
                messageTitle,
                messageBody);

        return Arrays.asList(outgoingMessage);
    }
}
