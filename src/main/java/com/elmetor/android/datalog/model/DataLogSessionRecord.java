package com.elmetor.android.datalog.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.elmetor.android.datalog.DataLogSessionManagerImpl;
import com.elmetor.android.util.ByteUtils;
import com.google.common.primitives.UnsignedInteger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.UUID;

/**
 * One logged item of a session, stored as a row of session_record and found by pbl_data_id. It is
 * finished once acked, after which its session deletes it during syncDataToDisk.
 */
@SuppressWarnings("JavaDoc")
public class DataLogSessionRecord {
    public static final String TABLE_NAME = "session_record";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_LOG_UUID = "data_log_uuid";
    public static final String COLUMN_DATA_ID = "pbl_data_id";
    public static final String COLUMN_DATA_TYPE = "pbl_data_type";
    public static final String COLUMN_DATA_OBJECT = "pbl_data_object";
    public static final String COLUMN_SYN_MARK = "syn_mark";
    public static final String COLUMN_ACK_MARK = "ack_mark";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
             + TABLE_NAME + " ( "
             + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY AUTOINCREMENT"
             + ", "
             + " `" + COLUMN_SESSION_ID + "` INTEGER"
             + ", "
             + " `" + COLUMN_LOG_UUID + "` VARCHAR"
             + ", "
             + " `" + COLUMN_DATA_ID + "` INTEGER"
             + ", "
             + " `" + COLUMN_DATA_TYPE + "` INTEGER"
             + ", "
             + " `" + COLUMN_DATA_OBJECT + "` BLOB"
             + ", "
             + " `" + COLUMN_SYN_MARK + "` INTEGER"
             + ", "
             + " `" + COLUMN_ACK_MARK + "` INTEGER "
             + " ); ";

    /* Private members */
    private final Random mRandom = new Random();
    private Byte mSessionId = null;
    private UUID mLogUuid = null;
    private Integer mDataId = null;
    private DataLogSession.DataType mDataType = null;

    private Object mDataObject = null;
    /**
     * Changed only through the mark and clear methods, each of which also sets mIsDirty so the
     * next sync issues an update.
     */
    private boolean mHasSyn = false;
    private boolean mHasAck = false;
    private boolean mIsDirty = false;

    /**
     * Gets a {@link DataLogSessionRecord} from an open {@link Cursor}.
     *
     * @param cursor An open {@link Cursor} to parse a {@link DataLogSessionRecord} from, must not be {@code null}.<br/>
     *     The {@link Cursor} must be on a valid {@link DataLogSessionRecord}.<br/>
     *     {@link DataLogSessionRecord} validation should be conducted before calling this method.
     */
    public DataLogSessionRecord(Cursor cursor) throws IllegalArgumentException {
        /* First, validate input */
        if (cursor == null || cursor.getCount() < 1) {
            throw new IllegalArgumentException("'cursor' cannot be null, and must have records!");
        }

        /* Get session ID */
        mSessionId = ((byte)cursor.getInt(cursor.getColumnIndex(COLUMN_SESSION_ID)));

        /* Get data ID */
        mDataId = cursor.getInt(cursor.getColumnIndex(COLUMN_DATA_ID));

        /* Get data type */
        mDataType = DataLogSession.DataType.fromByte(((byte) cursor.getInt(cursor.getColumnIndex(COLUMN_DATA_TYPE))));

        // BYTES keeps the whole blob; UINT and INT read four little-endian bytes, or only the
        // first byte of an older one-byte row.
        final byte[] data = cursor.getBlob(cursor.getColumnIndex(COLUMN_DATA_OBJECT));

        /* Get data object */
        switch(mDataType) {
            case BYTES:
                mDataObject = data;
                break;
            case UINT:
                UnsignedInteger unsignedInteger = UnsignedInteger.valueOf(data.length >= 4
                        ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL
                        : data[0] & 0xFF);
                mDataObject = unsignedInteger;
                break;
            case INT:
                mDataObject = data.length >= 4
                        ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        : (int) data[0];
                break;
            default:
                throw new IllegalArgumentException("Failed to get a valid type from session!");
        }

        DataLogSessionManagerImpl.logDebug(mSessionId, "[FROM CURSOR] " + this.toString());
    }

    /**
     * Creates a new {@link DataLogSessionRecord}.
     *
     * @param session The {@link DataLogSession} to create this session record with.
     * @param byteBuffer {@link ByteBuffer} {@link Object} with pointer from which to read the data, must not be {@code
     *     null}.
     *
     * <p>Assumes the given {@link ByteBuffer} is correctly formatted. Corrupted data will result in potentially
     * unrecoverable issues.</p>
     */
    public DataLogSessionRecord(DataLogSession session, ByteBuffer byteBuffer)
            throws IllegalArgumentException {
    	/* Assign session ID */
        mSessionId = session.getSessionId();

        /* Set a random data ID */
        mDataId = Math.abs(mRandom.nextInt());

        /* Get data type */
        mDataType = session.getDataType();

        /* Get the item size */
        final int size = session.getItemSize().intValue();

        /* Read the correct data based on data type */
        switch(mDataType) {
            /* Read bytes */
            case BYTES:
                /* Bytes */
                if (size > 65535) {
                    // The cap matches the uint16 range of the session's item size, at most 65535
                    // bytes per item.
                    throw new RuntimeException("Size is too large!");
                }

                // Underflow means the buffer holds less than one whole item; it is rethrown
                // unchecked, so callers get a plain RuntimeException.
                try {
                    mDataObject = ByteUtils.getBytesFromBuffer(byteBuffer, size);
                } catch (BufferUnderflowException bufe) {
                    bufe.printStackTrace();
                    throw new RuntimeException(bufe);
                }
                break;
            /* Read uint */
            case UINT:
                try {
                    // Only 1, 2 and 4 byte items are accepted; any other size throws, small ones
                    // such as 3 included.
                    switch (size) {
                        case 1:
                            mDataObject = ByteUtils.getUint8FromBuffer(byteBuffer);
                            break;
                        case 2:
                            mDataObject = ByteUtils.getUint16FromBuffer(byteBuffer);
                            break;
                        case 4:
                            mDataObject = ByteUtils.getUint32FromBuffer(byteBuffer);
                            break;
                        default:
                            throw new RuntimeException("Size is too large!");
                    }
                } catch (BufferUnderflowException bufe) {
                    bufe.printStackTrace();
                    throw new RuntimeException(bufe);
                }
                break;
            /* Read int */
            case INT:
                try {
                    switch (size) {
                        case 1:
                            // These reads use the buffer's own byte order and sign-extend: a
                            // single byte 0xFF becomes -1.
                            mDataObject = (int) byteBuffer.get();
                            break;
                        case 2:
                            mDataObject = (int) byteBuffer.getShort();
                            break;
                        case 4:
                            mDataObject = byteBuffer.getInt();
                            break;
                        default:
                            throw new RuntimeException("Size is too large!");
                    }
                } catch (BufferUnderflowException bufe) {
                    bufe.printStackTrace();
                    throw new RuntimeException(bufe);
                }
                break;
            default:
                throw new IllegalArgumentException("Failed to get a valid type from session!");
        }

        DataLogSessionManagerImpl.logDebug(mSessionId, "[FROM BUFFER] " + this.toString());
    }

    /**
     * Gets a {@link Boolean} that represents whether or not this {@link DataLogSessionRecord} is finished.
     *
     * @return {@code true} if finished, or {@code false} otherwise
     */
    public boolean isFinished() {
        // Finished means acked; a syn alone never finishes a record.
        return mHasAck;
    }

    /**
     * Gets the unique identifier of the {@link DataLogSession} that corresponds to this {@link DataLogSessionRecord}
     *
     * @return A {@link Byte} that represents the unique identifier for a {@link DataLogSession}
     */
    public Byte getSessionId() {
        return mSessionId;
    }

    /**
     * Gets the UUID of the {@link DataLogSession} that corresponds to this {@link DataLogSessionRecord}
     *
     * @return The UUID of the {@link DataLogSession} that corresponds to this {@link DataLogSessionRecord}
     */
    public UUID getLogUuid() {
        return mLogUuid;
    }

    /**
     * Gets the data identifier of this {@link DataLogSessionRecord}
     *
     * @return An {@link Integer} that represents the data identifier for this {@link DataLogSessionRecord}
     */
    public Integer getDataId() {
        return mDataId;
    }

    /**
     * Gets the {@link com.elmetor.android.datalog.model.DataLogSession.DataType} of this {@link
     * DataLogSessionRecord}
     *
     * @return The data type of this {@link DataLogSessionRecord} represented as an {@link
     * com.elmetor.android.datalog.model.DataLogSession.DataType} object
     */
    public DataLogSession.DataType getDataType() {
        return mDataType;
    }

    /**
     * Gets the data object itself
     *
     * @return The data object contained in this record
     */
    public Object getDataObject() {
        return mDataObject;
    }

    /**
     * Marks this {@link DataLogSessionRecord} with a {@code syn}.
     */
    public void markSyn() {
        mHasSyn = true;
        mIsDirty = true;
    }

    /**
     * Clears a {@code syn} from this {@link DataLogSessionRecord}.
     */
    public void clearSyn() {
        mHasSyn = false;
        mIsDirty = true;
    }

    /**
     * Get's a {@link Boolean} that represents whether or not this record has a syn
     *
     * @return {@code true} if this record has a syn, or {@code false} otherwise
     */
    public boolean hasSyn() {
        return mHasSyn;
    }

    /**
     * Marks this {@link DataLogSessionRecord} with an {@code ack}.
     */
    public void markAck() {
        mHasAck = true;
        mIsDirty = true;
    }

    /**
     * Clears an {@code ack} from this {@link DataLogSessionRecord}.
     */
    public void clearAck() {
        mHasAck = false;
        mIsDirty = true;
    }

    /**
     * Remove this record from the a database store.
     */
    public boolean remove(SQLiteDatabase database) throws IllegalArgumentException {
        if (database == null || !database.isOpen()) {
            throw new IllegalArgumentException("'database' is null or closed!");
        }

        final String whereClause = DataLogSessionRecord.COLUMN_DATA_ID + " = ? ";
        final String[] whereArgs = {String.valueOf(mDataId)};

        // Deletes by data id, and is true only when exactly one row went, so false covers both no
        // matching row and more than one.
        int cnt = database.delete(DataLogSessionRecord.TABLE_NAME, whereClause, whereArgs);
        return cnt == 1;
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
            throw new IllegalArgumentException("'database' is null or closed!");
        }

        final Cursor cursor = getSessionRecordCursor(database);
        // Stays 0 when neither branch runs, so a clean record that is already stored returns
        // false.
        long result = 0;
        try {
            final ContentValues values = getContentValues();

            /* Inserts do not happen that often, insert first time we sync */
            if (cursor != null && cursor.getCount() == 0) {
                // Inserted whenever no row with this data id exists, regardless of the dirty flag.
                result = database.insert(DataLogSessionRecord.TABLE_NAME, null, values);
                DataLogSessionManagerImpl.logDebug(mSessionId, "Inserted Record " + result);
            }
            /* Update if we are dirty */
            else if (mIsDirty) {
                // Cleared before the update runs, the same way as in the session's sync.
                mIsDirty = false;

                final String whereClause = DataLogSessionRecord.COLUMN_DATA_ID + " = ? ";
                final String[] whereArgs = {String.valueOf(mDataId)};

                result = database.update(DataLogSessionRecord.TABLE_NAME, values, whereClause, whereArgs);
                DataLogSessionManagerImpl.logDebug(mSessionId, "Updated " + result + " record(s)");
            }
        } finally {
            /* Clean up DB resources */
            if (cursor != null) {
                cursor.close();
            }
        }

        /* Assume success only if result is greater than 0 */
        return (result > 0);
    }

    /**
     * Gets the {@link DataLogSessionRecord} {@link Cursor}.
     * <p/>
     * <p>Caller must close the {@link Cursor} explicitly!</p>
     *
     * @param database An open {@link SQLiteDatabase}
     *
     * @return A {@link Cursor} object that represents a result set for a {@link DataLogSessionRecord}
     */
    private Cursor getSessionRecordCursor(SQLiteDatabase database) {
        final String whereClause = DataLogSessionRecord.COLUMN_DATA_ID + " = ? ";
        final String[] whereArgs = {String.valueOf(mDataId)};
        final String sortOrder = null;

        return database.query(DataLogSessionRecord.TABLE_NAME, null, whereClause, whereArgs, null, null, sortOrder);
    }

    /**
     * Gets a {@link ContentValues} representation of this object.
     *
     * @return A {@link ContentValues} containing data to write
     */
    @SuppressWarnings("WeakerAccess")
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();

        // Masked to 0..255 to match the session table and the session's queries on session_id.
        values.put(DataLogSessionRecord.COLUMN_SESSION_ID, ((int) mSessionId) & 0xFF);
        values.put(DataLogSessionRecord.COLUMN_DATA_ID, mDataId);
        // Stored as the wire byte so the cursor constructor can map it back with fromByte.
        values.put(DataLogSessionRecord.COLUMN_DATA_TYPE, mDataType.ORDINAL);

        switch(mDataType) {
            case BYTES:
                values.put(DataLogSessionRecord.COLUMN_DATA_OBJECT, (byte[])mDataObject);
                break;
            case UINT:
                values.put(DataLogSessionRecord.COLUMN_DATA_OBJECT,
                        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(((UnsignedInteger)mDataObject).intValue()).array());
                break;
            case INT:
            	values.put(DataLogSessionRecord.COLUMN_DATA_OBJECT,
                        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt((Integer)mDataObject).array());
                break;
            default: break;
        }

        // Both marks are stored as 1 or 0.
        values.put(DataLogSessionRecord.COLUMN_SYN_MARK, mHasSyn);
        values.put(DataLogSessionRecord.COLUMN_ACK_MARK, mHasAck);

        return values;
    }

    /**
     * Gets an intent that represents the {@link DataLogSessionRecord}.
     *
     * @return An {@link Intent} that represents the {@link DataLogSessionRecord} instance.
     */
    public Intent toIntent() {
        final Intent intent = new Intent();

        intent.putExtra(DataLogSessionRecord.COLUMN_SESSION_ID, mSessionId);
        intent.putExtra(DataLogSessionRecord.COLUMN_DATA_ID, mDataId);
        intent.putExtra(DataLogSessionRecord.COLUMN_DATA_TYPE, mDataType.ORDINAL);

        switch(mDataType) {
            case BYTES:
                // NO_WRAP keeps the Base64 text on a single line.
                intent.putExtra(DataLogSessionRecord.COLUMN_DATA_OBJECT,
                        android.util.Base64.encodeToString((byte[])mDataObject, Base64.NO_WRAP));
                break;
            case UINT:
                // Passed as a Serializable extra; INT values go in as a plain int extra.
                intent.putExtra(DataLogSessionRecord.COLUMN_DATA_OBJECT, (UnsignedInteger)mDataObject);
                break;
            case INT:
            	intent.putExtra(DataLogSessionRecord.COLUMN_DATA_OBJECT, (Integer)mDataObject);
            	break;
            default: break;
        }

        intent.putExtra(DataLogSessionRecord.COLUMN_SYN_MARK, mHasSyn);
        intent.putExtra(DataLogSessionRecord.COLUMN_ACK_MARK, mHasAck);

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

        // Syn and ack marks are not part of this text.
        logRecord.append("DataLogSessionRecord = \n");
        logRecord.append("{\n");
        logRecord.append("\t\"").append(COLUMN_SESSION_ID).append("\": \"").append(mSessionId).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_DATA_ID).append("\": \"").append(mDataId).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_DATA_TYPE).append("\": \"").append(mDataType).append("\"\n");
        logRecord.append("\t\"").append(COLUMN_DATA_OBJECT).append("\": \"").append(mDataObject).append("\"\n");
        logRecord.append("}\n\n");

        return logRecord.toString();
    }
}
