package com.elmetor.android.datalog.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elmetor.android.datalog.DataLogSessionManagerImpl;
import com.elmetor.android.util.ByteUtils;
import com.google.common.primitives.UnsignedInteger;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One data-logging session, stored as one row of the session table and found by session_id,
 * together with the in-memory records that still belong to it. Session ids are single bytes and
 * are always written and queried as unsigned values 0..255.
 */
@SuppressWarnings("JavaDoc")
public class DataLogSession {
    public static final String TABLE_NAME = "session";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_APP_UUID = "uuid";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_LOG_TAG = "data_log_tag";
    public static final String COLUMN_DATA_TYPE = "pbl_data_type";
    public static final String COLUMN_ITEM_SIZE = "item_size";
    public static final String COLUMN_LOG_UUID = "data_log_uuid";
    public static final String COLUMN_IS_FINISHED = "is_finished";

    /**
     * Lookups, updates and deletes all match on session_id rather than _id, so the table is
     * expected to hold at most one row per session id. is_finished holds 1 for true and 0 for
     * false.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                     + TABLE_NAME + " ( "
                     + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY AUTOINCREMENT"
                     + ", "
                     + " `" + COLUMN_SESSION_ID + "` INTEGER"
                     + ", "
                     + " `" + COLUMN_APP_UUID + "` VARCHAR"
                     + ", "
                     + " `" + COLUMN_TIMESTAMP + "` TIMESTAMP"
                     + ", "
                     + " `" + COLUMN_LOG_TAG + "` INTEGER"
                     + ", "
                     + " `" + COLUMN_DATA_TYPE + "` INTEGER"
                     + ", "
                     + " `" + COLUMN_ITEM_SIZE + "` INTEGER"
                     + ", "
                     + " `" + COLUMN_LOG_UUID + "` VARCHAR"
                     + ", "
                     + " `" + COLUMN_IS_FINISHED + "` INTEGER "
                     + " ); ";

    /* Class members */
    @SuppressLint("UseSparseArrays") private final Map<Integer, DataLogSessionRecord> mSessionRecordMap;

    /**
     * Stays -1 unless the session was loaded from a cursor; only toString reads it.
     */
    private int mDatabaseId = -1;

    private Byte mSessionId = null;
    private UUID mAppUuid = null;
    private UnsignedInteger mTimestamp = null;
    private UnsignedInteger mLogTag = null;

    private DataType mDataType = null;
    private Byte mDataTypeByte = null;
    private UnsignedInteger mItemSize = null;
    /**
     * Generated for each new session, read back when loaded from a cursor, and written on every
     * insert or update of the row.
     */
    private UUID mLogUuid = UUID.randomUUID();
    private boolean mIsFinished = false;

    /**
     * Set only by markFinished, and it gates the update branch of syncDataToDisk; a first insert
     * writes the current values whatever this flag says.
     */
    private boolean mIsDirty = false;

    /**
     * Creates a new session from a data stream.
     *
     * @param sessionId   An {@link Byte} object that represents the session id for this session.
     * @param byteBuffer {@link ByteBuffer} {@link Object} with pointer from which to read the data
     */
    public DataLogSession(byte sessionId, ByteBuffer byteBuffer) throws IllegalArgumentException {
        /* Initialize private members */
        mSessionRecordMap = new LinkedHashMap<Integer, DataLogSessionRecord>();

        /* First, validate input */
        if (byteBuffer == null) {
            throw new IllegalArgumentException("'byteBuffer' cannot be null!");
        }

        /* Second, assign fields and parse */
        mSessionId = sessionId;
        // Each read advances the buffer position, so the order must follow the wire layout: app
        // UUID, uint32 timestamp, uint32 log tag, one data-type byte, then uint16 item size.
        try {
            /* UUID read */
            mAppUuid = ByteUtils.bytes2uuid(byteBuffer);
            if (mAppUuid == null) {
                throw new IllegalArgumentException("'byteBuffer' is corrupted!");
            }

            /* Timestamp read */
            mTimestamp = ByteUtils.getUint32FromBuffer(byteBuffer);
            if (mTimestamp == null) {
                throw new IllegalArgumentException("'byteBuffer' is corrupted!");
            }

            /* Tag read */
            mLogTag = ByteUtils.getUint32FromBuffer(byteBuffer);
            if (mLogTag == null) {
                throw new IllegalArgumentException("'byteBuffer' is corrupted!");
            }

            /* Data type read */
            mDataTypeByte = byteBuffer.get();
            // Throws IllegalArgumentException for a type byte with no constant; that exception
            // leaves the constructor directly, not through the catch below.
            mDataType = DataType.fromByte(mDataTypeByte);

            /* Item size read */
            mItemSize = ByteUtils.getUint16FromBuffer(byteBuffer);

            DataLogSessionManagerImpl.logDebug(mSessionId, "[FROM BUFFER] " + this.toString());
        }
        /* NullPointerException indicates invalid data */
        catch (NullPointerException npe) {
            // Any NullPointerException raised while parsing is reported as a corrupted buffer, so
            // callers see the same exception as for the explicit null checks above.
            DataLogSessionManagerImpl.logDebug(mSessionId, "Failed parsing data!");
            npe.printStackTrace();
            throw new IllegalArgumentException("'byteBuffer' is corrupted!");
        }
    }

    /**
     * Retrieves a {@link DataLogSession} from an open {@link Cursor}.
     *
     * @param cursor An open {@link Cursor} to parse a {@link DataLogSession} from, must not be {@code null}.<br/>
     *     The {@link Cursor} must be on a valid {@link DataLogSession}.<br/>
     *     {@link DataLogSession} validation should be conducted before calling this method.
     */
    public DataLogSession(Cursor cursor) throws IllegalArgumentException {
        /* Initialize private members */
        mSessionRecordMap = new LinkedHashMap<Integer, DataLogSessionRecord>();

        /* First, validate input */
        if (cursor == null || cursor.getCount() < 1) {
            throw new IllegalArgumentException("'cursor' is null or empty!");
        }

        /* Second, assign fields and parse */
        mDatabaseId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        // The column holds 0..255, and the cast restores the signed byte the buffer constructor
        // keeps: a stored 200 becomes -56.
        mSessionId = ((byte)cursor.getInt(cursor.getColumnIndex(COLUMN_SESSION_ID)));
        mAppUuid = UUID.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_APP_UUID)));
        // Timestamp, tag and item size are read as long so uint32 values above Integer.MAX_VALUE
        // survive: 4294967295 is written and read back unchanged.
        mTimestamp = UnsignedInteger.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
        mLogTag = UnsignedInteger.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_LOG_TAG)));
        mDataTypeByte = ((byte)cursor.getInt(cursor.getColumnIndex(COLUMN_DATA_TYPE)));
        mDataType = DataType.fromByte(mDataTypeByte);
        mItemSize = UnsignedInteger.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_ITEM_SIZE)));
        mLogUuid = UUID.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_LOG_UUID)));
        mIsFinished = (cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FINISHED)) == 1);

        DataLogSessionManagerImpl.logDebug(mSessionId, "[FROM CURSOR] " + this.toString());
    }

    /**
     * Adds a {@link DataLogSessionRecord} to our {@link Map} of {@link DataLogSessionRecord}.
     *
     * @param record A {@link DataLogSessionRecord} to add, cannot be {@code null}.
     */
    public void addSessionRecord(DataLogSessionRecord record) throws IllegalArgumentException {
        if (record == null) {
            throw new IllegalArgumentException("'record' is null");
        }

        // Keyed by data id. A record whose id is already present replaces the old one and, as with
        // any LinkedHashMap, keeps the old entry's position in iteration order.
        mSessionRecordMap.put(record.getDataId(), record);
    }

    /**
     * Removes a {@link DataLogSessionRecord} from our {@link Map} of {@link DataLogSessionRecord}.
     *
     * @param dataId The data ID of the {@link DataLogSessionRecord} to remove
     *
     * @return The {@link DataLogSessionRecord} object previously associated with {@code dataId}, null otherwise.
     */
    public DataLogSessionRecord removeSessionRecord(int dataId) {
        // Returns null for an unknown id instead of throwing.
        return mSessionRecordMap.containsKey(dataId) ? mSessionRecordMap.remove(dataId) : null;
    }

    /**
     * Gets the UUID of our current session
     *
     * @return Our session UUID
     */
    public UUID getLogUuid() {
        return mLogUuid;
    }

    /**
     * Gets the UUID of the app that sent this session
     *
     * @return The UUID of the app that sent this {@link DataLogSession}
     */
    public UUID getAppUuid() {
        return mAppUuid;
    }

    /**
     * Gets the Session Timestamp
     *
     * @return An {@link UnsignedInteger} that represents the session timestamp
     */
    public UnsignedInteger getTimestamp() {
        return mTimestamp;
    }

    /**
     * Gets the log tag, as in int that a companion app defines for one or more DataLogging sessions.
     *
     * @return An {@link UnsignedInteger} representing the log tag
     */
    public UnsignedInteger getLogTag() {
        return mLogTag;
    }

    /**
     * Gets the session ID
     *
     * @return A {@link Byte} that represents this session
     */
    public byte getSessionId() {
        return mSessionId;
    }

    /**
     * Gets the item size, as in the size of a single object of type {@link DataType}.
     *
     * @return An {@link UnsignedInteger} that represents the item size
     */
    public UnsignedInteger getItemSize() {
        return mItemSize;
    }

    /**
     * Gets the {@link DataType} of this session.
     *
     * @return A {@link DataType} representing the {@link DataType} of the session
     */
    public DataType getDataType() {
        return mDataType;
    }

    /**
     * Gets called when the DB is created.
     */
    @SuppressWarnings("UnusedParameters")
    public void onCreateDatabase(SQLiteDatabase db, int newVersion) {
        return;
    }

    /**
     * Gets called when the DB is upgraded.
     */
    @SuppressWarnings("UnusedParameters")
    public void onUpdateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }

    /**
     * Sync data to disk, will only write to disk if necessary.
     *
     * @param database An open {@link SQLiteDatabase}
     * @return A {@link Boolean} that represents success {@code true}, or failure otherwise
     */

    public boolean syncDataToDisk(SQLiteDatabase database) throws IllegalArgumentException {
        /* First, validate input */
        if (database == null || !database.isOpen()) {
            throw new IllegalArgumentException("'database' is null or not open!");
        }

        final Cursor cursor = getSessionCursor(database);
        long result = 0;
        try {
            final ContentValues values = getContentValues();

            /* Inserts do not happen that often, insert first time we sync */
            if (cursor != null && cursor.getCount() == 0) {
                // A missing row is inserted with all current values, including is_finished.
                result = database.insert(DataLogSession.TABLE_NAME, null, values);
            }
            /* Update if we are dirty */
            else if (mIsDirty) {
                // Cleared before the update runs, so a failed update is not repeated on a later
                // sync unless the session is marked again.
                mIsDirty = false;

                final String whereClause = DataLogSession.COLUMN_SESSION_ID + " = ? ";
                // Must match the unsigned form written by getContentValues; the plain signed text
                // of a negative byte id would never match its row.
                final String[] whereArgs = {String.valueOf(((int) mSessionId) & 0xFF)};

                result = database.update(DataLogSession.TABLE_NAME, values, whereClause, whereArgs);
            }
            /* Don't worry about update/insert, just try to batch sync SessionRecords */
            else {
                // Having nothing to write still counts as success. The returned value reflects
                // only the session row, never the record syncs below.
                result = 1;
            }
        } finally {
            /* Clean up DB resources */
            if (cursor != null) {
                cursor.close();
            }
        }

        /* Now, sync our SessionRecords's as well */

        /* First the ones that are finished and will get removed */
        final Set<Integer> finishedRecordIds = new HashSet<Integer>();

        // Finished records are deleted from the database inside this loop but dropped from the map
        // only after it, because removing map entries while iterating its key set would throw
        // ConcurrentModificationException.
        for (Integer dataId : mSessionRecordMap.keySet()) {
            final DataLogSessionRecord sessionRecord = mSessionRecordMap.get(dataId);

            // A record is finished once it has been acked.
            if (sessionRecord.isFinished()) {
                sessionRecord.remove(database);
                finishedRecordIds.add(sessionRecord.getDataId());
            } else {
                sessionRecord.syncDataToDisk(database);
            }
        }

        /* Now remove the records we stopped tracking */
        for (Integer dataId : finishedRecordIds) {
            mSessionRecordMap.remove(dataId);
        }

        finishedRecordIds.clear();

        /* Assume success only if result is greater than 0 */
        return (result > 0);
    }

    /**
     * Remove this session from the database, refusing while session records remain
     *
     * @param database An open {@link SQLiteDatabase}
     */
    public boolean remove(SQLiteDatabase database) throws IllegalArgumentException, IllegalStateException {
        if (database == null || !database.isOpen()) {
            throw new IllegalArgumentException("'database' is null or closed!");
        }

        /* Don't remove if we have records still */
        if (mSessionRecordMap.size() > 0) {
            // Records have to be gone from memory first; isFinishedAndHasNoRecords tells when this
            // check will pass.
            throw new IllegalStateException("This session still has session records remaining, refusing to orphan them.");
        }

        final String whereClause = DataLogSession.COLUMN_SESSION_ID + " = ?";
        final String[] whereArgs = {String.valueOf(((int) mSessionId) & 0xFF)};

        // Deletes every row with this session id, and reports success if at least one row was
        // removed.
        int cnt = database.delete(DataLogSession.TABLE_NAME, whereClause, whereArgs);

        DataLogSessionManagerImpl.logDebug(mSessionId, "Removed " + cnt + " session(s)");
        return (cnt > 0);
    }

    /**
     * Marks this session as finished
     */
    public void markFinished() {
        mIsFinished = true;
        // Dirty so that the next sync writes the new is_finished value through an update.
        mIsDirty = true;
    }

    /**
     * Gets a {@link Boolean} that represents whether or not this session has finished
     *
     * @return {@code true} if finished, false otherwise
     */
    public boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Gets a {@link Boolean} that represents whether or not the status of the session is finished and there are no
     * records left in memory.
     *
     * @return {@code true} if the session has finished and no records are left in memory, false if otherwise
     */
    public boolean isFinishedAndHasNoRecords() {
        return (mIsFinished && mSessionRecordMap.size() == 0);
    }

    /**
     * Inflates records from disk in presence of a {@link SQLiteDatabase}.
     * <p/>
     * <p>Inflates records into the {@link Map} implicit to the instance of this {@link DataLogSession}.</p>
     *
     * @param database An open {@link SQLiteDatabase} to retrieve records from.
     */
    public void inflateRecords(SQLiteDatabase database) throws IllegalArgumentException {
        /* First, validate input */
        if (database == null || !database.isOpen()) {
            throw new IllegalArgumentException("'database' is null or not open!");
        }

        final Cursor recordCursor = getSessionRecordCursor(database);
        try {
            // Each row goes through addSessionRecord, so rows sharing a data id collapse into the
            // last one read.
            while (recordCursor.moveToNext()) {
                addSessionRecord(new DataLogSessionRecord(recordCursor));
            }
        } finally {
            // Runs even when a record constructor throws, so the cursor is always released.
            recordCursor.close();
        }
    }

    /**
     * Gets the {@link DataLogSession} {@link Cursor}.
     * <p/>
     * <p>Caller must close the {@link Cursor} explicitly!</p>
     *
     * @param database An open {@link SQLiteDatabase}
     *
     * @return A {@link Cursor} object that represents a result set for a {@link DataLogSession}
     */
    private Cursor getSessionCursor(SQLiteDatabase database) {
        final String whereClause = DataLogSession.COLUMN_SESSION_ID + " = ? ";
        final String[] whereArgs = {String.valueOf(((int) mSessionId) & 0xFF)};
        final String sortOrder = null;

        return database.query(DataLogSession.TABLE_NAME, null, whereClause, whereArgs, null, null, sortOrder);
    }

    /**
     * Gets the {@link DataLogSessionRecord} {@link Cursor}.
     * <p/>
     * <p>Caller must close the {@link Cursor} explicitly!</p>
     *
     * @param database An open {@link SQLiteDatabase}
     *
     * @return A {@link Cursor} object that represents a result set for a {@link DataLogSessionRecord} belonging to
     *     this session
     */
    private Cursor getSessionRecordCursor(SQLiteDatabase database) {
        final String whereClause = DataLogSession.COLUMN_SESSION_ID + " = ? ";
        final String[] whereArgs = {String.valueOf(((int) mSessionId) & 0xFF)};
        final String sortOrder = null;

        return database.query(DataLogSessionRecord.TABLE_NAME, null, whereClause, whereArgs, null, null, sortOrder);
    }

    /**
     * Gets a {@link ContentValues} representation of this object.
     *
     * @return A {@link ContentValues} containing data to write
     */
    private ContentValues getContentValues() {
        final ContentValues values = new ContentValues();

        // Masked so the column never holds a negative id: byte -1 is stored as 255.
        values.put(DataLogSession.COLUMN_SESSION_ID, ((int) mSessionId) & 0xFF);
        values.put(DataLogSession.COLUMN_APP_UUID, mAppUuid.toString());
        values.put(DataLogSession.COLUMN_TIMESTAMP, mTimestamp.longValue());
        values.put(DataLogSession.COLUMN_LOG_TAG, mLogTag.longValue());
        // Stored unsigned in the same way; the cursor constructor casts it back to a byte before
        // calling fromByte.
        values.put(DataLogSession.COLUMN_DATA_TYPE, ((int) mDataTypeByte) & 0xFF);
        values.put(DataLogSession.COLUMN_ITEM_SIZE, mItemSize.longValue());
        values.put(DataLogSession.COLUMN_LOG_UUID, mLogUuid.toString());
        // The boolean is stored as 1 or 0, and the cursor constructor treats only 1 as finished.
        values.put(DataLogSession.COLUMN_IS_FINISHED, mIsFinished);

        return values;
    }

    /**
     * Gets a {@link Collection} of {@link DataLogSessionRecord} objects.
     *
     * @return A {@link Collection} of {@link DataLogSessionRecord} objects.
     */
    public Collection<DataLogSessionRecord> getRecordCollection() {
        DataLogSessionRecord[] sessionRecords = new DataLogSessionRecord[mSessionRecordMap.size()];
        mSessionRecordMap.values().toArray(sessionRecords);
        // The returned view is live: later changes to the map show through it, and removing
        // through it removes the record from this session.
        return mSessionRecordMap.values();
    }

    /**
     * Invokes logic, given an acknowledgment intent, on the {@link DataLogSessionRecord} represented in the intent.
     *
     * @param dataId The {@link Integer} data ID of the {@link DataLogSessionRecord} that ack'd.
     */
    public void handleAckIntent(int dataId) {
        final DataLogSessionRecord sessionRecord = mSessionRecordMap.get(dataId);
        // Acks for unknown ids, or for records not yet marked with a syn, are ignored. An acked
        // record is deleted on the next sync.
        if (sessionRecord != null && sessionRecord.hasSyn()) {
            sessionRecord.markAck();
        }
    }

    /**
     * Gets an intent that represents general properties of the {@link DataLogSession} instance.
     * <p/>
     * <p>Does NOT include any {@link DataLogSessionRecord}s in the data contained in the {@link Intent}.</p>
     *
     * @return An {@link Intent} that represents the general properties of the {@link DataLogSession} instance
     */
    public Intent toIntent() {
        final Intent intent = new Intent();

        intent.putExtra(DataLogSession.COLUMN_APP_UUID, getAppUuid());
        // The timestamp uses its own key rather than COLUMN_TIMESTAMP. UUIDs and UnsignedIntegers
        // travel as Serializable extras; session id and data type are not included.
        intent.putExtra("data_log_timestamp", getTimestamp());
        intent.putExtra(DataLogSession.COLUMN_LOG_TAG, getLogTag());
        intent.putExtra(DataLogSession.COLUMN_LOG_UUID, getLogUuid());

        return intent;
    }

    /**
     * Gets a {@link String} representation of this object.
     *
     * @return A {@link String} representing this object.
     */
    @Override
    public String toString() {
        final StringBuilder logRecord = new StringBuilder();

        logRecord.append("DataLogSession= \n");
        logRecord.append("{\n");
        logRecord.append("\t\"").append(COLUMN_ID).append("\": \"").append(mDatabaseId).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_SESSION_ID).append("\": \"").append(mSessionId).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_APP_UUID).append("\": \"").append(mAppUuid).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_TIMESTAMP).append("\": \"").append(mTimestamp).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_LOG_TAG).append("\": \"").append(mLogTag).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_DATA_TYPE).append("\": \"").append(mDataType).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_ITEM_SIZE).append(" \": \"").append(mItemSize).append("\"\n");
        logRecord.append("}\n\n");

        return logRecord.toString();
    }

    /**
     * Two sessions are considered equal if all of their coredata properties are equal to each other.
     *
     * @param object The {@link Object} to compare
     * @return {@code true} if equal, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof DataLogSession) {
            final DataLogSession suspectedCoreData = (DataLogSession) object;

            // Compares only the fields parsed from the wire. Database id, log UUID, the finished
            // flag and the records are ignored.
            return (this.getSessionId() == suspectedCoreData.getSessionId() && this.getAppUuid().equals(suspectedCoreData.getAppUuid()) && this.getTimestamp().equals(suspectedCoreData.getTimestamp()) && this.getLogTag().equals(suspectedCoreData.getLogTag()) && this.getDataType().equals(suspectedCoreData.getDataType()) && this.getItemSize().equals(suspectedCoreData.getItemSize()));
        }

        return false;
    }

    /**
     * ORDINAL is the byte used on the wire and in the database, not Enum.ordinal(). 0x01 has no
     * constant, so fromByte rejects it.
     */
    public enum DataType {
        /* Class enumeration */
        BYTES((byte) 0x00),
        UINT((byte) 0x02),
        INT((byte) 0x03);

        /* Class members */
        public final byte ORDINAL;

        DataType(byte ordinal) {
            this.ORDINAL = ordinal;
        }

        /**
         * Gets a {@link DataLogSession.DataType} from a byte ordinal
         *
         * @param ordinalByte The byte ordinal
         * @return A {@link DataLogSession.DataType} based on the byte ordinal
         * @throws IllegalArgumentException An exception thrown if the byte ordinal is invalid
         */
        public static DataType fromByte(byte ordinalByte) throws IllegalArgumentException {
            for (DataType type : DataType.values()) {
                if (type.ORDINAL == ordinalByte) {
                    return type;
                }
            }

            // Reached for any byte without a constant, so the returned type is never null.
            throw new IllegalArgumentException("The provided 'ordinalByte' is invalid!");
        }
    }
}
