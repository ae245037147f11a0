package com.solvador.map.util;

import org.json.JSONObject;

/**
 * Null-safe reads from org.json objects: a null object, a missing key or a JSON null give the
 * default (false, 0 or null) instead of an exception.
 */
public class JsonUtil {

    public static boolean getBooleanValue(String key, JSONObject object) {
        return object != null && object.optBoolean(key, false);
    }

    /**
     * Null when the key is absent or JSON null.
     */
    public static String getStringValue(String key, JSONObject object) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        return object.optString(key, null);
    }

    public static double getDoubleValue(String key, JSONObject object) {
        return object == null ? 0 : object.optDouble(key, 0);
    }

    public static int getIntegerValue(String key, JSONObject object) {
        return object == null ? 0 : object.optInt(key, 0);
    }

    public static long getLongValue(String key, JSONObject object) {
        return object == null ? 0 : object.optLong(key, 0);
    }

    /**
     * Null when the key is absent, JSON null or not an object.
     */
    public static JSONObject getObjectValue(String key, JSONObject object) {
        return object == null ? null : object.optJSONObject(key);
    }
}
