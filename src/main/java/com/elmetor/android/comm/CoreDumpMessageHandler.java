/*
 * Collects a core dump that the watch sends on the CORE_DUMP endpoint and delivers it through a
 * PebbleFuture. Every inbound message starts with a command byte and a transaction id; the first
 * message seen fixes the id, and later messages with any other id are dropped. Command 0x01
 * carries a header with an error code and the total length, which allocates mLogs; command 0x02
 * carries a chunk with a 32-bit offset that is appended to mLogs. The header must arrive before
 * any chunk, because a chunk with no buffer ends the transfer with a null result. When a chunk
 * completes or fails the transfer, the handler sets the result and unregisters itself from
 * PebbleService.
 */
package com.elmetor.android.comm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.async.PebbleFuture;
import com.google.common.primitives.UnsignedInteger;

import java.nio.ByteBuffer;

/**
 * Handle and store core dump messages from the watch.
 */
public class CoreDumpMessageHandler implements PebbleMessageHandler {

  // Error codes reported in the core dump header.
  public static final int NO_ERROR = 0x00;
  public static final int MALFORMED_REQUEST = 0x01;
  public static final int CDI_IN_PROGRESS = 0x02; // Coredump in progress.
  public static final int CDI_DOESNT_EXIST = 0x03; // Coredump doesn't exist.
  public static final int CDI_CORRUPTED = 0x04; // Coredump is corrupted.

  /**
   * Bound to the main looper so the toasts posted from the header parser run on the UI thread,
   * whatever thread delivers the messages.
   */
  private static final Handler sHandler = new Handler(Looper.getMainLooper());

  // Actual logs received from the watch.
  @SuppressLint("UseSparseArrays")
  private ByteBuffer mLogs;

  // Used for sanity checking while receiving messages.
  private int mLastOffset = 0;
  /**
   * -1 means no message has been seen yet; the first message's id is adopted in handleMessage.
   */
  private int mTransId = -1;

  // Will be used to return logs to the caller.
  private final PebbleFuture<ByteBuffer> mDeferredResponse;

  public CoreDumpMessageHandler(PebbleFuture<ByteBuffer> deferredResponse) {
    mDeferredResponse = deferredResponse;
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public Endpoint getEndpoint() {
    return Endpoint.CORE_DUMP;
  }

  @Override
  public void handleMessage(PebbleResponse pebbleResponse) {

    if (pebbleResponse == null) {
      return;
    }
    ByteBuffer messageBuffer = pebbleResponse.getBuffer();
    if (messageBuffer == null) {
      return;
    }
    // The command is masked to 0..255, while the transaction id below is kept as a signed byte in
    // -128..127.
    int cmd = 0xFF & messageBuffer.get();
    int transId = messageBuffer.get();
    if (mTransId == -1) {
      mTransId = transId;
    }
    // Ensure we have matching transaction id.
    if (mTransId != transId) {
      DebugUtils.wlog("CORE_DUMP", "Mismatch transaction ids: (Expected: " + mTransId + " :: Received:" + transId + ")");
      return;
    }
    DebugUtils.debugLog("CORE_DUMP:: COMMAND: " + cmd);
    DebugUtils.debugLog("CORE_DUMP:: TRANS_ID: " + mTransId);
    switch (cmd) {
      case 0x01:
        // Receiving header information of the core dump.
        parseHeaderInformation(messageBuffer);
        break;
      case 0x02:
        // Receiving core dump chunk.
        parseData(messageBuffer);
        break;
      default:
        break;
    }
  }

  private void parseHeaderInformation(ByteBuffer messageBuffer) {
    int errorCode = 0xFF & messageBuffer.get();
    // Read length of logs.
    UnsignedInteger len = ByteUtils.getUint32FromBuffer(messageBuffer);
    // intValue wraps lengths of 2^31 and above to negatives, so 0x80000000 becomes -2147483648 and
    // is rejected just below with a null result.
    int logLength = len.intValue();
    if (logLength < 0) {
      DebugUtils.wlog("CORE_DUMP", "Invalid core dump length: " + len);
      mDeferredResponse.setResult(null);
      return;
    }
    // Allocated before the error code is checked, so every header, even one that reports an error,
    // replaces any earlier buffer.
    mLogs = ByteBuffer.allocate(logLength);
    String hex = ByteUtils.byteArrayToHexString(messageBuffer.array(), messageBuffer.position());
    DebugUtils.debugLog("CORE_DUMP:: ERROR_CODE: " + errorCode);
    DebugUtils.debugLog("CORE_DUMP:: HEADER(HEX): " + hex);
    Runnable callback = null;
    // Only the four known error codes show a toast; any other non-zero code still fails the future
    // below, without a toast.
    switch (errorCode) {
      case MALFORMED_REQUEST:
        callback = new ToastRunnable("Malformed request!");
        break;
      case CDI_IN_PROGRESS:
        callback = new ToastRunnable("Core dump request in progress!");
        break;
      case CDI_DOESNT_EXIST:
        callback = new ToastRunnable("Core dump doesn't exist!");
        break;
      case CDI_CORRUPTED:
        callback = new ToastRunnable("Core dump corrupted!");
        break;
      default:
        break;
    }
    if (callback != null) {
      sHandler.post(callback);
    }
    // With NO_ERROR the future stays pending and waits for the data chunks.
    if (errorCode != NO_ERROR) {
      mDeferredResponse.setResult(null);
    }
  }

  private void parseData(ByteBuffer messageBuffer) {
    String hex = ByteUtils.byteArrayToHexString(messageBuffer.array());
    UnsignedInteger offsetInteger = ByteUtils.getUint32FromBuffer(messageBuffer);
    int offset = offsetInteger.intValue();
    // The payload length is whatever follows the 4-byte offset field in this message.
    int len = messageBuffer.limit() - messageBuffer.position();
    // A chunk before any header, or one larger than the space left, ends the transfer with a null
    // result and removes the handler.
    if (mLogs == null || len > mLogs.remaining()) {
      DebugUtils.wlog("CORE_DUMP", "Core dump chunk exceeds announced length at offset: " + offset);
      mDeferredResponse.setResult(null);
      PebbleService.getInstance().unregisterHandler(this);
      return;
    }
    // Copies the whole payload and advances the positions of both buffers, so mLogs.remaining()
    // shrinks by len.
    mLogs.put(messageBuffer);
    // The first chunk is expected at offset zero.
    int expectedOffset = (offset == 0) ? 0 : (mLastOffset + len);
    // Sanity check comparing the expected offset with the received one.
    boolean finished = (expectedOffset == offset);
    DebugUtils.debugLog("CORE_DUMP:: Expected Offset: " + expectedOffset + " Actual Offset: " + offset + " Finished: " + finished);
    DebugUtils.debugLog("CORE_DUMP:: HEADER(HEX): " + hex);
    // On an offset mismatch or a full buffer, mLogs is handed over as is, with its position after
    // the written bytes and not flipped.
    if (!finished || !mLogs.hasRemaining()) {
      mDeferredResponse.setResult(mLogs);
      PebbleService.getInstance().unregisterHandler(this);
    }
    // Kept so that the next chunk's expected offset can be computed from it.
    mLastOffset = offset;
  }

  /**
   * Shows a short toast with the given text; a null or empty text is replaced by a generic error
   * message.
   */
  private class ToastRunnable implements Runnable {

    private String mMsg = null;

    public ToastRunnable(String msg) {
      if (TextUtils.isEmpty(msg)) {
        mMsg = "Internal error occurred!";
      } else {
        mMsg = msg;
      }
    }

    @Override
    public void run() {
      Toast.makeText(PebbleApplication.getAppContext(), mMsg, Toast.LENGTH_SHORT).show();
    }
  }

}
