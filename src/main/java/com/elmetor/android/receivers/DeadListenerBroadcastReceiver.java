/*
 * On any broadcast it waits three seconds, then toggles the NotificationListener component off and
 * on through the package manager. The app's process is left running throughout.
 */
package com.elmetor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elmetor.android.util.DebugUtils;

/**
 * Restarts the notification listener by disabling and re-enabling its component.
 */
public class DeadListenerBroadcastReceiver extends BroadcastReceiver {
    protected static String TAG = "PblNotifications";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Delay 3 seconds before restarting
        try {
            // The wait blocks the thread running onReceive. An interrupt only prints a stack
            // trace, and the restart goes ahead anyway.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        DebugUtils.dlog(TAG, "restarting notification listener...");
        // Destroy old notification listener
        ComponentName componentName = new ComponentName(context, NotificationListener.class);
        PackageManager pm = context.getPackageManager();
        // Disable must come before enable; DONT_KILL_APP keeps the process alive across both state
        // changes.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // Create new notification listener
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

}
