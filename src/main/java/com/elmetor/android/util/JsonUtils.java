package com.elmetor.android.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private final static String TAG = "JsonUtils";

    /**
     * One Gson instance is shared by every method here.
     */
    private static Gson msJsonParser = new Gson();

    /**
     * Collect the object from the json map given a property
     * any exception catch would cause a null return.
     * <code>
     * JsonUtils.propertyAsObjectFromJson(json, "theMessage", KeyValueMap.class);
     * </code>
     * @param json
     * @param property
     * @param returnClassType
     * @return an object of type that, or NULL if error
     */
    public static <T> T propertyAsObjectFromJson(String json, String property,Class<T> returnClassType){
        T result = null;

        if(!TextUtils.isEmpty(json)){
            try{
                // Parse json asJsonObject
                JsonParser jsonParser = new JsonParser();
                // Any failure is caught below and yields null, including JSON that is not an
                // object. A missing property gives a null element, which Gson maps to null.
                JsonObject jsonObj = jsonParser.parse(json).getAsJsonObject();
                T theObject = msJsonParser.fromJson(jsonObj.get(property), returnClassType);
                result = theObject;
            }catch(Exception e){
                DebugUtils.elog(TAG, "Exception for json:" + json, e);
            }
        }

        return result;
    }

    public static <T> T objectFromJson(String json, Class<T> returnClassType){
        return safeObjectFromJson(json, returnClassType);
    }

    /**
     * Null or empty input returns null without parsing. Only JsonSyntaxException is caught, so
     * other exceptions from Gson reach the caller.
     */
    private static <T> T safeObjectFromJson(String json, Class<T> returnClassType){
        T result = null;

        if(!TextUtils.isEmpty(json)){

            try{
                result = msJsonParser.fromJson(json, returnClassType);
            }catch(JsonSyntaxException e){
                DebugUtils.elog(TAG, "JsonSyntaxException for json:" + json, e);
            }
        }

        return result;
    }

    /**
     * Returns a json string from any object.
     * @param object
     * @return string in json format
     */
    public static String jsonFromObject(Object object){
        return msJsonParser.toJson(object);
    }

    /**
     * Extract the message id from json, or NULL if id field not there
     * @param jsonObj json object with request parameter
     * @return string of message id, or null if error
     */
    public static String getIDFromMethodJsonArgs(JSONObject jsonObj) {
        // This stays null when "id" is absent. jsonObj itself must not be null.
        String result = null;

        try {
            result = jsonObj.getString("id");
        } catch (JSONException e) {
            // Nothing to do, result remains null
        }

        return result;
    }

}
