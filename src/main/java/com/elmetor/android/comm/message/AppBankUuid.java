/*
 * Parses the watch's list of installed app UUIDs: an int count followed by that many 16-byte
 * UUIDs. Each UUID is decoded by ByteUtils.bytes2uuid, in order, and the array is returned as is
 * through getUUIDs.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.ByteUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Represents the list of installed app UUIDs reported by the watch
 *
 */
public class AppBankUuid {

    private final UUID mUUIDs[];

    private AppBankUuid(UUID[] uuids) {
        mUUIDs = uuids;
    }

    public UUID[] getUUIDs() {
        return mUUIDs;
    }

    public static AppBankUuid fromByteBuffer(ByteBuffer buf) {

        // The count is checked before the array is allocated. For example, a count of 3 with 40
        // bytes left fails because 40 / 16 = 2, and so does any negative count.
        final int totalIDs = buf.getInt();

        // Each UUID occupies 16 bytes of the remaining buffer
        if (totalIDs < 0 || totalIDs > buf.remaining() / 16) {
            throw new BufferUnderflowException();
        }

        final UUID[] newUuids = new UUID[totalIDs];

        for (int i = 0; i < totalIDs; i++) {
            UUID id = ByteUtils.bytes2uuid(buf);
            newUuids[i] = id;
        }

        return new AppBankUuid(newUuids);
    }
}
