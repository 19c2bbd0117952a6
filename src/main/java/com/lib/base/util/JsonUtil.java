/*
 * Wraps Gson's JsonParser so that every failure becomes a value. Null or malformed text parses to
 * null, the typed parse methods return null when the root is of the wrong kind, and each getter
 * returns a default for a member that is missing, JSON null or not convertible.
 */
package com.lib.base.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Lenient JSON reading: bad input gives null, missing or mistyped values give defaults.
 */
public class JsonUtil {

    public static JsonObject parseJsonObject(String json) {
        JsonElement element = parse(json);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray parseJsonArray(String json) {
        JsonElement element = parse(json);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static String getString(JsonObject object, String key) {
        return getString(object, key, "");
    }

    public static String getString(JsonObject object, String key, String defValue) {
        JsonElement element = get(object, key);
        if (element == null) {
            return defValue;
        }
        // Objects and arrays come back as their JSON text; for example, {"a":[1]} gives "[1]" for
        // key a.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public static int getInt(JsonObject object, String key) {
        try {
            JsonElement element = get(object, key);
            // getAsInt also parses numeric strings, so "12" gives 12, while "abc" or an object
            // throws and yields 0.
            return element != null ? element.getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static long getLong(JsonObject object, String key) {
        try {
            JsonElement element = get(object, key);
            return element != null ? element.getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JsonElement get(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        // Treating JSON null as missing makes getString return the default rather than the text
        // "null".
        return element == null || element.isJsonNull() ? null : element;
    }

    private static JsonElement parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
