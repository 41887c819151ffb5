package com.elmetor.android.util.collections;

import com.elmetor.android.util.ByteUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One data-logging item: the id a later ACK must match, its type, and its value (byte[] for
 * BYTES, UnsignedInteger for UINT, Integer for INT).
 */
public class PebbleDataObject {

    /**
     * The item type byte the watch sends when it opens a session.
     */
    public enum ItemType {
        BYTES((byte) 0x00),
        UINT((byte) 0x02),
        INT((byte) 0x03);

        public final byte ord;

        ItemType(byte ord) {
            this.ord = ord;
        }

        /**
         * Returns null for a byte with no type.
         */
        public static ItemType fromByte(byte b) {
            for (ItemType t : values()) {
                if (t.ord == b) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * An item that cannot be decoded.
     */
    public static class DataException extends Exception {
        public DataException(String message) {
            super(message);
        }
    }

    /**
     * An item whose type cannot be handled where it is used.
     */
    public static class DataTypeException extends RuntimeException {
        public DataTypeException() {
            super("Unsupported data type");
        }
    }

    public final int id;
    public final ItemType type;
    public final Object value;

    public PebbleDataObject(int id, ItemType type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    /**
     * Reads one item of itemSize bytes in the buffer's byte order. Integers must be 1, 2 or 4
     * bytes; INT values are sign-extended.
     */
    public static PebbleDataObject fromBuffer(int id, ItemType type, int itemSize, ByteBuffer buf) throws DataException {
        try {
            Object value;
            if (type == ItemType.BYTES) {
                value = ByteUtils.getBytesFromBuffer(buf, itemSize);
            } else if (type == ItemType.UINT) {
                switch (itemSize) {
                    case 1:
                        value = ByteUtils.getUint8FromBuffer(buf);
                        break;
                    case 2:
                        value = ByteUtils.getUint16FromBuffer(buf);
                        break;
                    case 4:
                        value = ByteUtils.getUint32FromBuffer(buf);
                        break;
                    default:
                        throw new DataException("Invalid uint size " + itemSize);
                }
            } else {
                switch (itemSize) {
                    case 1:
                        value = (int) buf.get();
                        break;
                    case 2:
                        value = (int) buf.getShort();
                        break;
                    case 4:
                        value = buf.getInt();
                        break;
                    default:
                        throw new DataException("Invalid int size " + itemSize);
                }
            }
            return new PebbleDataObject(id, type, value);
        } catch (BufferUnderflowException e) {
            throw new DataException("Buffer holds less than one item of " + itemSize + " bytes");
        }
    }
}
