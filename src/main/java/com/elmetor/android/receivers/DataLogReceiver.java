/*
 * Relays data-logging broadcasts to the service. handleReceive picks a handler by intent action:
 * an acknowledgement carries a log UUID and a data id, and a request carries an app UUID. Each
 * handler validates its extras and, if they pass, starts PebbleService with a new explicit intent
 * holding the same action and extras. Bad input is logged and never thrown out of the receiver.
 */
package com.elmetor.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;

import java.util.UUID;

public class DataLogReceiver extends AbstractPebbleReceiver {

    @Override
    public void handleReceive(final Context context, final Intent intent)
    {
        // A missing intent or action is dropped silently, without logging.
        if(null == intent || null == intent.getAction()) {
            return;
        }

        try {
            final String action = intent.getAction();
            // A null action cannot reach here after the check above, but an empty action still
            // lands in the outer catch and is logged.
            if(null == action || action.isEmpty()) {
                throw(new IllegalArgumentException());
            } else if("com.elmetor.action.dl.ACK_DATA".equals(action)) {
                // Each handler call has its own catch, so a handler's validation error is logged
                // there. The outer catch covers an empty or unknown action.
                try {
                    handleAck(context, intent);
                } catch(IllegalArgumentException illEx) {
                    DebugUtils.logException(illEx);
                }
            } else if("com.elmetor.action.dl.REQUEST_DATA".equals(action)) {
                try {
                    handleRequest(context, intent);
                } catch(IllegalArgumentException illEx) {
                    DebugUtils.logException(illEx);
                }
            } else {
                throw(new IllegalArgumentException("Received invalid intent action"));
            }
        } catch(IllegalArgumentException illEx) {
            DebugUtils.logException(illEx);
        }

    }

    /**
     * Checks context, intent and action, then the extras. A failed first check throws an
     * IllegalArgumentException that handleReceive logs.
     */
    private void handleAck(final Context context, final Intent intent) throws IllegalArgumentException
    {
        if(null == context) {
            throw(new IllegalArgumentException("'context' must not be null!"));
        } else if(null == intent) {
            throw(new IllegalArgumentException("'intent' must not be null!"));
        } else if(!"com.elmetor.action.dl.ACK_DATA".equals(intent.getAction())) {
            throw(new IllegalArgumentException("The passed intent has an invalid action specified!"));
        }

        UUID logUuid;
        int dataId;

        try {
            logUuid = (UUID)intent.getSerializableExtra("data_log_uuid");
            if(null == logUuid) {
                throw(new IllegalArgumentException("Null UUID"));
            }

            // The default is -1, so a missing pbl_data_id is rejected along with any negative
            // value; 0 is accepted.
            dataId = intent.getIntExtra("pbl_data_id", -1);
            if(0 > dataId) {
                throw(new IllegalArgumentException("Invalid data ID"));
            }

        } catch(IllegalArgumentException illEx) {
            DebugUtils.logException(illEx);
            return;
        }

        // setClass makes the intent explicit so it goes to PebbleService only; the extra names
        // match the incoming ones.
        final Intent serviceIntent = new Intent("com.elmetor.action.dl.ACK_DATA");
        serviceIntent.setClass(context, PebbleService.class);
        serviceIntent.putExtra("pbl_data_id", dataId);
        serviceIntent.putExtra("data_log_uuid", logUuid);
        context.startService(serviceIntent);

    }

    /**
     * Same shape as handleAck, with a single required "uuid" extra, read into appUuid.
     */
    private void handleRequest(final Context context, final Intent intent) throws IllegalArgumentException
    {
        if(null == context) {
            throw(new IllegalArgumentException("'context' must not be null!"));
        } else if(null == intent) {
            throw(new IllegalArgumentException("'intent' must not be null!"));
        } else if(!"com.elmetor.action.dl.REQUEST_DATA".equals(intent.getAction())) {
            throw(new IllegalArgumentException("The passed intent has an invalid action specified!"));
        }

        UUID appUuid;

        try {
            appUuid = (UUID)intent.getSerializableExtra("uuid");
            if(null == appUuid) {
                throw(new IllegalArgumentException("Null app UUID"));
            }
        } catch(IllegalArgumentException illEx) {
            DebugUtils.logException(illEx);
            return;
        }

        // The forwarded intent carries only the UUID; any other extras on the incoming intent are
        // dropped.
        final Intent serviceIntent = new Intent("com.elmetor.action.dl.REQUEST_DATA");
        serviceIntent.setClass(context, PebbleService.class);
        serviceIntent.putExtra("uuid", appUuid);
        context.startService(serviceIntent);

    }
}
