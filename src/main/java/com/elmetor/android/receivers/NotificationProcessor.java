/*
 * Routes a notification to the extractor registered for its sending package, turns each extracted
 * record into a watch message and sends it through the core service when that service is alive.
 * The extractor table is filled once in the constructor and only read afterwards. Its keys also
 * serve as the package filter returned by getPackages. Notifications from packages without an
 * extractor are only logged.
 */
package com.elmetor.android.receivers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.receivers.dataextractors.BaseNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.DebugNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.DefaultEmailNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.FacebookAppNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.FacebookMessengerNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.GoogleVoiceNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.GtalkNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.HangoutsNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.NotificationData;
import com.elmetor.android.receivers.dataextractors.PandoraNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.SpotifyNotificationExtractor;
import com.elmetor.android.receivers.dataextractors.WhatsAppNotificationExtractor;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationProcessor {

    private final Context mContext;
    private static String TAG = "PblNotifications";
    private static final String DEBUG_NOTIFICATION_EXTRACTOR = "DEBUG_NOTIFICATION_EXTRACTOR";
    // If true, notifications without an extractor go to the debug extractor
    private final Boolean DEBUG_ALL_NOTIFICATIONS = false;

    /**
     * Keyed by package name, so each package maps to at most one extractor.
     */
    private final Map<String, BaseNotificationExtractor> notificationExtractors =
            new HashMap<String, BaseNotificationExtractor>();

    public NotificationProcessor(Context context) {
        mContext = context;
        loadExtractors();
    }

    private void loadExtractors() {
        // Keys come from string resources and a compat helper; if two resolve to the same package,
        // the later put replaces the earlier extractor.
        notificationExtractors.put(PebbleCompat.getDefaultMailApp(), new DefaultEmailNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_name_gtalk),
                new GtalkNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_name_hangouts),
                new HangoutsNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_name_googlevoice),
                new GoogleVoiceNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_name_facebook_app),
                new FacebookAppNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources()
                .getString(R.string.third_party_package_name_facebook_chat_app),
                new FacebookMessengerNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_name_whatsapp),
                new WhatsAppNotificationExtractor(mContext));
        notificationExtractors.put(mContext.getResources().getString(R.string.third_party_package_spotify),
                new SpotifyNotificationExtractor(mContext));
        notificationExtractors.put("com.pandora.android", new PandoraNotificationExtractor(mContext));

        // DEBUG_ALL_NOTIFICATIONS is a final false constant, so this key is never registered and
        // unmatched packages always return false in handleNotification.
        if (DEBUG_ALL_NOTIFICATIONS) {
            notificationExtractors.put(DEBUG_NOTIFICATION_EXTRACTOR, new DebugNotificationExtractor(mContext));
        }
    }

    /**
     * The array order follows HashMap iteration and is not fixed; the accessibility service passes
     * it on as its package filter.
     */
    public String[] getPackages() {
        Set<String> notifKeyset = notificationExtractors.keySet();
        String[] array = notifKeyset.toArray(new String[notifKeyset.size()]);

        return array;
    }

    /**
     * Returns false for null input, an unknown package or a null extraction result, and true
     * otherwise, even when the extractor returns an empty list and nothing is sent.
     */
    public boolean handleNotification(String sendingPackage, Notification notification) {
        if (notification == null || sendingPackage == null) {
            return false;
        }

        // Used for debugging.
        logNotificationFields(sendingPackage, notification);

        // The logging above runs before this lookup, so notifications from every package are
        // logged, including ones ignored here.
        BaseNotificationExtractor extractor = notificationExtractors.get(sendingPackage);
        if (extractor == null) {
            DebugUtils.dlog(TAG, "No extractor for package " + sendingPackage);
            if (!DEBUG_ALL_NOTIFICATIONS) {
                return false;
            }
            // Only reachable when the debug flag is on, which is also the only case in which
            // loadExtractors registered this key.
            extractor = notificationExtractors.get(DEBUG_NOTIFICATION_EXTRACTOR);
        }

        List<NotificationData> notificationData = extractor.extractNotificationData(notification);
        if (notificationData == null) {
            return false;
        }

        // Add each message to the watch.
        for (NotificationData nd : notificationData) {
            // Each record is sent separately in list order; an extractor returning three records
            // produces three watch notifications.
            sendNotificationToWatch(nd);
        }

        return true;
    }

    @TargetApi(16)
    public void logNotificationFields(String sendingPackage, Notification notification) {
        DebugUtils.ilog(
                TAG,
                String.format("NotificationEvent: package=%s time=%d, body=%s", sendingPackage, notification.when,
                        notification.tickerText));

        if (notification.contentView != null) {
            List<String> extractedStrings = BaseNotificationExtractor.extractStringsFromRemoteView(notification.contentView);
            if (extractedStrings != null && extractedStrings.size() > 0) {
                DebugUtils.dlog(TAG, "contentView: " + TextUtils.join(", ", extractedStrings));
            }
        }

        // bigContentView exists only from API 16, hence the version check on top of the null
        // check.
        if (Build.VERSION.SDK_INT >= 16 && notification.bigContentView != null) {
            List<String> extractedStrings = BaseNotificationExtractor.extractStringsFromRemoteView(notification.bigContentView);
            if (extractedStrings != null && extractedStrings.size() > 0) {
                DebugUtils.dlog(TAG, "bigContentView: " + TextUtils.join(", ", extractedStrings));
            }
        }
    }

    /**
     * Reads type, sender and message from the record; the type travels alongside the built message
     * so the service receives both.
     */
    private void sendNotificationToWatch(NotificationData notificationData) {
        Context c = mContext;

        // When the core service is not alive the record is dropped without any log.
        if (PebbleService.checkPebbleServiceAlive(c)) {
            Constants.NotificationType type = notificationData.getType();

            String sender = notificationData.getSender();
            String message = notificationData.getMessage();
            PebbleMessage m;
            // One notification type gets its own message builder; every other type becomes an
            // SMS-style message with the literal "Timestamp" as the third argument.
            switch (type) {
                case FACEBOOK:
                    // Facebook uses a different message.
                    m = NotificationMessageFactory.getFacebookNotificationMessage(sender, message);
                    break;
                default:
                    m = NotificationMessageFactory.getSmsNotificationMessage(sender, message, "Timestamp");
                    break;
            }

            PebbleService.getInstance().sendNotification(type, m);
        }
    }
}
