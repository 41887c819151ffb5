/*
 * Gathers the log entries that the watch sends on the LOG_DUMP endpoint into a list. When the
 * end-of-logs command arrives, it completes a PebbleFuture with that list. Each message holds one
 * command byte and four skipped bytes, and for RECEIVE_LOG the log body follows them.
 */
package com.elmetor.android.comm;

import com.elmetor.android.comm.message.LogMessageResponse;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.async.PebbleFuture;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class LogMessageHandler implements PebbleMessageHandler {
  private final PebbleFuture<List<LogMessageResponse>> mDeferredResponse;
  private final LinkedList<LogMessageResponse> mLogs;

  public LogMessageHandler(PebbleFuture<List<LogMessageResponse>> deferredResponse) {
    mDeferredResponse = deferredResponse;
    mLogs = new LinkedList<LogMessageResponse>();
  }

  @Override
  public Endpoint getEndpoint() {
    return Endpoint.LOG_DUMP;
  }

  @Override
  public void handleMessage(PebbleResponse pebbleResponse) {
    ByteBuffer buffer = pebbleResponse.getBuffer();
    // Subtracts the five bytes read below, the command byte and the skipped int; a message size of
    // 45 leaves a 40-byte body.
    int logLength = pebbleResponse.getMessageSize() - 5;
    byte commandKey = buffer.get();
    PebbleProtocol.LogDumpCommand cmd = PebbleProtocol.LogDumpCommand.fromKey(commandKey);
    // Skip the next four bytes.
    buffer.getInt();
    if (cmd == PebbleProtocol.LogDumpCommand.END_OF_LOGS) {
      // Unregistering before the result is set keeps later messages from adding to the list after
      // it is delivered; the live list is passed, not a copy.
      PebbleService.getInstance().unregisterHandler(this);
      mDeferredResponse.setResult(mLogs);
    } else if (cmd == PebbleProtocol.LogDumpCommand.RECEIVE_LOG) {
      LogMessageResponse resp = LogMessageResponse.getLogMessage(buffer, logLength);
      mLogs.add(resp);
    } else {
      // Unknown commands are only logged, and the future stays pending.
      DebugUtils.wlog("PblAndroid", "Didn't know how to handle " + commandKey);
    }
  }
}
