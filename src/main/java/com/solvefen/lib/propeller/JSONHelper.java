/*
 * Converts JSON into the Map, List and Bundle forms the SDK uses, and back. The inbound path goes
 * through fromJSON, which turns JSON objects into Maps, or into Bundles inside lists when asked,
 * arrays into Lists and JSON nulls into null; the outbound path goes through toJSON, which does
 * the reverse. Bundles go both ways through Maps by way of PropellerSDKUtil.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and the Map, List and Bundle forms the SDK works with.
 */
final class JSONHelper {

    private JSONHelper() {
    }

    /**
     * Returns the JSON object the text holds, or null when it holds none.
     */
    static JSONObject parseJSONObject(String text) {
        // Null text and text that is not one JSON object, such as an array or bad syntax, both
        // give null.
        if (text == null) {
            return null;
        }

        try {
            return new JSONObject(text);
        } catch (JSONException jsonException) {
            return null;
        }
    }

    /**
     * Objects become Maps, arrays Lists and JSON nulls null.
     */
    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // asBundles is false here, so objects nested inside a map are always Maps.
            map.put(key, fromJSON(json.get(key), false));
        }

        return map;
    }

    /**
     * Objects in the array become Bundles when asBundles is set, else Maps.
     */
    static List<Object> toList(JSONArray json, boolean asBundles) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int index = 0; index < json.length(); index++) {
            // asBundles passes down to nested arrays; the objects they hold become Bundles as
            // well.
            list.add(fromJSON(json.get(index), asBundles));
        }

        return list;
    }

    static Bundle toBundle(JSONObject json) throws JSONException {
        return PropellerSDKUtil.toBundle(toMap(json));
    }

    private static Object fromJSON(Object value, boolean asBundles) throws JSONException {
        // JSONObject.NULL is compared by identity, as org.json uses a single shared instance.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return asBundles ? toBundle((JSONObject) value) : toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value, asBundles);
        }

        // Strings, numbers and booleans are returned unchanged.
        return value;
    }

    static JSONObject toJSONObject(Bundle bundle) throws JSONException {
        return toJSONObject(PropellerSDKUtil.toMap(bundle));
    }

    static JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Map {"a":null,"b":[1,{"c":2}]} becomes {"a":null,"b":[1,{"c":2}]}: the list turns
            // into an array and the inner map into an object.
            json.put(entry.getKey(), toJSON(entry.getValue()));
        }

        return json;
    }

    static JSONArray toJSONArray(List<?> list) throws JSONException {
        JSONArray json = new JSONArray();

        for (Object item : list) {
            json.put(toJSON(item));
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object toJSON(Object value) throws JSONException {
        if (value == null) {
            // A null becomes JSONObject.NULL so the key stays; putting a plain null into a
            // JSONObject removes the key.
            return JSONObject.NULL;
        } else if (value instanceof Bundle) {
            return toJSONObject((Bundle) value);
        } else if (value instanceof Map) {
            return toJSONObject((Map<String, Object>) value);
        } else if (value instanceof List) {
            return toJSONArray((List<?>) value);
        }

        return value;
    }
}
