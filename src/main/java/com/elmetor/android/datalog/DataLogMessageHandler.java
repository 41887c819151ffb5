/*
 * Routes each data-log message from the watch to either the legacy session manager or the current
 * one, chosen by a service flag, and logs buffer underflows and other runtime failures instead of
 * letting them escape handleMessage.
 */
package com.elmetor.android.datalog;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.datalog.legacy.OldDataLogSessionManager;
import com.elmetor.android.util.DebugUtils;

import java.nio.BufferUnderflowException;

public final class DataLogMessageHandler implements PebbleMessageHandler {
    private static final String TAG = DataLogMessageHandler.class.getName();

    @Override
    public Endpoint getEndpoint() {
        return Endpoint.DATA_LOG;
    }

    @Override
    public void handleMessage(PebbleResponse pebbleResponse) {
        try {
            if (PebbleService.getInstance().useOldDataLogging()) {
                OldDataLogSessionManager.dispatchToOldDataLogging(pebbleResponse);
            } else {
                // Copies the buffer's remaining bytes and queues them for the manager's work
                // thread.
                DataLogSessionManager.receiveWatchCommand(pebbleResponse.getBuffer());
            }
        } catch (BufferUnderflowException e) {
            // Must precede the RuntimeException catch, since BufferUnderflowException is a
            // subclass.
            DebugUtils.elog(TAG, "Unexpected buffer underflow", e);
        } catch (RuntimeException e) {
            DebugUtils.elog(TAG, "Unable to handle data log message from watch", e);
        }
    }
}
