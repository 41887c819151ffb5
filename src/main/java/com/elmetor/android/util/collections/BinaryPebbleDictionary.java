package com.elmetor.android.util.collections;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A PebbleDictionary in the watch's binary form, little-endian: a uint8 tuple count, then per
 * tuple a uint32 key, a uint8 type, a uint16 value length and the value. Strings carry a
 * terminating zero byte; integers are 1, 2 or 4 bytes wide.
 */
public class BinaryPebbleDictionary extends PebbleDictionary {

    public BinaryPebbleDictionary() {
    }

    public BinaryPebbleDictionary(PebbleDictionary other) {
        super(other);
    }

    /**
     * Reads a dictionary from the buffer's remaining bytes, leaving the caller's buffer
     * untouched. Returns null when the bytes are not a dictionary (too short, unknown type, or an
     * integer width other than 1, 2 or 4).
     */
    public static BinaryPebbleDictionary fromByteBuffer(ByteBuffer buffer) {
        try {
            ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            BinaryPebbleDictionary d = new BinaryPebbleDictionary();
            int count = b.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                int key = b.getInt();
                PebbleTuple.TupleType type = PebbleTuple.TupleType.fromByte(b.get());
                int width = b.getShort() & 0xFFFF;
                if (type == null) {
                    return null;
                }
                Object value;
                switch (type) {
                    case BYTES: {
                        byte[] bytes = new byte[width];
                        b.get(bytes);
                        value = bytes;
                        break;
                    }
                    case STRING: {
                        byte[] bytes = new byte[width];
                        b.get(bytes);
                        int end = 0;
                        while (end < width && bytes[end] != 0) {
                            end++;
                        }
                        value = new String(bytes, 0, end, UTF8);
                        break;
                    }
                    default: {
                        long v;
                        if (width == 1) {
                            v = b.get();
                        } else if (width == 2) {
                            v = b.getShort();
                        } else if (width == 4) {
                            v = b.getInt();
                        } else {
                            return null;
                        }
                        if (type == PebbleTuple.TupleType.UINT) {
                            v &= (1L << (8 * width)) - 1;
                        }
                        value = v;
                        break;
                    }
                }
                d.addTuple(new PebbleTuple(key, type, width, value));
            }
            return d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The binary form, in a buffer positioned at its start.
     */
    public ByteBuffer toByteBuffer() {
        int size = 1;
        for (PebbleTuple t : mTuples.values()) {
            size += 7 + t.width;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) mTuples.size());
        for (PebbleTuple t : mTuples.values()) {
            b.putInt(t.key);
            b.put(t.type.ord);
            b.putShort((short) t.width);
            switch (t.type) {
                case BYTES:
                    b.put((byte[]) t.value);
                    break;
                case STRING:
                    // Zero-padded to the tuple's width, which holds the terminating zero.
                    b.put(Arrays.copyOf(((String) t.value).getBytes(UTF8), t.width));
                    break;
                default:
                    long v = (Long) t.value;
                    if (t.width == 1) {
                        b.put((byte) v);
                    } else if (t.width == 2) {
                        b.putShort((short) v);
                    } else {
                        b.putInt((int) v);
                    }
                    break;
            }
        }
        b.rewind();
        return b;
    }
}
