package com.elmetor.android.util.collections;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A PebbleDictionary in the JSON form third-party apps exchange with the app ("msg_data"): an
 * array with one object per tuple,
 * [{"key": 1, "type": "uint", "length": 1, "value": 5}, {"key": 2, "type": "string", ...}].
 * type is "bytes", "string", "uint" or "int"; length is the value's width in bytes (1, 2 or 4 for
 * integers); a bytes value is Base64 text, a string value is the text, an integer is a number.
 */
public class JsonPebbleDictionary extends PebbleDictionary {

    private JsonPebbleDictionary() {
    }

    public JsonPebbleDictionary(PebbleDictionary other) {
        super(other);
    }

    /**
     * Parses the tuple array. Throws JSONException for text that is not such an array, an
     * unknown type, or an integer length other than 1, 2 or 4.
     */
    public static JsonPebbleDictionary fromJson(String json) throws JSONException {
        JsonPebbleDictionary d = new JsonPebbleDictionary();
        JSONArray tuples = new JSONArray(json);
        for (int i = 0; i < tuples.length(); i++) {
            JSONObject t = tuples.getJSONObject(i);
            int key = t.getInt("key");
            String type = t.getString("type");
            if ("bytes".equals(type)) {
                d.addBytesCopy(key, Base64.decode(t.getString("value"), Base64.NO_WRAP));
            } else if ("string".equals(type)) {
                d.addString(key, t.getString("value"));
            } else if ("uint".equals(type) || "int".equals(type)) {
                boolean signed = "int".equals(type);
                long value = t.getLong("value");
                switch (t.getInt("length")) {
                    case 1:
                        if (signed) d.addInt8(key, (byte) value); else d.addUint8(key, (byte) value);
                        break;
                    case 2:
                        if (signed) d.addInt16(key, (short) value); else d.addUint16(key, (short) value);
                        break;
                    case 4:
                        if (signed) d.addInt32(key, (int) value); else d.addUint32(key, (int) value);
                        break;
                    default:
                        throw new JSONException("Invalid integer length for key " + key);
                }
            } else {
                throw new JSONException("Unknown tuple type '" + type + "' for key " + key);
            }
        }
        return d;
    }

    /**
     * The tuple array as text, in the form fromJson reads.
     */
    public String toJsonLegacyStyle() throws JSONException {
        JSONArray tuples = new JSONArray();
        for (PebbleTuple t : mTuples.values()) {
            JSONObject json = new JSONObject();
            json.put("key", t.key);
            json.put("type", t.type.name().toLowerCase(Locale.US));
            json.put("length", t.width);
            if (t.type == PebbleTuple.TupleType.BYTES) {
                json.put("value", Base64.encodeToString((byte[]) t.value, Base64.NO_WRAP));
            } else {
                json.put("value", t.value);
            }
            tuples.put(json);
        }
        return tuples.toString();
    }
}
