/*
 * Translates app broadcasts into explicit start-service intents for PebbleService, tagged by a
 * "pblMsgType" extra. A CONFIGURE action with app type 0 or 1 becomes a PebbleCustomizeApp sent as
 * "appcfg" under "data". ACK, NACK, START, STOP and SEND each become a PebbleAppParcel sent as
 * "app" under "pblMsg". Unlike the other receivers it never calls JsKit and keeps no static
 * instance.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.notifications.PebbleAppParcel;
import com.elmetor.android.notifications.PebbleCustomizeApp;

import java.io.Serializable;
import java.util.UUID;

public class AppProtocolReceiver extends AbstractPebbleReceiver {

    /**
     * Keys of the extras read below; the uuid, msg_data and transaction_id keys are the same
     * literals the other receivers read.
     */
    private static final String CUST_APP_TYPE = "app_type";
    private static final String APP_UUID = "uuid";
    private static final String CUST_NAME = "name";
    private static final String CUST_ICON = "icon";
    private static final String MSG_DATA = "msg_data";
    private static final String TRANSACTION_ID = "transaction_id";

    @Override
    public void handleReceive(Context context, Intent intent) {

        if ((null != intent) && (null != intent.getAction())) {

            String action = intent.getAction();

            if ("com.elmetor.action.app.CONFIGURE".equals(action)) {

                int appType = intent.getIntExtra(CUST_APP_TYPE, -1);
                // Any other value, including the -1 default for a missing extra, drops the
                // broadcast without contacting the service.
                if (appType == 1
                        || appType == 0) {
                    int customAppType = intent.getIntExtra(CUST_APP_TYPE, -1);
                    String customAppName = intent.getStringExtra(CUST_NAME);
                    // A missing icon extra yields null, which is passed to PebbleCustomizeApp as
                    // is.
                    Bitmap appIcon = (Bitmap) intent.getParcelableExtra(CUST_ICON);

                    Parcelable customizeApp = new PebbleCustomizeApp(
                            customAppType, customAppName, appIcon);

                    Intent startServiceIntent = new Intent("com.elmetor.action.SEND_PBL_MSG");
                    // setClass makes the intent explicit, so it is delivered to PebbleService
                    // itself regardless of any other component declaring the same action.
                    startServiceIntent.setClass(context, PebbleService.class);
                    startServiceIntent
                            .putExtra("pblMsgType", "appcfg");
                    // The configure parcel goes under "data", whereas app parcels below go under
                    // "pblMsg"; the key pairs with the pblMsgType tag.
                    startServiceIntent.putExtra("data", customizeApp);
                    context.startService(startServiceIntent);
                }
            } else {
                // Every non-CONFIGURE action lands here, so even an unknown action has its extras
                // parsed before being dropped at the null check.
                int transactionId = intent.getIntExtra(TRANSACTION_ID, -1);
                UUID uuid = null;
                Serializable s = intent.getSerializableExtra(APP_UUID);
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
                // Missing or unreadable UUIDs become new UUID(0, 0), even for ACK and NACK, whose
                // parcels do not take a UUID.
                if (null == uuid) uuid = new UUID(0, 0);

                String msgData = intent.getStringExtra(MSG_DATA);

                Parcelable pebbleApp = null;

                // ACK and NACK carry only the transaction id; START, STOP and SEND also carry the
                // UUID and message data, each with its own type code.
                if ("com.elmetor.action.app.ACK".equals(action)) {
                    pebbleApp = new PebbleAppParcel(transactionId, 5);
                } else if ("com.elmetor.action.app.NACK".equals(action)) {
                    pebbleApp = new PebbleAppParcel(transactionId, 6);
                } else if ("com.elmetor.action.app.START".equals(action)) {
                    pebbleApp = new PebbleAppParcel(transactionId, 1, uuid, msgData);
                } else if ("com.elmetor.action.app.STOP".equals(action)) {
                    pebbleApp = new PebbleAppParcel(transactionId, 2, uuid, msgData);
                } else if ("com.elmetor.action.app.SEND".equals(action)) {
                    pebbleApp = new PebbleAppParcel(transactionId, 3, uuid, msgData);
                }

                // Null means an unrecognised action; no service intent is sent.
                if (null != pebbleApp) {
                    Intent startServiceIntent = new Intent("com.elmetor.action.SEND_PBL_MSG");
                    startServiceIntent.setClass(context, PebbleService.class);
                    startServiceIntent.putExtra("pblMsgType", "app");
                    startServiceIntent.putExtra("pblMsg", pebbleApp);
                    context.startService(startServiceIntent);
                }
            }
        }
    }
}
