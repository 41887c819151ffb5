package com.elmetor.android.util.collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key/value set an app message carries. Each key holds one tuple; adding a key again replaces
 * its value but keeps its place. Tuples iterate in the order their keys were first added.
 */
public abstract class PebbleDictionary implements Iterable<PebbleTuple> {

    static final Charset UTF8 = Charset.forName("UTF-8");

    protected final Map<Integer, PebbleTuple> mTuples = new LinkedHashMap<Integer, PebbleTuple>();

    protected PebbleDictionary() {
    }

    /**
     * Copies the tuples of another dictionary.
     */
    protected PebbleDictionary(PebbleDictionary other) {
        mTuples.putAll(other.mTuples);
    }

    protected void addTuple(PebbleTuple tuple) {
        mTuples.put(tuple.key, tuple);
    }

    /**
     * Stores a copy of bytes, so later changes to the array do not reach the dictionary.
     */
    public void addBytesCopy(int key, byte[] bytes) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.BYTES, bytes.length, Arrays.copyOf(bytes, bytes.length)));
    }

    /**
     * On the wire a string is its UTF-8 bytes and a terminating zero byte.
     */
    public void addString(int key, String value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.STRING, value.getBytes(UTF8).length + 1, value));
    }

    public void addUint8(int key, byte value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.UINT, 1, (long) (value & 0xFF)));
    }

    public void addInt8(int key, byte value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.INT, 1, (long) value));
    }

    public void addUint16(int key, short value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.UINT, 2, (long) (value & 0xFFFF)));
    }

    public void addInt16(int key, short value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.INT, 2, (long) value));
    }

    public void addUint32(int key, int value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.UINT, 4, value & 0xFFFFFFFFL));
    }

    public void addInt32(int key, int value) {
        addTuple(new PebbleTuple(key, PebbleTuple.TupleType.INT, 4, (long) value));
    }

    /**
     * The value of an unsigned integer tuple, or null when the key is absent or holds another
     * type.
     */
    public Long getUnsignedInteger(int key) {
        PebbleTuple t = mTuples.get(key);
        if (t == null || t.type != PebbleTuple.TupleType.UINT) {
            return null;
        }
        return (Long) t.value;
    }

    @Override
    public Iterator<PebbleTuple> iterator() {
        return mTuples.values().iterator();
    }

    /**
     * Each key in decimal maps to its value: numbers, strings, and bytes as an array of 0..255.
     * For example {"1": 5, "2": "hi", "3": [255, 0]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (PebbleTuple t : mTuples.values()) {
            if (t.type == PebbleTuple.TupleType.BYTES) {
                JSONArray array = new JSONArray();
                for (byte b : (byte[]) t.value) {
                    array.put(b & 0xFF);
                }
                json.put(String.valueOf(t.key), array);
            } else {
                json.put(String.valueOf(t.key), t.value);
            }
        }
        return json;
    }
}
