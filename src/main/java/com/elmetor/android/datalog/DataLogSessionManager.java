package com.elmetor.android.datalog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Static front end. Each call posts a message to the single worker thread of
 * DataLogSessionManagerImpl, so session state is only touched on that thread. Every call except
 * createInstance throws IllegalStateException until createInstance has run.
 */
public class DataLogSessionManager {

    public static final String TAG = DataLogSessionManager.class.getName();

    static final int MSG_REQUEST_FROM_APP = 1001;
    static final int MSG_RESURRECT = 1004;
    static final int MSG_REPORT_OPEN = 1006;
    // (data id, log UUID)
    static final int MSG_HANDLE_ACK = 1007;
    // (byte array)
    static final int MSG_RECEIVE_WATCH_COMMAND = 1008;

    public static void createInstance(Context c) {
        DataLogSessionManagerImpl.createInstance(c);

        Handler handler = DataLogSessionManagerImpl.getInstance().getHandler();
        // Queued right after creation, so stored sessions are restored before any later message on
        // the same queue is handled.
        Message msg = handler.obtainMessage(MSG_RESURRECT);
        handler.sendMessage(msg);
    }

    static void receiveWatchCommand(ByteBuffer contents) throws BufferUnderflowException {
        // Copies the remaining bytes because the message is read later on another thread. This
        // also consumes the caller's buffer up to its limit.
        byte[] copiedContents = new byte[contents.remaining()];
        contents.get(copiedContents);

        Handler handler = DataLogSessionManagerImpl.getInstance().getHandler();
        Message msg = handler.obtainMessage(MSG_RECEIVE_WATCH_COMMAND, copiedContents);
        handler.sendMessage(msg);
    }

    /**
     * Tell the manager to report the ids of all open sessions to the watch
     */
    public static void reportOpenSessionIds() {
        Handler handler = DataLogSessionManagerImpl.getInstance().getHandler();
        Message msg = handler.obtainMessage(MSG_REPORT_OPEN);
        handler.sendMessage(msg);
    }

    /**
     * Tells the service to send a broadcast for all open pbl_data logs associate with the provided
     * appUuid
     * 
     * @param appUuid The identifying UUID
     */
    public static void sendRequestFromAppMessage(UUID appUuid) {

        DataLogSessionManagerImpl.logDebug((byte) 0, "sendHandleRequestFromAppMessage(" + appUuid + ")");

        Handler handler = DataLogSessionManagerImpl.getInstance().getHandler();
        Message msg = handler.obtainMessage(MSG_REQUEST_FROM_APP, appUuid);
        handler.sendMessage(msg);
    }

    /**
     * Queues handling of an ack intent
     * 
     * @param logUuid UUID of the data log that was acked
     * @param dataId id of the record that was acked
     */
    public static void handleAckIntent(UUID logUuid, int dataId) {

        DataLogSessionManagerImpl.logDebug((byte) 0, "handleAckIntent(" + logUuid + ", " + dataId + ")");

        Handler handler = DataLogSessionManagerImpl.getInstance().getHandler();
        // arg1 carries the data id. arg2 is unused and always 0.
        Message msg = handler.obtainMessage(MSG_HANDLE_ACK, dataId, 0, logUuid);
        handler.sendMessage(msg);
    }

}
