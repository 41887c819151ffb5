/*
 * Receives the watch's legacy data logging commands, keeps the open sessions keyed by their
 * one-byte session id, and rebroadcasts each stored item to phone apps as an intent until an app
 * acknowledges it. dispatchToOldDataLogging decodes a response and calls the singleton's public
 * methods, which post their work to one background handler thread, so the session and retry maps
 * are changed there in arrival order. While a session holds items, a per-session retry runnable
 * rebroadcasts the current item with a growing delay. handleAckIntent moves a session to its next
 * item and removes it once it is finished and drained. openPersistentSessions reloads saved
 * sessions ahead of any queued work.
 */
package com.elmetor.android.datalog.legacy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.datalog.DataLogSessionManagerImpl;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.Stm32Crc;
import com.elmetor.android.util.collections.PebbleDataObject;
import com.google.common.primitives.UnsignedInteger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OldDataLogSessionManager {
    public static final String DL_TAG = "OldPblDataLogging";
    /**
     * addSessionSync rejects only when the size is already above this value, so a map holding 40
     * sessions still accepts one more and can reach 41.
     */
    private static final int MAX_NUM_SESSIONS = 40;

    private static final OldDataLogSessionManager mInstance;

    /**
     * Keyed by the session id byte the watch sends; the posted tasks change it on the handler
     * thread, while getSessionCount reads it from the caller's thread.
     */
    private final Map<Byte, OldDataLogSession> mSessions;
    /**
     * Holds the retry runnable currently scheduled for each session, so it can be removed from the
     * handler before a new one replaces it.
     */
    private final Map<OldDataLogSession, Runnable> mSessionRetryRunnableMap;
    /**
     * Bound to the looper of the "DataLogTaskQueue" thread; posted tasks run one at a time in the
     * order they were posted.
     */
    private Handler mHandler;

    /**
     * Application UUID of the internal watch analytics data logging "app"
     */
    static final UUID WATCH_ANALYTICS_APP_UUID = new UUID(0, 0);
    /**
     * Map of boolean values to indicate which data logging session IDs are being used for watch analytics
     */
    private static final Map<Integer, Boolean> mWatchAnalyticsSession = new HashMap<Integer, Boolean>();

    static {
        // Created eagerly when the class loads, which also starts the background thread.
        mInstance = new OldDataLogSessionManager();
    }

    private OldDataLogSessionManager() {
        mSessions = new HashMap<Byte, OldDataLogSession>();
        mSessionRetryRunnableMap = new HashMap<OldDataLogSession, Runnable>();
        // The thread must be started before getLooper is called, because a thread that is not
        // running has no looper to hand to the Handler.
        HandlerThread taskQueue = new HandlerThread("DataLogTaskQueue");
        taskQueue.start();
        mHandler = new Handler(taskQueue.getLooper());
    }

    /**
     * Runs the STM32 CRC over the whole payload and compares it with the CRC the watch sent.
     */
    private static boolean verifyCrc(final int crc, final byte[] data) {
        final Stm32Crc crcAlgo = new Stm32Crc(true);
        crcAlgo.addBytes(data, data.length);
        final int rightCrc = crcAlgo.finalizeCrc();
        return (crc == rightCrc);
    }

    /**
     * Reads a command byte and a session id byte, then the fields for that command. It reads from
     * a duplicate, so the response's own buffer position is left alone, and little-endian order is
     * set on that duplicate.
     */
    public static void dispatchToOldDataLogging(PebbleResponse pebbleResponse) {
        // Old data logging
        final ByteBuffer buffer = pebbleResponse.getBuffer().duplicate();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        PebbleProtocol.DataLogCommand command = PebbleProtocol.DataLogCommand.fromKey(buffer.get());

        // An unknown command is logged and dropped, and no ACK or NACK is sent.
        if (command == null) {
            DebugUtils.wlog("PblDataLogging", "Received unrecognized data stream command");
            return;
        }

        byte sessionPid = buffer.get();

        switch (command) {
            case OPEN: {
                DataLogSessionManagerImpl.logDebug(sessionPid, "PP: Received open command");
                try {
                    // This call only posts the open task. The catch answers NACK for exceptions
                    // thrown while posting, and failures inside the task send their own reply.
                    OldDataLogSessionManager.getInstance().openSessionWithBuffer(sessionPid, buffer);
                } catch (Exception e) {
                    PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.NACK, sessionPid);
                    DebugUtils.logException(e);
                }
                break;
            }
            case DATA: {
                OldDataLogSessionManager.logDebug(sessionPid, "PP: Received data command");
                // Skip the timestamp
                ByteUtils.getUint32FromBuffer(buffer);
                // The data layout is a 4-byte timestamp, a 4-byte CRC, and then the payload.
                int crc = buffer.getInt();
                // The 10 bytes are the ones already consumed: command (1), session id (1),
                // timestamp (4) and CRC (4). A 30-byte message therefore carries 20 payload bytes.
                int numBytes = pebbleResponse.getMessageSize() - 10;
                // The bytes are read from a second duplicate, so buffer stays positioned at the
                // payload start for addBufferToSession.
                final byte[] bytes = ByteUtils.getBytesFromBuffer(buffer.duplicate(),
                        numBytes);
                // A CRC mismatch is answered with NACK here and never reaches the session.
                if (!OldDataLogSessionManager.verifyCrc(crc, bytes)) {
                    OldDataLogSessionManager.logDebug(sessionPid, "PP: CRC failed");
                    PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.NACK, sessionPid);
                    return;
                }
                OldDataLogSessionManager.getInstance().addBufferToSession(sessionPid, buffer);
                break;
            }
            case CLOSE: {
                DataLogSessionManagerImpl.logDebug(sessionPid, "PP: Received close command");
                try {
                    // No reply is sent here; the posted finish task sends the ACK or NACK.
                    OldDataLogSessionManager.getInstance().finishSession(sessionPid);
                } catch (IllegalStateException ise) {
                    DebugUtils.logException(ise);
                }
                break;
            }
            case TIMEOUT: {
                DataLogSessionManagerImpl.logDebug(sessionPid, "PP: Received timeout command");
                try {
                    // The watch's timeout command is answered with the list of session ids that
                    // are not yet finished.
                    OldDataLogSessionManager.getInstance().reportOpenSessionIds();
                } catch (IllegalStateException ise) {
                    DebugUtils.logException(ise);
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Set 'is watch analytics session' to true for given session ID if appUuid is WATCH_ANALYTICS_APP_UUID, else false
     *
     * @param sessionId ID of the data logging session
     * @param appUuid   UUID sent via open data logging session
     * @return true if app UUID is WATCH_ANALYTICS_APP_UUID, else false
     */
    static boolean setWatchAnalyticsSession(final int sessionId, final UUID appUuid) {
        // The map is static and never cleared, so a later open of the same id with another UUID
        // overwrites the entry with false.
        final boolean isSessionOpen = WATCH_ANALYTICS_APP_UUID.equals(appUuid);
        mWatchAnalyticsSession.put(sessionId, isSessionOpen);
        return isSessionOpen;
    }

    /**
     * @param sessionId ID of an data logging session
     * @return true if given session ID is marked as a watch analytics session, else false
     */
    static boolean isWatchAnalyticsSession(final int sessionId) {
        final Boolean isSessionOpen = mWatchAnalyticsSession.get(sessionId);
        // An id that was never registered counts as not an analytics session.
        return (isSessionOpen != null) ? isSessionOpen : false;
    }

    /**
     * @return the number of active data logging sessions
     */
    public int getSessionCount() {
        // Includes sessions that are finished but still waiting for app acknowledgements, since
        // those stay in the map until drained.
        return mSessions.size();
    }

    public static OldDataLogSessionManager getInstance() {
        return mInstance;
    }

    public OldDataLogSessionManager openPersistentSessions(final Context c) {
        // Load in persisted sessions
        mHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                openPersistentSessionsSync(c);
            }
        });
        return this;
    }

    private void openPersistentSessionsSync(final Context c) {
        DebugUtils.dlog(DL_TAG, "Opening persisted sessions");
        File dir = PebbleService.getInstance().getFilesDir();
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                // Only files whose path ends in "-md" are treated as saved sessions.
                return file.getAbsolutePath().matches(".*\\-md$");
            }
        };
        for (File f : dir.listFiles(filter)) {
            DebugUtils.dlog(DL_TAG, String.format("Found persisted session file=<%s>", f.getName()));
            OldDataLogSession persistedSession = null;

            // Open the stream
            try {
                FileInputStream fis = c.openFileInput(f.getName());
                ObjectInputStream is = new ObjectInputStream(fis);
                try {
                    persistedSession = (OldDataLogSession) is.readObject();
                } catch (InvalidClassException e) {
                    DebugUtils.elog(DL_TAG, "Session " + f.getName() + " no longer valid");
                    c.deleteFile(f.getName());
                    continue;
                }
                is.close();
            } catch (IOException e) {
                DebugUtils.logException(e);
                boolean deleted = f.delete();
                if (!deleted) {
                    DebugUtils.elog(DL_TAG, "Failed to fix issue");
                }
            } catch (ClassNotFoundException e) {
                DebugUtils.logException(e);
                boolean deleted = f.delete();
                if (!deleted) {
                    DebugUtils.elog(DL_TAG, "Failed to fix issue");
                }
            }

            if (persistedSession == null) {
                continue;
            }
            // A loaded session must pass setup() before it is tracked. A session that fails setup
            // is skipped, and its file is left in place.
            if (persistedSession.setup()) {
                DebugUtils.dlog(DL_TAG, "Opened Session From Disk " + persistedSession.toString());
            } else {
                DebugUtils.elog(DL_TAG, "Failed to setup session");
                continue;
            }

            addSessionSync(persistedSession);
            // Starting the retry loop right away delivers items that were stored before the
            // reload.
            resetBroadcastNannyForSessionSync(persistedSession);
        }
        DebugUtils.dlog(DL_TAG, "Done opening persisted sessions");
    }

    private boolean addSessionSync(OldDataLogSession session) {
        // Returning false lets openSessionWithBuffer answer NACK when the map is full.
        if (mSessions.size() > MAX_NUM_SESSIONS) {
            DebugUtils.elog(DL_TAG, "Too many data logging sessions, couldn't add new session.");
            DebugUtils.elog(DL_TAG, "Dropping " + session.toString());
            return false;
        }

        mSessions.put(session.getSessionId(), session);
        return true;
    }

    /**
     * Drops the session's retry entry and map entry, then calls session.delete().
     */
    private void removeSession(OldDataLogSession session) {
        logDebugAlways(session.getSessionId(), "Removing Session!");
        mSessionRetryRunnableMap.remove(session);
        mSessions.remove(session.getSessionId());
        session.delete();
    }

    /**
     * The buffer is read later on the handler thread, so the caller must not move its position in
     * the meantime.
     */
    public void openSessionWithBuffer(final byte sessionId, final ByteBuffer b) {
        mHandler.post(new Runnable() {
            public void run() {
                // An id that is already tracked is answered with ACK without parsing the buffer
                // again, so the existing session and its stored data are kept.
                if (!mSessions.containsKey(sessionId)) {
                    OldDataLogSession session;
                    try {
                        // A malformed open payload raises IllegalArgumentException, which is
                        // answered with NACK.
                        session = OldDataLogSession.open(sessionId, b);
                    } catch (IllegalArgumentException iae) {
                        DebugUtils.logException(iae);
                        sendNackForSession(sessionId);
                        return;
                    }
                    if (session == null) {
                        // No session was created; acknowledge without tracking it
                        sendAckForSession(sessionId);
                    } else {
                        logDebugAlways(sessionId, "PP: New Session " + session.toString());
                        // When the session limit is exceeded, the session is not tracked and the
                        // watch gets NACK.
                        if (addSessionSync(session)) {
                            sendAckForSession(session.getSessionId());
                        } else {
                            sendNackForSession(session.getSessionId());
                        }
                    }
                } else {
                    OldDataLogSession session = mSessions.get(sessionId);
                    logDebugAlways(session.getSessionId(), "PP: Session already exists, reopening");
                    sendAckForSession(session.getSessionId());
                }
            }
        });
    }

    /**
     * An unknown id gets NACK. For a known id, ACK is sent whether or not finish() returns true;
     * only a true result removes and deletes the session here. Otherwise the session stays tracked
     * until its items are acknowledged.
     */
    public void finishSession(final byte sessionId) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mSessions.containsKey(sessionId)) {
                    sendNackForSession(sessionId);
                } else {
                    OldDataLogSession session = mSessions.get(sessionId);
                    logDebug(sessionId, "PP: Finish session");
                    if (session.finish()) {
                        removeSession(session);
                    }
                    sendAckForSession(sessionId);
                }
            }
        });
    }

    /**
     * Must run on the handler thread. It cancels any scheduled retry, resets the interval, and
     * installs a fresh runnable. Each run of that runnable broadcasts the current item and
     * re-posts itself after getAndIncrementRetryInterval(); the loop stops at the first run that
     * finds no items.
     */
    private void resetBroadcastNannyForSessionSync(final OldDataLogSession session) {
        logDebug(session.getSessionId(), "Reset intent broadcast nanny");
        if (mSessionRetryRunnableMap.containsKey(session)) {
            mHandler.removeCallbacks(mSessionRetryRunnableMap.get(session));
        }
        session.resetRetryInterval();
        this.mSessionRetryRunnableMap.put(session, new Runnable() {
            public void run() {
                if (session.hasItems()) {
                    broadcastDataAvailableIntentForSessionSync(session);
                    mHandler.postDelayed(this, session.getAndIncrementRetryInterval());
                }
            }
        });
        // The first run happens immediately on the current thread, so a broadcast goes out without
        // waiting for a delay.
        this.mSessionRetryRunnableMap.get(session).run();
    }

    public void addBufferToSession(final byte sessionId, final ByteBuffer b) {
        mHandler.post(new Runnable() {
            public void run() {
                // Data for watch analytics sessions is acknowledged and thrown away. This is
                // checked before the map lookup, so such ids need no tracked session.
                if (isWatchAnalyticsSession(sessionId)) {
                    sendAckForSession(sessionId);
                    return;
                }
                if (!mSessions.containsKey(sessionId)) {
                    DebugUtils.wlog(DL_TAG, "<" + (int) (sessionId & 0xFF) + "> PP: No matching data stream session found");
                    sendNackForSession(sessionId);
                    return;
                } else {
                    OldDataLogSession session = mSessions.get(sessionId);
                    // A failed add is answered with NACK. A successful add sends ACK and restarts
                    // the retry loop, so the new data is broadcast at once with the interval
                    // reset.
                    if (session.addBytes(b)) {
                        sendAckForSession(sessionId);
                        resetBroadcastNannyForSessionSync(session);
                        return;
                    } else {
                        sendNackForSession(sessionId);
                        return;
                    }
                }
            }
        });
    }

    private void addPebbleDataObjectToIntent(PebbleDataObject o, Intent i) {
        // The type key goes in its own extra so the receiver knows how to read "pbl_data_object".
        i.putExtra("pbl_data_type", o.type.ord);
        switch (o.type) {
            case UINT:
                i.putExtra("pbl_data_object", (UnsignedInteger) o.value);
                break;
            case INT:
                i.putExtra("pbl_data_object", (Integer) o.value);
                break;
            case BYTES:
                // Byte payloads are sent as a Base64 string; NO_WRAP keeps line breaks out of it.
                i.putExtra("pbl_data_object", Base64.encodeToString((byte[]) o.value, Base64.NO_WRAP));
                break;
            default:
                // Any other type throws, and the exception leaves this method uncaught.
                throw new PebbleDataObject.DataTypeException();
        }
    }

    private void broadcastDataAvailableIntentForSessionSync(final OldDataLogSession session) {
        logDebug(session.getSessionId(), "Broadcasting data available intent");
        PebbleDataObject o;
        try {
            // Reading a corrupted item removes the whole session instead of broadcasting.
            o = session.getItem();
        } catch (PebbleDataObject.DataException e) {
            Log.w(DL_TAG, "Session is corrupted, removing!", e);
            Log.w(DL_TAG, session.toString());
            removeSession(session);
            return;
        }
        Intent i = new Intent("com.elmetor.action.dl.RECEIVE_DATA");
        i.putExtra("uuid", session.getAppUuid());
        i.putExtra("data_log_timestamp", session.getTimestamp());
        i.putExtra("data_log_tag", session.getLogTag());
        i.putExtra("data_log_uuid", session.getLogUuid());
        // The item id is what the receiving app returns, and it arrives back through
        // handleAckIntent together with the log UUID.
        i.putExtra("pbl_data_id", o.id);
        addPebbleDataObjectToIntent(o, i);

        try {
            // A NullPointerException here means no service instance is available. The broadcast is
            // dropped, and the retry loop still schedules the next attempt.
            PebbleService.getInstance().sendBroadcast(i);
        } catch (NullPointerException e) {
            logDebug(session.getSessionId(), "PebbleService unavailable, broadcast intent failed");
        }
    }

    private void sendNackForSession(byte sessionId) {
        PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.NACK, sessionId);
    }

    private void sendAckForSession(byte sessionId) {
        PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.ACK, sessionId);
    }

    public void reportOpenSessionIds() {
        mHandler.post(new Runnable() {
            public void run() {
                List<Byte> sessionIds = new LinkedList<Byte>();
                // Finished sessions that are still draining are left out. The list follows HashMap
                // iteration order.
                for (OldDataLogSession s : mSessions.values()) {
                    if (!s.isFinished()) {
                        sessionIds.add(s.getSessionId());
                    }
                }

                PebbleCommands.sendMessage(MessageFactory.getDataLoggingReportMessage(sessionIds));
            }
        });
    }

    public void handleAckIntent(final UUID logUuid, final int dataId) {
        mHandler.post(new Runnable() {
            public void run() {
                // Only the first session whose log UUID matches is handled. Returning right after
                // it also keeps removeSession from changing the map while the loop goes on.
                for (OldDataLogSession s : mSessions.values()) {
                    if (!s.getLogUuid().equals(logUuid)) {
                        continue;
                    }
                    s.handleAckIntent(dataId);

                    // With no items left, the retry is cancelled. A finished session is then
                    // announced to apps and removed. An unfinished one stays tracked, waiting for
                    // more data from the watch.
                    if (!s.hasItems()) {
                        mHandler.removeCallbacks(mSessionRetryRunnableMap.get(s));
                        if (s.isFinished()) {
                            logDebugAlways(s.getSessionId(), "IN: Session delogged successfully, closing " +
                                    s.toString());
                            Intent i = new Intent("com.elmetor.action.dl.FINISH_SESSION");
                            i.putExtra("uuid", s.getAppUuid());
                            i.putExtra("data_log_timestamp", s.getTimestamp());
                            i.putExtra("data_log_tag", s.getLogTag());
                            i.putExtra("data_log_uuid", s.getLogUuid());
                            try {
                                PebbleService.getInstance().sendBroadcast(i);
                            } catch (NullPointerException e) {
                                logDebug(s.getSessionId(),
                                        "PebbleService unavailable, finish session broadcast intent failed");
                            }
                            removeSession(s);
                        }
                    } else {
                        // Items remain, so the retry loop restarts to broadcast the next one
                        // without delay.
                        resetBroadcastNannyForSessionSync(s);
                    }

                    return;
                }

                // Reached only when no tracked session has this log UUID.
                DebugUtils.dlog(DL_TAG, "Could not find log: " +
                        logUuid.toString());
            }
        });
    }

    public void handleRequestForDataFromApp(final UUID appUuid) {
        DebugUtils.dlog(DL_TAG, "IN: handling data log request from app: " + appUuid.toString());
        mHandler.post(new Runnable() {
            public void run() {
                // Every session belonging to the requesting app gets its retry loop restarted,
                // which rebroadcasts its current item. A UUID with no sessions does nothing.
                for (OldDataLogSession s : mSessions.values()) {
                    if (!s.getAppUuid().equals(appUuid)) {
                        continue;
                    }

                    resetBroadcastNannyForSessionSync(s);
                }
            }
        });
    }

    public static void logDebugAlways(byte sessionId, String msg) {
        // The id is masked to print as unsigned, so the byte -1 prints as <255>.
        DebugUtils.dlog(DL_TAG, "<" + (int) (sessionId & 0xFF) + "> " + msg);
    }

    public static void logDebug(byte sessionId, String msg) {
        // Forwards unchanged, so both methods log the same way.
        logDebugAlways(sessionId, msg);
    }
}
