/*
 * Holds one data-logging session made of a header parsed from incoming bytes, a disk-backed queue
 * of decoded items, and a serialized metadata file describing the session. open parses the header,
 * and the constructor's setup opens the queue file before the metadata is written. After that,
 * addBytes appends decoded items, getItem peeks at the head, and handleAckIntent removes the head
 * once its id is acknowledged. Both files are named from the log tag and timestamp. Transient
 * fields are not serialized, so a session read back from its metadata needs setup() before use.
 */
package com.elmetor.android.datalog;

import android.content.Context;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.collections.PebbleDataObject;
import com.elmetor.android.util.collections.PebbleDataObjectConverter;
import com.google.common.primitives.UnsignedInteger;
import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Random;
import java.util.UUID;

public class DataLogSession implements Serializable {

    /**
     * Appended to getFileName() to name the queue and metadata files, e.g. tag 7 and timestamp
     * 1000 give "7-1000-q" and "7-1000-md".
     */
    public static final String QUEUE_SUFFIX = "-q";
    public static final String METADATA_SUFFIX = "-md";
    /**
     * addBytes refuses new data once the queue file reaches this length; the check runs before a
     * batch is added, so one batch can carry the file past it.
     */
    private static final int MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024; // 50MB
    /**
     * Backoff steps handed out in order by getAndIncrementRetryInterval; once the last entry is
     * reached it repeats.
     */
    private static final int[] BROADCAST_RETRY_INTERVALS_MS = new int[] {
      1000,       // 1 second
      3 * 1000,   // 3 seconds
      5 * 1000,   // 5 seconds
      10 * 1000,  // 10 seconds
      30 * 1000,  // 30 seconds
      60 * 1000,  // 60 seconds
      300 * 1000, // 5 minutes
      900 * 1000, // 15 minutes
      3600 * 1000 // 1 hour
    };

    /**
     * Generated per instance and kept through serialization, so a session restored from its
     * metadata keeps this id; equals does not compare it.
     */
    private final UUID mLogUuid = UUID.randomUUID();
    private final byte mSessionId;

    /**
     * The transient fields are rebuilt by setup(); after deserialization they hold null or zero,
     * mRand included, until setup runs.
     */
    private transient File mPersistentDataFile = null;
    private transient FileObjectQueue<PebbleDataObject> mPersistentDataQueue = null;
    private transient Random mRand = new Random();
    private transient int mCurrentRetryIntervalIdx = 0;

    /**
     * Serialized with the session, so the metadata rewritten by finish records the finished state.
     */
    private boolean mIsFinished = false;

    private final UUID mAppUuid;
    private final UnsignedInteger mTimestamp;
    private final UnsignedInteger mLogTag;
    private final PebbleDataObject.ItemType mItemType;
    private final int mItemSize;

    private DataLogSession(
      byte sessionId, UUID appUuid, UnsignedInteger timestamp, UnsignedInteger spoolTag,
      PebbleDataObject.ItemType itemType, int itemSize) {
        mSessionId = sessionId;
        mAppUuid = appUuid;
        mTimestamp = timestamp;
        mLogTag = spoolTag;
        mItemType = itemType;
        mItemSize = itemSize;

        setup();
    }

    /**
     * Returns the current step and then advances, stopping at the last index: successive calls
     * give 1000, 3000, 5000 and so on, then 3600000 on every later call until resetRetryInterval.
     */
    public int getAndIncrementRetryInterval() {
        int interval = BROADCAST_RETRY_INTERVALS_MS[mCurrentRetryIntervalIdx];

        if (mCurrentRetryIntervalIdx < BROADCAST_RETRY_INTERVALS_MS.length - 1) {
            mCurrentRetryIntervalIdx++;
        }

        return interval;
    }

    public void resetRetryInterval() {
        mCurrentRetryIntervalIdx = 0;
    }

    /**
     * Opens or creates the queue file in the service's files directory and resets the random
     * source and retry index; failure to open ends in AssertionError rather than a checked
     * exception.
     */
    public void setup() {
        mRand = new Random();
        mCurrentRetryIntervalIdx = 0;
        File persistentDataFileDir = PebbleService.getInstance().getFilesDir();
        String fileName = getFileName() + QUEUE_SUFFIX;
        try {
            DataLogSessionManagerImpl.logDebug(
              getSessionId(),
              String.format("Opening FileObjectQueue in file <%s>", fileName));
            mPersistentDataFile = new File(persistentDataFileDir, fileName);
            mPersistentDataQueue =
              new FileObjectQueue<PebbleDataObject>(
                  mPersistentDataFile,
                  new PebbleDataObjectConverter());
        } catch (IOException e) {
            DebugUtils.logException(e);
            throw new AssertionError("Failed to open FOQ");
        }
    }

    /**
     * Two sessions with the same tag and timestamp map to the same files.
     */
    private String getFileName() {
        return mLogTag.toString() + '-' + mTimestamp.toString();
    }

    /**
     * A header with an unknown item type makes fromBuffer return null, which ends in
     * AssertionError here; otherwise the new session's metadata is written at once.
     */
    public static DataLogSession open(byte sessionId, ByteBuffer incomingBytes) {
        DataLogSession session = fromBuffer(sessionId, incomingBytes);
        if (session == null) {
            throw new AssertionError();
        } else {
            session.writeMetadataToDisk();
        }

        return session;
    }

    /**
     * Reads the header in this order: app UUID, 32-bit timestamp, 32-bit log tag, one item-type
     * byte, then a 16-bit item size that is read only when the type byte is recognised.
     */
    private static DataLogSession fromBuffer(byte sessionId, ByteBuffer incomingBytes) {
        DataLogSession session = null;
        UUID uuid = ByteUtils.bytes2uuid(incomingBytes);
        UnsignedInteger timestamp = ByteUtils.getUint32FromBuffer(incomingBytes);
        UnsignedInteger spoolTag = ByteUtils.getUint32FromBuffer(incomingBytes);
        PebbleDataObject.ItemType itemType =
          PebbleDataObject.ItemType.fromByte(incomingBytes.get());

        if (itemType == null) {
            DataLogSessionManagerImpl.logDebug(sessionId, "PP: Invalid data stream item type");
        } else {
            UnsignedInteger size = ByteUtils.getUint16FromBuffer(incomingBytes);
            session =
              new DataLogSession(
                sessionId,
                uuid,
                timestamp,
                spoolTag,
                itemType,
                size.intValue());
        }

        return session;
    }

    /**
     * Compares session id, app UUID, item type, item size, log tag and timestamp; mLogUuid, the
     * finished flag and queued items are ignored.
     */
    public boolean equals(DataLogSession that) {
        boolean equal = true;
       if (this == that) {
            // identity
        } else if (that == null) {
           equal = false;
       } else if (this.mSessionId != that.mSessionId) {
           equal = false;
       } else if (!this.mAppUuid.equals(that.mAppUuid)) {
           equal = false;
       } else if (this.mItemType != that.mItemType) {
           equal = false;
       } else if (this.mItemSize != that.mItemSize) {
           equal = false;
       } else if (!this.mLogTag.equals(that.mLogTag)) {
           equal = false;
       } else if (!this.mTimestamp.equals(that.mTimestamp)) {
           equal = false;
       }
        return equal;
    }

    public byte getSessionId() {
        return mSessionId;
    }

    public UUID getAppUuid() {
        return mAppUuid;
    }

    public UnsignedInteger getTimestamp() {
        return mTimestamp;
    }

    public UnsignedInteger getLogTag() {
        return mLogTag;
    }

    private void deleteMetadataFromDisk() {
        DataLogSessionManagerImpl.logDebug(
          getSessionId(),
          String.format("Deleting metadata file <%s>", (getFileName() + METADATA_SUFFIX)));
        PebbleService.getInstance().deleteFile(getFileName() + METADATA_SUFFIX);
    }

    private void writeMetadataToDisk() {
        String fileName = getFileName() + METADATA_SUFFIX;
        try {
            DataLogSessionManagerImpl.logDebug(
              getSessionId(),
              String.format("Creating metadata file <%s>", (getFileName() + METADATA_SUFFIX)));
            FileOutputStream fos =
              PebbleService.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
        } catch (IOException e) {
            DebugUtils.logException(e);
            throw new AssertionError("Failed to write session");
        }
    }

    /**
     * Deletes the metadata and marks the session finished. If items are still queued, the metadata
     * is rewritten with the finished flag and false is returned, so the caller keeps the session
     * until the queue drains; true means nothing is left.
     */
    public boolean finish() {
        boolean canDelete = true;
        deleteMetadataFromDisk();
        mIsFinished = true;

        if (hasItems()) {
            writeMetadataToDisk();
            canDelete = false;
        }
        return canDelete;
    }

    /**
     * Removes only the metadata file; the queue file stays in place.
     */
    public void delete() {
        deleteMetadataFromDisk();
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    /**
     * False both before setup has opened the queue and when the queue is empty.
     */
    public boolean hasItems() {
        return mPersistentDataQueue != null && mPersistentDataQueue.size() > 0;
    }

    @Override
    public String toString() {
        // The session id is masked with 0xff to print as unsigned, so byte -1 shows as 255.
        return "DataLogSession{" +
          "mSessionId=" + (mSessionId & 0xff) +
          ", mLogTag=" + mLogTag +
          ", mItemType=" + mItemType +
          ", mItemSize=" + mItemSize +
          ", mIsFinished=" + mIsFinished +
          ", mAppUuid=" + mAppUuid +
          ", mTimestamp=" + mTimestamp +
          ", mLogUuid=" + mLogUuid +
          ", num items=" +(mPersistentDataQueue == null? "?" : mPersistentDataQueue.size()) +
          '}';
    }

    public UUID getLogUuid() {
        return mLogUuid;
    }

    /**
     * Returns false without queuing anything when the file is at its size limit or any item fails
     * to decode; an empty buffer returns true with nothing added.
     */
    public boolean addBytes(ByteBuffer buffer) {
        boolean success = false;
        if (mPersistentDataFile.length() >= MAX_FILE_SIZE_BYTES) {
            DebugUtils.elog(
              "PblDataLogging",
              "< " +
                getSessionId() +
                "> Insufficient space remaining in mPersistentDataQueue: size " +
                (mPersistentDataFile.length()) +
                " num items: " + mPersistentDataQueue.size());
        } else {
            // if the parsing fails at any point, we don't want to modify our "real" list
            LinkedList<PebbleDataObject> parsedData = new LinkedList<PebbleDataObject>();

            // Sets little-endian order on the caller's buffer, and the order stays changed after
            // return.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            DataLogSessionManagerImpl.logDebug(
                    getSessionId(),
                    "Adding " + buffer.remaining() + " bytes to session"
            );

            while (buffer.hasRemaining()) {
                PebbleDataObject dataObj;
                try {
                    // Each item gets an id from mRand, which handleAckIntent later matches against
                    // acknowledgements.
                    dataObj =
                            PebbleDataObject.fromBuffer(
                                    Math.abs(mRand.nextInt()),
                                    mItemType,
                                    mItemSize,
                                    buffer);
                } catch (PebbleDataObject.DataException e) {
                    DebugUtils.wlog(
                      "PblDataLogging",
                      "< " + getSessionId() + "> Couldn't decode PebbleDataObject from buffer",
                      e);
                    return success;
                }
                parsedData.add(dataObj);
            }

            // Items are appended only after the whole buffer has decoded, in buffer order.
            for (PebbleDataObject dataObject : parsedData) {
                mPersistentDataQueue.add(dataObject);
            }
            success = true;
        }

        return success;
    }

    /**
     * Only the queue head can be acknowledged: an id that doesn't match it is logged and ignored,
     * so items leave strictly in the order they were added.
     */
    public void handleAckIntent(int dataId) {
        if (!hasItems()) {
            DebugUtils.elog(
              "PblDataLogging",
              "< " + getSessionId() + "> Received ack for session with no data");
        } else {
            PebbleDataObject data = mPersistentDataQueue.peek();
            if (data.id != dataId) {
                DebugUtils.elog(
                  "PblDataLogging",
                  "< " +
                    getSessionId() +
                    "> " +
                    String.format("Received ACK for data ID=<%d> Expected=<%d>",
                                  dataId,
                                  data.id));
            } else {
                DataLogSessionManagerImpl.logDebug(
                        getSessionId(),
                        "Removing transaction: " + dataId
                );
                mPersistentDataQueue.remove();
            }
        }
    }

    /**
     * Returns the head without removing it; it stays until handleAckIntent sees its id. A decoding
     * failure raised as IllegalArgumentException is rethrown as DataException.
     */
    public PebbleDataObject getItem() throws PebbleDataObject.DataException {
        try {
            return mPersistentDataQueue.peek();
        } catch (IllegalArgumentException e) {
            throw new PebbleDataObject
              .DataException("Failed to decode item from PersistentDataQueue");
        }
    }
}
