/*
 * Receives posted notifications from the system listener API and hands them to a lazily built
 * processor. Static helpers read the secure setting of enabled listeners, scan the running-service
 * list for crashes, and open the permission settings screen. On creation it starts a background
 * looper and, when this app is already an enabled listener, posts a delayed message whose handler
 * broadcasts a dead-listener intent. The parsed set of enabled packages is cached in static fields
 * guarded by a lock.
 */
package com.elmetor.android.receivers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.util.DebugUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {
    protected static String TAG = "PblNotifications";

    /**
     * Package names parsed from the raw setting string held in sEnabledNotificationListeners; the
     * two fields are replaced together under the lock.
     */
    private static Set<String> sEnabledNotificationListenerPackages = new HashSet<String>();
    private static String sEnabledNotificationListeners;
    private static Object sEnabledNotificationListenersLock = new Object();
    private NotificationProcessor mProcessor;

    private ServiceHandler mHandler;
    private Looper mLooper;
    private LocalBroadcastManager mLocalBroadcastManager;

    private Object mStreamManager;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The processor is built on the first posted notification rather than in onCreate, using
        // the application context.
        if (mProcessor == null) {
            mProcessor = new NotificationProcessor(getApplicationContext());
        }

        Notification notification = sbn.getNotification();
        String sendingPackage = sbn.getPackageName();

        if (notification != null && sendingPackage != null) {
            DebugUtils.dlog(TAG, (notification.tickerText == null) ? "null" : notification.tickerText.toString());

            mProcessor.handleNotification(sendingPackage, notification);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification arg0) {
    }

    public void onCreate() {
        super.onCreate();

        HandlerThread handlerThread = new HandlerThread("NotificationCollectorService");
        handlerThread.start();

        mLooper = handlerThread.getLooper();
        mHandler = new ServiceHandler(mLooper);

        // Message code 5 is posted 3000 ms ahead and is handled on the background thread by
        // ServiceHandler below.
        if (getEnabledListenerPackages(this).contains(getPackageName())) {
            mHandler.sendEmptyMessageDelayed(5, 3000);
        }
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        final String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        final String packageName = context.getPackageName();
        // A plain substring test on the raw setting: true only when the setting exists and
        // contains this package name anywhere in it.
        return !(enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName));
    }

    public static boolean isNotificationListenerCrashed(Context context) {
        // iterate all the RunningService to make sure the NotificationListenerService is healthy
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; only the entry whose class name equals
        // this class matters, and the first match decides the result.
        List<ActivityManager.RunningServiceInfo> runningServiceInfo = am.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfo != null) {
            for (ActivityManager.RunningServiceInfo service : runningServiceInfo) {
                if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                    if (service.crashCount > 0) {
                        // notification listener crashed before
                        return true;
                    }
                    // notification listener is still alive
                    return false;
                }
            }
        }
        // listener service not found among running services
        return false;
    }

    public static void startActivityToGrantPermission(Context context) {
        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static Set<String> getEnabledListenerPackages(Context context) {
        String st = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        Set<String> flattenStringSet = new HashSet<String>();
        // Parsing is skipped when the setting is missing or equals the cached string, leaving
        // flattenStringSet empty. Example: "a.b/a.b.C:x.y/.Z" splits on ':' and unflattens to
        // {"a.b", "x.y"}; entries that do not unflatten are dropped.
        if (st != null && !st.equals(sEnabledNotificationListeners)) {
            String[] names = st.split(":");
            flattenStringSet = new HashSet<String>(names.length);
            for (int i = 0; i < names.length; i++) {
                final ComponentName compName = ComponentName.unflattenFromString(names[i]);
                if (compName != null) {
                    flattenStringSet.add(compName.getPackageName());
                }
            }
        }

        // A null setting resets the cache to an empty set; an unchanged one keeps the cached set,
        // discarding the empty set built above. The cached set object itself is returned to the
        // caller.
        synchronized (sEnabledNotificationListenersLock) {
            // keep the cached packages when the setting has not changed
            if (st == null || !st.equals(sEnabledNotificationListeners)) {
                sEnabledNotificationListenerPackages = flattenStringSet;
                sEnabledNotificationListeners = st;
            }
            return sEnabledNotificationListenerPackages;
        }
    }

    private class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread looper from onCreate, so the broadcast is sent off the
            // main thread; other message codes are ignored.
            switch (msg.what) {
                case 5:
                    sendBroadcast(new Intent("com.elmetor.android.DEAD_NOTIFICATION_LISTENER"));
                    break;
            }
        }

    }

}
