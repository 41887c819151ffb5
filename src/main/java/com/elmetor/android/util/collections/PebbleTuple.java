package com.elmetor.android.util.collections;

/**
 * One entry of a PebbleDictionary: an integer key, a type, the value's length in bytes on the
 * wire, and the value. Values are byte[] for BYTES, String for STRING, and Long for UINT (the
 * unsigned value) and INT (the signed value).
 */
public class PebbleTuple {

    /**
     * The type byte the watch uses for each kind of value.
     */
    public enum TupleType {
        BYTES((byte) 0),
        STRING((byte) 1),
        UINT((byte) 2),
        INT((byte) 3);

        public final byte ord;

        TupleType(byte ord) {
            this.ord = ord;
        }

        /**
         * Returns null for a byte with no type.
         */
        public static TupleType fromByte(byte b) {
            for (TupleType t : values()) {
                if (t.ord == b) {
                    return t;
                }
            }
            return null;
        }
    }

    public final int key;
    public final TupleType type;
    public final int width;
    public final Object value;

    PebbleTuple(int key, TupleType type, int width, Object value) {
        this.key = key;
        this.type = type;
        this.width = width;
        this.value = value;
    }
}
