/*
 * Listens for accessibility notification events, unpacks the Notification carried in each one and
 * passes it, with the sender's package name, to a NotificationProcessor. Once connected, it
 * narrows delivered events to notification state changes from the packages that processor has
 * extractors for.
 */
package com.elmetor.android.receivers;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;

import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.util.HashMap;

public class PebbleAccessibilityService extends AccessibilityService {

    private static String TAG = "PblNotifications";

    private static final boolean SEND_ALL_NOTIFICATIONS = false;

    private HashMap<String, String> mLastHangoutMessages;

    private NotificationProcessor mProcessor;
    PebblePreferences mPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // Built in onCreate, which the platform runs before onServiceConnected reads getPackages
        // from it.
        mProcessor = new NotificationProcessor(getApplicationContext());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Both checks matter: other event types or class names do not carry a Notification as
        // parcelable data, and the cast below relies on that.
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                && event.getClassName().equals("android.app.Notification")) {

            Notification notification = (Notification) event.getParcelableData();
            String sendingPackage = event.getPackageName().toString();

            if (notification != null && sendingPackage != null) {
                DebugUtils.dlog(TAG, (notification.tickerText == null) ? "null" : notification.tickerText.toString());

                mProcessor.handleNotification(sendingPackage, notification);
            }
        }
    }

    @Override
    public void onInterrupt() {
        DebugUtils.vlog("PblAndroid", "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.flags = AccessibilityServiceInfo.DEFAULT;

        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Events from packages outside this array are not delivered, so only packages with a
        // registered extractor reach onAccessibilityEvent.
        info.packageNames = mProcessor.getPackages();

        setServiceInfo(info);
    }

}
