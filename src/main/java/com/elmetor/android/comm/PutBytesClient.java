/*
 * Streams the contents of an InputStream to the watch over the PUT_BYTES endpoint as a chunked,
 * acknowledged transfer, leaving subclasses to report progress and completion. startTransfer sends
 * an init message and registers this object as a message handler. handleMessage then drives a
 * state machine: the init ACK delivers a token, each later ACK sends the next chunk of up to 2000
 * bytes, and end of stream sends a commit carrying a CRC of everything sent. A dedicated
 * HandlerThread runs a per-chunk timeout, and a non-ACK response, a timeout, a read error or a
 * cancellation aborts the transfer. The client's own concrete methods all synchronize on the
 * instance.
 */
package com.elmetor.android.comm;

import android.os.Handler;
import android.os.HandlerThread;

import com.elmetor.android.AppConfig;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.Stm32Crc;
import com.google.common.primitives.UnsignedInteger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public abstract class PutBytesClient implements PebbleMessageHandler {
    /**
     * Each chunk must be acknowledged within 15 seconds or the transfer is aborted.
     */
    private static final int PUT_TIMEOUT_MS = 15 * 1000;
    private final PebblePreferences mPreferences;
    private final PebbleProtocol.PutBytesObject mType;
    private final InputStream mInputStream;
    private final int mSize;
    private final int mIndex;
    private final Stm32Crc mCrc;
    private final Runnable mPutTimeoutRunnable;
    /**
     * Zero until the init ACK supplies the real token, which is then sent with every put, commit
     * and abort message.
     */
    private UnsignedInteger mToken;
    /**
     * Running count of bytes sent, used as the numerator of reported progress.
     */
    private int mOffset;
    private volatile PusherState mState;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * cancel() can set this from any thread, but it is acted on only when the next response
     * arrives in handleMessage.
     */
    private boolean mCancelled = false;
    private static final int ACK = 1;
    @SuppressWarnings("unused")
    private static final int NACK = 2;

    public enum PusherState {
        NOT_STARTED, WAIT_FOR_TOKEN, IN_PROGRESS, COMMIT, COMPLETE, FAILED
    }

    public PutBytesClient(PebbleProtocol.PutBytesObject type, int index, int size, InputStream inputStream,
            PebblePreferences preferences) {
        mType = type;
        mIndex = index;
        mSize = size;
        mInputStream = inputStream;
        mPreferences = preferences;
        mCrc = new Stm32Crc();
        mToken = UnsignedInteger.valueOf(0);
        mOffset = 0;
        mState = PusherState.NOT_STARTED;
        // Posted after each chunk is sent and removed when any response arrives; if it fires, it
        // aborts through timeout().
        mPutTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "");
                timeout();
            }
        };
    }

    protected synchronized UnsignedInteger getToken() {
        return mToken;
    }

    public synchronized void cancel() {
        mCancelled = true;
    }

    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    protected abstract void updateProgress(int progress, int max);

    protected abstract void done();

    /**
     * Single-use: once the state leaves NOT_STARTED, nothing here resets it, so later calls return
     * immediately.
     */
    public synchronized void startTransfer() {
        if (mState != PusherState.NOT_STARTED) {
            return;
        }
        boolean isHandlerThreadCreated = (mHandlerThread != null);
        boolean isHandlerCreated = (mHandler != null);
        // A leftover thread or handler means an earlier run never reached cleanup(), and that is
        // treated as a fatal error.
        if (isHandlerCreated || isHandlerThreadCreated) {
            StringBuilder sb = new StringBuilder();
            sb.append("Handler or HandlerThread were not cleaned up;");
            sb.append(" isHandlerCreated=").append(isHandlerCreated);
            sb.append(" isHandlerThreadCreated=").append(isHandlerThreadCreated);
            throw new RuntimeException(sb.toString());
        }
        mHandlerThread = new HandlerThread("PutBytesClientHandlerThread");
        mHandlerThread.start();
        // The handler is bound to the new thread's looper, so the timeout Runnable runs on that
        // thread and not on the caller's.
        mHandler = new Handler(mHandlerThread.getLooper());
        PebbleMessage msg = MessageFactory.getPutBytesInit(mType, mIndex, mSize, null);

        // The state becomes WAIT_FOR_TOKEN and the handler is registered before the init is sent,
        // so even a fast reply is read as the token response.
        mState = PusherState.WAIT_FOR_TOKEN;

        PebbleService.getInstance().registerHandler(this);
        PebbleService.getInstance().sendMessage(msg);
    }

    public synchronized boolean isDone() {
        return ((mState == PusherState.COMPLETE) || mState == PusherState.FAILED);
    }

    public synchronized boolean isComplete() {
        return mState == PusherState.COMPLETE;
    }

    public synchronized boolean isFailed() {
        return mState == PusherState.FAILED;
    }

    private synchronized void abortTransfer() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Aborting transfer");
        if (mHandler == null) {
            // Should be a fatal exception
            throw new RuntimeException("Null handler");
        }
        // Cancels any pending chunk timeout before the state becomes FAILED.
        mHandler.removeCallbacks(mPutTimeoutRunnable);
        mState = PusherState.FAILED;

        // A NullPointerException from an unavailable service is logged, so the local cleanup and
        // callbacks below still run.
        try {
            PebbleService.getInstance().sendMessage(MessageFactory.getPutBytesAbort(mToken));
        } catch (NullPointerException e) {
            DebugUtils.elog("PblAndroid",
                    "Failed to tell Pebble to abort PutBytes transfer; Service unavailable");
        }

        cleanup();
        // Progress is forced to full before done(), so listeners see the transfer as finished even
        // when it failed.
        updateProgress(1, 1);
        done();
    }

    @Override
    public synchronized Endpoint getEndpoint() {
        return Endpoint.PUT_BYTES;
    }

    @Override
    public synchronized void handleMessage(PebbleResponse messageBuffer) {
        if (mHandler == null) {
            // Should be a fatal exception
            throw new RuntimeException("Null handler");
        }

        // Every response, whatever it contains, first cancels the timeout for the chunk it
        // answers.
        mHandler.removeCallbacks(mPutTimeoutRunnable);
        if (isCancelled()) {
            abortTransfer();
            return;
        }

        ByteBuffer responseBuffer = messageBuffer.getBuffer();
        // The first byte is the status; any value other than ACK (1) aborts, including unknown
        // values.
        final int response = ByteUtils.getUint8FromBuffer(responseBuffer).intValue();
        if (ACK != response) {
            abortTransfer();
            return;
        }
        switch (mState) {
            // The missing break lets the init ACK store the token and then send the first chunk in
            // the same call.
            case WAIT_FOR_TOKEN:
                UnsignedInteger token = ByteUtils.getUint32FromBuffer(responseBuffer);
                mToken = token;
                mState = PusherState.IN_PROGRESS;
            case IN_PROGRESS:
                sendNextChunk();
                return;
            // The ACK to the commit message ends the transfer successfully.
            case COMMIT:
                mState = PusherState.COMPLETE;
                cleanup();
                done();
                return;
            // Responses arriving in NOT_STARTED, COMPLETE or FAILED are ignored.
            default:
                return;
        }
    }

    /*
     * Sends the next chunk of data. If no more data is left, switches to the
     * COMMIT state and commits. Otherwise waits for the ACK with a timeout.
     */
    private synchronized void sendNextChunk() {
        if (mState != PusherState.IN_PROGRESS) {
            DebugUtils.elog("PblAndroid", String.format("An update has not been initiated, %s", mState.toString()));
        }

        // A chunk holds at most 2000 bytes; read may return fewer, and only bytesRead bytes are
        // sent and checksummed.
        byte[] buffer = new byte[2000];
        try {
            final int bytesRead = mInputStream.read(buffer);
            // read returns -1 only at end of stream, which moves the transfer to COMMIT instead of
            // sending another chunk.
            if (bytesRead < 0) {
                /* no more data */
                mState = PusherState.COMMIT;
                commit();
            } else {
                PebbleMessage m = MessageFactory.getPutBytesPut(mToken, bytesRead, buffer);
                PebbleService.getInstance().sendMessage(m);

                if (mHandler == null) {
                    // Should be a fatal exception
                    throw new RuntimeException("Null handler");
                }

                // Abort if the Pebble doesn't ACK this chunk in time
                mHandler.postDelayed(mPutTimeoutRunnable, PUT_TIMEOUT_MS);
                // The CRC and offset update after the send; for a 5000-byte stream whose reads
                // fill the buffer, progress goes 2000/5000, 4000/5000, 5000/5000, and the next ACK
                // hits end of stream and commits.
                mCrc.addBytes(buffer, bytesRead);
                mOffset += bytesRead;
                updateProgress(mOffset, mSize);
            }
        } catch (IOException ioe) {
            // A read failure aborts the transfer, which also cleans up and calls done().
            DebugUtils.elog("PblAndroid", "Failed to read PutBytes data: " + ioe);
            abortTransfer();
        }
    }

    /*
     * Sends the commit message which finalizes the transfer.
     */
    private synchronized void commit() {
        if (mState != PusherState.COMMIT) {
            throw new RuntimeException("Not ready to be committed");
        }
        // Support update testing by sending an invalid CRC
        final UnsignedInteger firmwareChecksum = UnsignedInteger.fromIntBits(mPreferences.shouldSendInvalidCrc() ? 0
                : mCrc.finalizeCrc());
        // fromIntBits keeps all 32 bits of the int CRC, so a value with the top bit set goes out
        // as a large unsigned number rather than a negative one.
        PebbleMessage m = MessageFactory.getPutBytesCommit(mToken, firmwareChecksum);
        // Progress is reported as full before the commit is acknowledged.
        updateProgress(1, 1);
        PebbleService.getInstance().sendMessage(m);
    }

    private synchronized void cleanup() {
        try {
            // Unregistering first stops further responses from reaching handleMessage; afterwards
            // quit() ends the looper and drops any timeout still queued on it.
            PebbleService.getInstance().unregisterHandler(this);
        } catch (NullPointerException e) {
            DebugUtils.wlog("PblAndroid",
                    "Failed to unregister PutBytes handler; service unavailable");
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }
    }

    /*
     * Called if a timeout occurred and the Pebble did not ACK the chunk. The
     * transfer is aborted.
     */
    private synchronized void timeout() {
        // Runs on the handler thread; because it is synchronized, it cannot interleave with
        // handleMessage while that method processes an ACK.
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                "Put bytes client timeout; aborting transfer");
        abortTransfer();
    }
}
