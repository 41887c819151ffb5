/*
 * Persists one data-logging session: its header metadata goes to a Java-serialized "-md" file and
 * its items to a file-backed queue in a "-q" file, both named from the log tag and timestamp. open
 * parses the header through fromBuffer, which builds the session and calls setup to open the
 * queue. It then writes the metadata unless the session manager claims the session as a watch
 * analytics session. addBytes decodes a whole blob before queueing any item, getItem peeks at the
 * head for sending, and handleAckIntent removes the head only when the ACK id matches. The file,
 * queue, random generator and retry index are transient, so setup must run again after
 * deserialization before the queue is used.
 */
package com.elmetor.android.datalog.legacy;

import android.content.Context;

import com.elmetor.android.PebbleApplication;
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

/**
 * A data logging session contains persistently stored log items, plus metadata about the session.
 */
public class OldDataLogSession implements Serializable {
    /**
     * Checked against the queue file's length before a blob is added (52,428,800 bytes), so the
     * blob that crosses the limit is still accepted and only later ones are refused.
     */
    private static final int MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024;
    public static final String METADATA_SUFFIX = "-md";
    public static final String QUEUE_SUFFIX = "-q";
    /**
     * Delays in milliseconds, from 1 second up to 60 minutes, walked in order by
     * getAndIncrementRetryInterval.
     */
    private static final int[] BROADCAST_RETRY_INTERVALS_MS = { 1000, 3000, 5000, 10000, 30000, 60000, 300000,
            15 * 60000, 60 * 60000 };

    /**
     * Header values set once by fromBuffer; they are what equals compares, and the tag and
     * timestamp also name both files.
     */
    private final byte mSessionId;
    private final UUID mAppUuid;
    private final UnsignedInteger mTimestamp;
    private final UnsignedInteger mLogTag;
    private final PebbleDataObject.ItemType mItemType;
    private final int mItemSize;
    /**
     * Set at construction and serialized with the metadata, so a restored session keeps the same
     * value.
     */
    private final UUID mLogUuid = UUID.randomUUID();

    /**
     * Note that this is marked transient, as it will not persist properly with the session itself.
     */
    private transient File mPersistentDataFile = null;
    /**
     * Stays null until setup opens it; hasItems and toString allow for null, but addBytes and
     * getItem use it directly.
     */
    private transient FileObjectQueue<PebbleDataObject> mPersistentDataQueue = null;
    /**
     * Transient fields come back null or zero after deserialization, so setup assigns this again.
     */
    private transient Random mRand = new Random();
    /**
     * Index into BROADCAST_RETRY_INTERVALS_MS; it is not persisted, so backoff restarts at 1000 ms
     * after setup.
     */
    private transient int mCurrentRetryIntervalIdx = 0;

    /*
     * When the session is serialized to disk, we remember whether it finished,
     * NOT whether it still has data in it.
     */
    private boolean mIsFinished = false;

    /**
     * Returns the current delay and then advances, stopping at the last entry: successive calls
     * give 1000, 3000, 5000 and so on, and from the ninth call on every call returns 3,600,000.
     */
    public int getAndIncrementRetryInterval() {
        int currentInterval = BROADCAST_RETRY_INTERVALS_MS[mCurrentRetryIntervalIdx];
        if (mCurrentRetryIntervalIdx < BROADCAST_RETRY_INTERVALS_MS.length - 1) {
            mCurrentRetryIntervalIdx++;
        }
        return currentInterval;
    }

    /**
     * The next getAndIncrementRetryInterval call returns 1000 again.
     */
    public void resetRetryInterval() {
        mCurrentRetryIntervalIdx = 0;
    }

    /**
     * Called when an OldDataLogSession has just been inflated and needs to be re-initialized.
     * @return TRUE if the setup was successful.
     */
    public boolean setup() {
        boolean success = true;
        mRand = new Random();
        mCurrentRetryIntervalIdx = 0;

        File filesDir;
        try {
            // A missing application context surfaces here as a NullPointerException, and setup
            // returns false without opening the queue.
            filesDir = PebbleApplication.getAppContext().getFilesDir();
        } catch (NullPointerException e) {
            DebugUtils.elog(OldDataLogSession.class.getSimpleName(), String.format(
                    "Failed to open session for file <%s>; failed to determine app directory", getFileName()), e);
            return false;
        }

        // For example, tag 7 and timestamp 1000 give "7-1000-q".
        final String filename = getFileName() + QUEUE_SUFFIX;
        try {
            OldDataLogSessionManager.logDebug(getSessionId(),
                    String.format("Opening FileObjectQueue in file <%s>", filename));
            mPersistentDataFile = new File(filesDir, filename);
            mPersistentDataQueue = new FileObjectQueue<PebbleDataObject>(mPersistentDataFile,
                    new PebbleDataObjectConverter());
        } catch (IOException e) {
            // If an existing queue file cannot be opened, it is deleted and opened once more as an
            // empty queue, which drops the items it held. A missing file, a failed delete or a
            // second failure all make setup return false.
            DebugUtils.logException(e);
            /* TODO: is deleting the file legitimate? */
            if (mPersistentDataFile.exists()) {
                boolean deleted = mPersistentDataFile.delete();
                if (deleted) {
                    try {
                        OldDataLogSessionManager.logDebug(getSessionId(),
                                String.format("Opening FileObjectQueue in file <%s>", filename));
                        mPersistentDataFile = new File(filesDir, filename);
                        mPersistentDataQueue = new FileObjectQueue<PebbleDataObject>(mPersistentDataFile,
                                new PebbleDataObjectConverter());
                    } catch (IOException ee) {
                        DebugUtils.logException(ee);
                        success = false;
                    }

                } else {
                    DebugUtils.elog("PblDataLogging", "Failed to delete the file and fix it...");
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    private String getFileName() {
        // This is the base name shared by the metadata and queue files; UnsignedInteger prints its
        // value in decimal.
        return mLogTag.toString() + "-" + mTimestamp.toString();
    }

    /**
     * Private constructor; instances come only from fromBuffer, which calls setup.
     */
    private OldDataLogSession(byte sessionId, UUID appUuid, UnsignedInteger timestamp, UnsignedInteger logTag,
            PebbleDataObject.ItemType itemType, int itemSize) {
        mSessionId = sessionId;
        mAppUuid = appUuid;
        mTimestamp = timestamp;
        mLogTag = logTag;
        mItemType = itemType;
        mItemSize = itemSize;
    }

    /**
     * Returns null for a watch analytics session. It throws IllegalArgumentException for a null
     * buffer or when fromBuffer fails on a bad item type or a failed setup.
     */
    public static OldDataLogSession open(byte sessionId, ByteBuffer b) throws IllegalArgumentException {
        if (b == null) {
            throw new IllegalArgumentException("'b' cannot be null!");
        }

        OldDataLogSession s = fromBuffer(sessionId, b);
        if (s == null) {
            throw new IllegalArgumentException("Failed to parse session from the provided buffer!");
        }

        /*
         * Watch analytics sessions are taken over by the session manager and are not
         * returned from here.
         */
        boolean isWatchAnalyticsSession = OldDataLogSessionManager.setWatchAnalyticsSession(sessionId, s.getAppUuid());
        if (isWatchAnalyticsSession) {
            s = null;
        } else {

            // Metadata is written only for sessions returned to the caller; a write failure is
            // raised as an AssertionError.
            s.writeMetadataToDisk();
        }
        return s;
    }

    /**
     * Reads the header from b in this order: app UUID, 32-bit timestamp, 32-bit tag, one item-type
     * byte, then a 16-bit item size. Each read moves the buffer's position forward.
     */
    private static OldDataLogSession fromBuffer(final byte sessionId, ByteBuffer b) {
        UUID appUuid = ByteUtils.bytes2uuid(b);
        UnsignedInteger timestamp = ByteUtils.getUint32FromBuffer(b);
        UnsignedInteger spoolTag = ByteUtils.getUint32FromBuffer(b);
        PebbleDataObject.ItemType itemType = PebbleDataObject.ItemType.fromByte(b.get());

        OldDataLogSession session;
        if (itemType == null) {
            OldDataLogSessionManager.logDebug(sessionId, "PP: Invalid data stream item type");
            session = null;
        } else {
            // The size is read only after the item type is valid, so for an invalid type the
            // buffer stops just past the type byte.
            UnsignedInteger size = ByteUtils.getUint16FromBuffer(b);
            session = new OldDataLogSession(sessionId, appUuid, timestamp, spoolTag, itemType, size.intValue());
            if (!session.setup()) {
                session = null;
            }
        }
        return session;
    }

    /**
     * Compares the header fields only; mLogUuid, mIsFinished and the queue contents play no part.
     */
    public boolean equals(OldDataLogSession that) {
        boolean equal = true;

        if (this == that) {
            /* Shortcut */
            equal = true;
        } else if (null == that) {
            equal = false;
        } else if (mSessionId != that.mSessionId) {
            equal = false;
        } else if (!mAppUuid.equals(that.mAppUuid)) {
            equal = false;
        } else if (mItemType != that.mItemType) {
            equal = false;
        } else if (mItemSize != that.mItemSize) {
            equal = false;
        } else if (!mLogTag.equals(that.mLogTag)) {
            equal = false;
        } else if (!mTimestamp.equals(that.mTimestamp)) {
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
        OldDataLogSessionManager.logDebug(getSessionId(),
                String.format("Deleting metadata file <%s>", getFileName() + METADATA_SUFFIX));
        PebbleService.getInstance().deleteFile(getFileName() + METADATA_SUFFIX);
    }

    /**
     * Flush the current metadata for this session to disk in persistent storage.
     */
    private void writeMetadataToDisk() {
        // Java serialization writes only the non-transient fields: the header values, mLogUuid and
        // mIsFinished.
        final String fileName = getFileName() + METADATA_SUFFIX;

        try {
            OldDataLogSessionManager.logDebug(getSessionId(),
                    String.format("Creating metadata file <%s>", getFileName() + METADATA_SUFFIX));
            // Context.MODE_PRIVATE replaces any existing file of the same name, so each call
            // leaves one current copy.
            FileOutputStream fos = PebbleService.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            os.close();
        } catch (IOException e) {
            DebugUtils.logException(e);
            throw new AssertionError("Failed to write session");
        }
    }

    /**
     * Marks the session as finished.
     * @return Boolean indicating whether the session can be evicted immediately. Otherwise, it still has items and
     * its metadata is kept on disk.
     */
    public boolean finish() {
        // The metadata is deleted first and written again only when items remain, so a finished
        // empty session leaves no metadata file. The copy that is written again records
        // mIsFinished as true.
        deleteMetadataFromDisk();

        mIsFinished = true;

        /*
         * If there are items in this session, we will keep it around to be transmitted. Otherwise, we can get rid of it
         * here.
         */
        boolean result = true;
        if (hasItems()) {
            writeMetadataToDisk();
            result = false;
        }

        return result;
    }

    /**
     * Deletes the persisted metadata of this session.
     */
    public void delete() {
        deleteMetadataFromDisk();
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean hasItems() {
        // Returns false when setup never opened the queue.
        return null != mPersistentDataQueue && mPersistentDataQueue.size() > 0;
    }

    @Override
    public String toString() {
        return "OldDataLogSession{" +
                "mSessionId=" + (0xff & mSessionId) +
                ", mLogTag=" + mLogTag +
                ", mItemType=" + mItemType +
                ", mItemSize=" + mItemSize +
                ", mIsFinished=" + mIsFinished +
                ", mAppUuid=" + mAppUuid +
                ", mTimestamp=" + mTimestamp +
                ", mLogUuid=" + mLogUuid +
                ", num items=" + (null == mPersistentDataQueue ? "?" : mPersistentDataQueue.size()) +
                '}';
    }

    public UUID getLogUuid() {
        return mLogUuid;
    }

    /**
     * Add the specified bytes to the session in persistent storage.
     * @param b ByteBuffer to parse.
     */
    public boolean addBytes(ByteBuffer b) {
        boolean added = false;
        // This relies on setup having set mPersistentDataFile; the length checked is that of the
        // "-q" file.
        if (mPersistentDataFile.length() >= MAX_FILE_SIZE_BYTES) {
            DebugUtils.elog("PblDataLogging", "< " + getSessionId() + "> Insufficient space remaining in "
                    + "mPersistentDataQueue: size " + mPersistentDataFile.length() + " "
                    + "num items: " + mPersistentDataQueue.size());

        } else {
            /*
             * Parse the objects before saving them, so we can discard the entire blob if we get
             * something corrupt.
             */
            final LinkedList<PebbleDataObject> parsedObjects = new LinkedList<PebbleDataObject>();

            // Sets the caller's buffer to little-endian for every decode that follows; the change
            // stays on the buffer after this method returns.
            b.order(ByteOrder.LITTLE_ENDIAN);
            OldDataLogSessionManager.logDebug(getSessionId(), "Adding " + b.remaining() + " bytes to session");
            while (b.hasRemaining()) {
                PebbleDataObject o;
                try {
                    // Each decode consumes bytes from b and gets a random id, which
                    // handleAckIntent later matches against the ACK.
                    o = PebbleDataObject.fromBuffer(Math.abs(mRand.nextInt()), mItemType, mItemSize, b);
                } catch (PebbleDataObject.DataException e) {
                    DebugUtils.wlog("PblDataLogging", "< " + getSessionId() + "> Couldn't decode PebbleDataObject from buffer", e);
                    // Returns false before anything has been queued, so a blob is stored either
                    // whole or not at all, but b is left partly consumed.
                    return added;
                }
                parsedObjects.add(o);
            }


            // Each add appends to the queue file, so items persist in the order they were decoded.
            for (PebbleDataObject o : parsedObjects) {
                mPersistentDataQueue.add(o);
            }

            added = true;
        }
        return added;
    }

    /**
     * Process a PDD ACK intent. Only attempt to process the first item, because it needs to succeed.
     * @param dataId ID matching the ACK message.
     */
    public void handleAckIntent(int dataId) {
        if (!hasItems()) {
            DebugUtils.elog("PblDataLogging", "< " + getSessionId() + "> Received ack for session with no data");
        } else {
            // Only the head is checked: an ACK for any other id is logged and ignored, so items
            // are removed strictly in order.
            final PebbleDataObject o = mPersistentDataQueue.peek();
            if (o.id != dataId) {
                DebugUtils.elog("PblDataLogging", "< " + getSessionId() + "> " + String.format(
                        "Received ACK for data ID=<%d> Expected=<%d>", dataId, o.id));
            } else {
                OldDataLogSessionManager.logDebug(getSessionId(), "Removing transaction: " + dataId);
                mPersistentDataQueue.remove();
            }
        }
    }

    public PebbleDataObject getItem() throws PebbleDataObject.DataException {
        try {
            // A decoding failure inside the queue is reported as an IllegalArgumentException and
            // is raised here as a DataException.
            return mPersistentDataQueue.peek();
        } catch (IllegalArgumentException e) {
            throw new PebbleDataObject.DataException("Failed to decode item from PersistentDataQueue");
        }
    }
}
