/*
 * Turns incoming app-message broadcasts (ack, nack or a received payload) into PebbleAppParcel
 * objects. Each parcel is delivered to JsKit wrapped in an AppMessageReceivedEvent. The
 * transaction id, the UUID extra (UUID or string form, defaulting to new UUID(0, 0)) and the
 * msg_data string are read first, then a parcel is chosen by action. Unrecognised actions produce
 * no parcel and are dropped silently.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.elmetor.android.events.AppMessageReceivedEvent;
import com.elmetor.android.notifications.PebbleAppParcel;
import com.elmetor.android.ui.webapps.JsKit;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class AppMessageBroadcastReceiver extends AbstractPebbleReceiver {

    private static AppMessageBroadcastReceiver sInstance = new AppMessageBroadcastReceiver();

    public static WeakReference<AppMessageBroadcastReceiver> getCurrentSystemReference() {
        return new WeakReference<AppMessageBroadcastReceiver>(sInstance);
    }

    @Override
    public void handleReceive(Context context, Intent intent) {

        if ((null != intent) && (null != intent.getAction())) {
            String action = intent.getAction();
            // Defaults to -1 when the extra is absent; the value is passed into the parcel
            // unchanged.
            int transactionId = intent.getIntExtra("transaction_id", -1);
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
                        uuid = UUID.fromString((String) s);
                    } catch (Exception e) {
                        // Not readable.
                    }
                }
            }
            // Same fallback as the other receivers, so the event constructor never receives a null
            // UUID.
            if (null == uuid) uuid = new UUID(0, 0);
            // May be null when absent; only the RECEIVE branch passes it into the parcel.
            String msgData = intent.getStringExtra("msg_data");

            Parcelable pebbleApp = null;

            // Ack and nack parcels carry only the transaction id and a type code, though the uuid
            // is still attached to the surrounding event below.
            if ("com.elmetor.action.app.RECEIVE_ACK".equals(action)) {
                pebbleApp = new PebbleAppParcel(transactionId, 5);
            } else if ("com.elmetor.action.app.RECEIVE_NACK".equals(action)) {
                pebbleApp = new PebbleAppParcel(transactionId, 6);
            } else if ("com.elmetor.action.app.RECEIVE".equals(action)) {
                pebbleApp = new PebbleAppParcel(transactionId, 4, uuid, msgData);
            }

            // Null here means the action matched none of the three branches, so nothing reaches
            // JsKit.
            if (null != pebbleApp) {
                AppMessageReceivedEvent event = new AppMessageReceivedEvent(uuid, pebbleApp);
                JsKit.jsKitAccess().onAppMessageReceivedEvent(event);
            }
        }
    }
}
