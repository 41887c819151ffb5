/*
 * Receives watch-app lifecycle broadcasts and tells JsKit that the app with the given UUID started
 * or stopped. The UUID extra is accepted either as a UUID or as its string form. When it is
 * missing or unparseable, new UUID(0, 0) is used, so JsKit always gets a non-null value. Any other
 * action is only logged.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.DebugUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class AppLifecycleBroadcastReceiver extends AbstractPebbleReceiver {

    /**
     * Created eagerly; getCurrentSystemReference wraps this same instance in a new WeakReference
     * on each call, while the static field keeps it reachable.
     */
    private static AppLifecycleBroadcastReceiver sInstance = new AppLifecycleBroadcastReceiver();

    public static WeakReference<AppLifecycleBroadcastReceiver> getCurrentSystemReference() {
        return new WeakReference<AppLifecycleBroadcastReceiver>(sInstance);
    }

    @Override
    public void handleReceive(Context context, Intent intent) {

        if ((null != intent) && (null != intent.getAction())) {
            String action = intent.getAction();

            UUID uuid = null;
            Serializable s = intent.getSerializableExtra("uuid");
            if (null != s) {
                if (s instanceof UUID) {
                    // This is the right type, assign and continue
                    try {
                        uuid = (UUID) s;
                    } catch (Exception e) {
                    }
                } else if (s instanceof String) {
                    // Something has converted our UUID into a string. Let's try that.
                    try {
                        // A malformed string such as "abc" throws IllegalArgumentException here,
                        // which is swallowed and leaves uuid null.
                        uuid = UUID.fromString((String) s);
                    } catch (Exception e) {
                        // Not readable.
                    }
                }
            }
            // Runs after both parse paths, so a missing extra, an unexpected type and an
            // unreadable string all take this fallback.
            if (null == uuid) uuid = new UUID(0, 0);
            if (action.equals("com.elmetor.action.WATCHAPP_STARTED")) {
                JsKit.jsKitAccess().onWatchAppStarted(uuid);
            } else if (action.equals("com.elmetor.action.WATCHAPP_STOPPED")) {
                JsKit.jsKitAccess().onWatchAppStopped(uuid);
            } else {
                // Unknown actions are only logged; nothing is forwarded to JsKit.
                DebugUtils.wlog("PblAndroid", String.format("[%s::%s] : unhandled intent action [%s] ; this is probably harmless", this.getClass().getSimpleName(), "handleReceive()", action));
            }
        }
    }
}
