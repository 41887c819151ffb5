package com.elmetor.android.datalog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elmetor.android.Feature;
import com.elmetor.android.Features;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.analytics.WatchAnalytics;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.datalog.model.DataLogSession;
import com.elmetor.android.datalog.model.DataLogSessionRecord;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.Stm32Crc;
import com.google.common.primitives.UnsignedInteger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the behavior necesary to deal with data record messages from the Pebble watch and
 * associate them with installed Pebble apps.
 */
public class DataLogSessionManagerImpl {

    private static final String TAG = DataLogSessionManagerImpl.class.getName();

    public static final String DL_TAG = "PblDataLogging";

    private static DataLogSessionManagerImpl sInstance = null;

    // All session records are kept in a SQLite database so that they can be persisted between
    // application restarts
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "datalogging";

    private static final String THREAD_NAME = "datalog-sessionmanager-thread";

    // Sessions tracked by this manager
    private final List<DataLogSession> mSessionsList = new ArrayList<DataLogSession>();

    private final SQLiteDatabase mSQLiteDatabase;
    /**
     * All perform* methods run on this one thread in message order, which is why mSessionsList
     * needs no locking.
     */
    private final HandlerThread mWorkThread = new HandlerThread(THREAD_NAME);
    private final Handler mHandler;

    private DataLogSessionManagerImpl(Context c) throws RuntimeException {
        DatabaseHelper dbHelper = new DatabaseHelper(c);

        mSQLiteDatabase = dbHelper.getWritableDatabase();

        if (mSQLiteDatabase == null) {
            throw new RuntimeException("Could not find a writable database!");
        }

        mWorkThread.start();
        mHandler = new MyHandler(mWorkThread.getLooper());
    }

    /**
     * Hands data off to the SQLite database to persist
     * 
     * @param session The session to add to the database
     */
    private void performSessionSync(DataLogSession session) {
        performSessionSync(session, true);
    }

    /**
     * Hands data off to the SQLite database to persist
     * 
     * @param session The session to commit
     * @param sendBroadcastDataMessage Whether or not to also broadcast the session's data after
     *            syncing
     */
    private void performSessionSync(DataLogSession session, boolean sendBroadcastDataMessage) {

        // Masking with 0xff prints the byte id as unsigned 0..255. For example, byte -1 logs as
        // 255.
        logDebug(session, "performSessionSync(" + (session.getSessionId() & 0xff) + ", " + sendBroadcastDataMessage + ")");

        // Sync data records to disk
        if (session.syncDataToDisk(mSQLiteDatabase)) {
            logDebug(session, "Successfully synced '" + (session.getSessionId() & 0xff) + "' to disk!");
        } else {
            // After a failed write, nothing is broadcast and a finished session is not cleaned up.
            // Memory and disk may then differ until the next successful sync.
            logDebug(session, "failed to sync");
            return;
        }

        // Automatically send updates of records of this session to receivers upon successful sync
        if (sendBroadcastDataMessage) {
            performBroadcastData(session, false);
        }

        // A finished session with no records left is removed from disk and announced as finished.
        if (session.isFinishedAndHasNoRecords()) {
            performBroadcastFinish(session);
        }
    }

    /**
     * Sends a broadcast for the purpose of informing apps that data logging with the given session
     * id has been terminated. Also deletes any persisted copy of the record from the disk
     * 
     * @param session The session which is finished
     */
    private void performBroadcastFinish(DataLogSession session) {

        logDebug(session, "performBroadcastFinish(" + (int) session.getSessionId() + ")");

        // Removal happens before the broadcast, so the stored copy is gone even if the broadcast
        // fails.
        session.remove(mSQLiteDatabase);

        Intent sessionIntent = session.toIntent();
        sessionIntent.setAction("com.elmetor.action.dl.FINISH_SESSION");

        try {
            PebbleService.getInstance().sendBroadcast(sessionIntent);
        } catch (Exception e) {
            logDebug(session, "Pebble service unavailable!");
        }
    }

    /**
     * Takes all records belonging to the current open session and sends them to receiving packages
     * 
     * @param session The session whose records should be broadcast
     * @param resetSyn Whether or not the previous syn state should be cleared before attempting to
     *            rebroadcast
     */
    private void performBroadcastData(DataLogSession session, boolean resetSyn) {

        logDebug(session, "performBroadcastData(" + (int) session.getSessionId() + ")");

        // Records already marked syn are skipped unless resetSyn clears the mark first. A record
        // is marked only after a send succeeds, and a failed send clears the mark so a later pass
        // retries it.
        Collection<DataLogSessionRecord> sessionRecords = session.getRecordCollection();

        // Handle rebroadcast (only includes unfinished records for optimization)
        for (DataLogSessionRecord sessionRecord : sessionRecords) {

            if (!sessionRecord.isFinished()) {

                // Rebroadcast records not previously acknowledged to be received
                if (resetSyn) {
                    sessionRecord.clearSyn();
                }

                if (sessionRecord.hasSyn()) {
                    continue;
                }

                Intent intent = sessionRecord.toIntent();
                intent.setAction("com.elmetor.action.dl.RECEIVE_DATA");

                // Populate UUID inside intent
                intent.putExtra("uuid", session.getAppUuid());
                intent.putExtra("data_log_uuid", session.getLogUuid());
                intent.putExtra("data_log_timestamp", session.getTimestamp());
                intent.putExtra("data_log_tag", session.getLogTag());

                // This check reads the "uuid" and "data_log_tag" extras, so it must come after
                // they are filled in. Matching records go to the WatchAnalytics service instead of
                // a broadcast.
                if (WatchAnalyticsDispatcher.isWatchAnalyticsSessionMessage(intent)) {
                    WatchAnalyticsDispatcher.submitWatchAnalyticsDataToService(PebbleService.getInstance(),
                            intent,
                            sessionRecord);
                    continue;
                }

                try {
                    logDebug(session, "SendIntent: " + intent);
                    PebbleService.getInstance().sendBroadcast(intent);
                    sessionRecord.markSyn();
                } catch (Exception e) {
                    logDebug(session, "Pebble service unavailable!");
                    sessionRecord.clearSyn();
                }
            }
        }

        // Persists the new syn marks. Passing false keeps this sync from calling
        // performBroadcastData again.
        performSessionSync(session, false);
    }

    /**
     * Handles a data request coming from an app by rebroadcasting the data of its open sessions
     * 
     * @param appUuid The UUID of the application from which the request originated
     */
    private void performHandleDataRequest(UUID appUuid) {
        logDebug((byte) 0, "performHandleDataRequest(" + appUuid + ")");

        for (DataLogSession session : mSessionsList) {

            // On an app request, finished sessions are skipped. resetSyn true resends every
            // unfinished record, including ones sent earlier but not yet acked.
            if (session == null || !session.getAppUuid().equals(appUuid) || session.isFinished()) {
                continue;
            }

            logDebug(session, "Found Matching Session: \n\t" + session);

            performBroadcastData(session, true);
        }
    }

    /**
     * Sends the ids of all sessions which are not finished to the watch
     */
    private void performReportOpenSessionIds() {
        // First, make a list of all the open sessions
        List<Byte> sessionIds = new LinkedList<Byte>();
        for (DataLogSession session : mSessionsList) {
            if (!session.isFinished()) {
                sessionIds.add(session.getSessionId());
            }
        }

        try {
            PebbleCommands.sendMessage(MessageFactory.getDataLoggingReportMessage(sessionIds));
        } catch (Exception e) {
            DebugUtils.logException(e);
        }
    }

    /**
     * Attempt to restore cached database entries into memory
     */
    private void performResurrection() {
        // Rebuilds the in-memory list from every row of the "session" table. It is queued once per
        // createInstance call.
        Cursor c = mSQLiteDatabase.query("session", null, null, null, null, null, null);

        try {
            while (c.moveToNext()) {
                DataLogSession session = new DataLogSession(c);

                mSessionsList.add(session);
                session.inflateRecords(mSQLiteDatabase);

                // Sessions that finished and emptied before the process stopped are cleaned up and
                // announced here.
                if (session.isFinishedAndHasNoRecords()) {
                    performBroadcastFinish(session);
                }
            }

        } finally {
            c.close();
        }
    }

    /**
     * Handle ack intent and take appropriate action to save broadcast ack status and sync session
     * upon ack
     */
    private void performHandleAckIntent(UUID logUuid, int dataId) {

        for (DataLogSession session : mSessionsList) {
            // Every session with this log UUID is updated, not only the first. A session with no
            // log UUID never matches.
            if (session.getLogUuid() != null && session.getLogUuid().equals(logUuid)) {
                logDebug(session, "Found Matching Session: \n\t" + session);
                session.handleAckIntent(dataId);
                performSessionSync(session);
            }
        }
    }

    /**
     * Removes a session which has gone stale so as not to re-probe it during reporting
     * 
     * @param session The session to remove
     */
    private void performRemoveSession(DataLogSession session) {

        mSessionsList.remove(session);
        performSessionSync(session, false);
    }

    /**
     * Processes low-level bytes coming from the watch at the top level and notifies session
     * handlers
     * 
     * @param contents The data packet received from the watch
     */
    private void performReceiveWatchCommand(byte[] contents) {
        // The packet layout is 1 command byte, 1 session id byte, then a command-specific body,
        // with multi-byte fields in little-endian order.
        ByteBuffer b = ByteBuffer.wrap(contents).asReadOnlyBuffer();
        b.order(ByteOrder.LITTLE_ENDIAN);
        PebbleProtocol.DataLogCommand cmd = PebbleProtocol.DataLogCommand.fromKey(b.get());
        // An unknown command gets neither an ACK nor a NACK.
        if (cmd == null) {
            DebugUtils.wlog(DL_TAG, "Received unrecognized data stream command");
            return;
        }

        byte sessionId = b.get();
        switch (cmd) {
        case OPEN:
            logDebug(sessionId, "PP: Received open command");
            try {
                openNewSession(sessionId, b);
                // The ACK goes out only after the session is opened and synced. Any failure sends
                // a NACK instead.
                sendAckForSession(sessionId);
            } catch (Exception e) {
                sendNackAndLogException(sessionId, e);
                DebugUtils.logException(e);
            }
            break;
        case CLOSE:
            logDebug(sessionId, "PP: Received close command");
            try {
                // finishSession does not throw when no session matches, so a CLOSE is acked even
                // for an unknown id.
                finishSession(sessionId);
                sendAckForSession(sessionId);
            } catch (IllegalStateException ise) {
                DebugUtils.logException(ise);
            }
            break;
        case TIMEOUT:
            logDebug(sessionId, "PP: Received timeout command");
            try {
                // The report is posted as a new message on this same queue, so it runs after the
                // current command finishes.
                DataLogSessionManager.reportOpenSessionIds();
            } catch (IllegalStateException ise) {
                // Thrown when no manager instance has been created
                DebugUtils.logException(ise);
            }
            break;
        case DATA:
            logDebug(sessionId, "PP: Received data command");
            // Skip the 4 byte 'pebbleTimestamp'
            ByteUtils.getUint32FromBuffer(b);
            int crc = b.getInt();

            // Content length = overall length (not including the 2 byte header) - the 4 byte
            // 'pebbleTimestamp' + 4 byte 'crc'
            int dataLength = contents.length - 10;
            // The CRC is computed on a duplicate so b stays at the start of the record data for
            // addSessionRecord.
            byte[] data = ByteUtils.getBytesFromBuffer(b.duplicate(), dataLength);

            if (!verifyCrc(crc, data)) {
                DebugUtils.elog(TAG, "PP: CRC failed");
                sendNackAndLogException(sessionId, new Exception("CRC Failed"));
                break;
            }

            try {
                addSessionRecord(sessionId, b);
                sendAckForSession(sessionId);
            } catch (Exception e) {
                sendNackAndLogException(sessionId, e);
                DebugUtils.logException(e);
            }

            break;
        default:
            DebugUtils.elog(
                    TAG,
                    String.format("Received unknown data logging command <%s> session <%s>", cmd.toString(),
                            String.valueOf(sessionId)));
            break;
        }
    }

    private boolean verifyCrc(int expected, byte[] data) {
        // Only the record data is covered by the CRC, not the header. The result is compared with
        // the int read from the packet.
        Stm32Crc crc = new Stm32Crc(true).addBytes(data, data.length);
        return expected == crc.finalizeCrc();
    }

    /**
     * Initializes the singleton instance of this session manager
     * 
     * @param c Context to derive the SQLite database
     * @return A reference to the newly created singleton instance
     */
    static DataLogSessionManagerImpl createInstance(Context c) {
        // Later calls return the existing instance, and their context is unused. This method is
        // not synchronized.
        if (sInstance == null)
            sInstance = new DataLogSessionManagerImpl(c);
        return sInstance;
    }

    static DataLogSessionManagerImpl getInstance() throws IllegalStateException {

        if (sInstance == null) {
            throw new IllegalStateException("No instance created!");
        }

        return sInstance;
    }

    public static void logDebugAlways(byte sessionId, String msg) {
        if (PebbleService.getInstance().useOldDataLogging()) {
            DebugUtils.dlog("OldPblDataLogging", "<" + (sessionId & 0xff) + "> " + msg);
        } else {
            DebugUtils.dlog("PblDataLogging", "<" + (sessionId & 0xff) + "> " + msg);
        }
    }

    public static void logDebug(DataLogSession session, String msg) {
        byte sessionId = 0;
        if (session != null) {
            sessionId = session.getSessionId();
        }
        logDebug(sessionId, msg);
    }

    public static void logDebug(byte sessionId, String msg) {
        logDebugAlways(sessionId, msg);
    }

    private void sendAckForSession(byte sessionId) {
        logDebug(sessionId, "Send ACK to watch session = " + sessionId);
        PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.ACK, sessionId);
    }

    private void openNewSession(byte sessionId, ByteBuffer byteBuffer) throws Exception {

        // The parse below consumes the session header from byteBuffer. A failure is rethrown so
        // the caller sends a NACK.
        logDebug(sessionId, "openNewSession(" + (sessionId & 0xff) + ", " + byteBuffer + ")");

        DataLogSession sessionAsReceived;
        try {
            sessionAsReceived = new DataLogSession(sessionId, byteBuffer);
            logDebug(sessionId, "openNewSession: found in map (sessionAsReceived: " + sessionAsReceived + ")");

        } catch (IllegalArgumentException e) {
            // Attempt to parse header didn't work. Bail out and forget it.
            logDebug(sessionId, "Failed to parse data!");
            throw e;
        }

        // A new session is added unless an equal, unfinished session already exists, which handles
        // a repeated OPEN. An unfinished session with the same id but other parameters is treated
        // as replaced: it is marked finished and synced first.
        boolean openNewSession = true;
        for (DataLogSession sessionFound : mSessionsList) {
            if (sessionFound.equals(sessionAsReceived)) {
                // There is already an open session that matches
                logDebug(sessionId, "openNewSession: found in map with matching params");
                if (!sessionFound.isFinished()) {
                    openNewSession = false;
                }
            } else if (sessionFound.getSessionId() == sessionAsReceived.getSessionId()) {
                if (!sessionFound.isFinished()) {
                    logDebug(sessionId, "openNewSession: found (with not matching params) in map, marking finished (session: "
                            + sessionFound + ")");
                    sessionFound.markFinished();
                    performSessionSync(sessionFound);
                }
            }
        }

        if (openNewSession) {
            mSessionsList.add(sessionAsReceived);
            performSessionSync(sessionAsReceived);
        }
    }

    /**
     * @param sessionId The session to close
     */
    private void finishSession(byte sessionId) {
        logDebug(sessionId, "finishSession(" + (sessionId & 0xff) + ")");

        DataLogSession session = null;

        // Iterate through all records and try to find one with the same
        // session id
        for (DataLogSession tmp : mSessionsList) {
            // Every unfinished session with this id is finished. Finding none is not an error.
            if (tmp.getSessionId() == sessionId && !tmp.isFinished()) {
                session = tmp;
                session.markFinished();
                // Persist changes to the record to disk
                performSessionSync(session);
            }
        }
    }

    /**
     * Associates a new record with an existing open session
     * 
     * @param sessionId The session ID upon which the above values were created
     * @param byteBuffer Necessary details about the record
     * @throws Exception if the session does not exist
     */
    private void addSessionRecord(byte sessionId, ByteBuffer byteBuffer) throws Exception {

        logDebug(sessionId, "addSessionRecord(" + (int) sessionId + ", " + byteBuffer + ")");

        // Find the identifying session
        DataLogSession session = null;
        // If several unfinished sessions share the id, the last one in the list is used.
        for (DataLogSession sessionFound : mSessionsList) {
            if (sessionFound.getSessionId() == sessionId && !sessionFound.isFinished()) {
                session = sessionFound;
            }
        }

        // Throwing here makes the caller send a NACK for the data packet.
        if (session == null) {
            // No valid open session was found for this data packet
            logDebug(sessionId, "No open session with id '" + (int) sessionId + "' exists!");
            throw new Exception("No open session with id '" + (int) sessionId + "' exists!");
        }

        // With watch analytics off, its data is dropped, yet the caller still sends an ACK.
        if (Features.getWatchAnalytics() == Feature.OFF
                && session.getAppUuid().equals(WatchAnalyticsDispatcher.WATCH_ANALYTICS_APP_UUID)) {
            logDebug(sessionId, "Ignoring watch analytics message");
            return;
        }

        logDebug(sessionId, "Found matching session: \n\t" + session);

        List<DataLogSessionRecord> records = new LinkedList<DataLogSessionRecord>();

        // Each record consumes its bytes from the buffer, and parsing continues until the buffer
        // is empty. A failure at any record discards the whole packet, so a session gets all of a
        // packet's records or none.
        while (byteBuffer.hasRemaining()) {
            try {
                DataLogSessionRecord sessionRecord = new DataLogSessionRecord(session, byteBuffer);
                records.add(sessionRecord);

            } catch (IllegalArgumentException iae) {
                // Things broke down when we tried to parse
                logDebug(sessionId, "Failed to parse data, illegal argument!");
                records.clear();
                throw iae;
            } catch (RuntimeException rte) {
                // Things broke down when we tried to parse
                logDebug(sessionId, "Failed to parse data, runtime!");
                records.clear();
                throw rte;
            }
        }

        // Remove from one list, add to the other
        // This is done so that premature parse terminations due to bad
        // data do not result in garbage records being added
        while (records.size() > 0) {
            session.addSessionRecord(records.remove(0));
        }

        performSessionSync(session);

        ((Buffer) byteBuffer).clear();
    }

    static void dumpBytes(byte sessionId, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            logDebug(sessionId, "bytes[" + i + "]=" + bytes[i]);
        }
    }

    /**
     * @return The handler running on the work thread
     */
    Handler getHandler() {
        return mHandler;
    }

    static void sendNackAndLogException(byte sessionId, Exception e) {
        // The NACK is sent before logging and analytics, so a failure there does not stop the
        // reply.
        PebbleCommands.sendDataLogResponse(PebbleProtocol.DataLogResponse.NACK, sessionId);
        logDebug(sessionId, "Send NACK to watch session = " + sessionId);
        PebbleAnalyticsLoggers.logDataloggingNackEvent(e);
    }

    public static class WatchAnalyticsDispatcher {

        private static final String TAG = "PblAndroid";

        /** Watch analytics UUID */
        final static UUID WATCH_ANALYTICS_APP_UUID = new UUID(0L, 0L);

        /** Watch analytics sessions have a specific tag */
        private final static UnsignedInteger WATCH_ANALYTICS_TAG = UnsignedInteger.fromIntBits(0x4e);

        /**
         * @return true iff this is a watch analytics session message, false otherwise.
         */
        static boolean isWatchAnalyticsSessionMessage(Intent intent) {
            try {
                // A record counts as watch analytics only if both the app UUID and the tag match.
                // Any error while reading the extras is treated as "not analytics".
                UUID receivedSessionUuid = (UUID) intent.getSerializableExtra("uuid");
                if (null == receivedSessionUuid) {
                    DebugUtils.ilog(TAG, "missing extra (uuid)");
                } else if (WATCH_ANALYTICS_APP_UUID.equals(receivedSessionUuid)) {
                    UnsignedInteger tag = (UnsignedInteger) intent.getSerializableExtra("data_log_tag");
                    return WATCH_ANALYTICS_TAG.equals(tag);
                }
            } catch (NullPointerException e) {
                DebugUtils.ilog(TAG, "null intent from Android?!?", e);
            } catch (ClassCastException e) {
                DebugUtils.ilog(TAG, "unexpected extra type", e);
            } catch (RuntimeException e) {
                DebugUtils.ilog(TAG, "unexpected exception", e);
            }
            return false;
        }

        static void submitWatchAnalyticsDataToService(Context context, Intent intent,
                DataLogSessionRecord sessionRecord) {
            try {
                // The clone is sent to the service with an explicit class so the original
                // broadcast intent is left unchanged. The record is marked syn only if the service
                // starts.
                Intent intentCopy = (Intent) intent.clone();
                intentCopy.setClass(context, WatchAnalytics.class);
                context.startService(intentCopy);
                sessionRecord.markSyn();
            } catch (RuntimeException e) {
                DebugUtils.elog(TAG, "unable to start watch analytics server", e);
                sessionRecord.clearSyn();
            }
        }

    }

    /**
     * Handles messages dispatched to the work thread.
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runtime exceptions are caught so one bad message does not end the worker thread and
            // stop all later messages.
            try {
                switch (msg.what) {

                case DataLogSessionManager.MSG_REQUEST_FROM_APP:
                    UUID appUuid = (UUID) msg.obj;
                    performHandleDataRequest(appUuid);
                    break;

                case DataLogSessionManager.MSG_RESURRECT:
                    performResurrection();
                    break;

                case DataLogSessionManager.MSG_REPORT_OPEN:
                    performReportOpenSessionIds();
                    break;

                case DataLogSessionManager.MSG_HANDLE_ACK:

                    UUID logUuid = (UUID) msg.obj;
                    int dataId = (int) msg.arg1;
                    performHandleAckIntent(logUuid, dataId);
                    break;

                case DataLogSessionManager.MSG_RECEIVE_WATCH_COMMAND:
                    byte[] contents = (byte[]) msg.obj;
                    performReceiveWatchCommand(contents);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
                }
            } catch (ClassCastException e) {
                DebugUtils.elog(TAG, "Type mismatch decoding message", e);
            } catch (RuntimeException e) {
                DebugUtils.elog(TAG, "Unexpected exception processing message", e);
            }
        }
    }

    /**
     * Initializes 2 tables such that each open session can be associated with a number of records.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION triggers onUpgrade, which drops all stored sessions and
            // records.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates one table for open sessions and another for records of the sessions in order to
         * maintain the persistence of individual records which are not marked as finished.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Sessions and their records live in separate tables, joined by session_id and
            // data_log_uuid.
            db.execSQL(""
                    + "CREATE TABLE IF NOT EXISTS session ( "
                    + "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " + " `session_id` INTEGER, "
                    + " `uuid` VARCHAR, " + " `timestamp` TIMESTAMP, " + " `data_log_tag` INTEGER, "
                    + " `pbl_data_type` INTEGER, " + " `item_size` INTEGER, "
                    + " `data_log_uuid` VARCHAR, " + " `is_finished` INTEGER " + " "
                    + "); ");

            db.execSQL(""
                    + "CREATE TABLE IF NOT EXISTS session_record ( "
                    + "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " + " `session_id` INTEGER, "
                    + " `data_log_uuid` VARCHAR, " + " `pbl_data_id` INTEGER, "
                    + " `pbl_data_type` INTEGER, " + " `pbl_data_object` BLOB, "
                    + " `syn_mark` INTEGER, " + " `ack_mark` INTEGER " + " " + "); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade does not migrate data. Everything stored is discarded and the tables are
            // recreated empty.
            db.execSQL("DROP TABLE IF EXISTS session");
            db.execSQL("DROP TABLE IF EXISTS session_record");
            onCreate(db);
        }
    }

}
