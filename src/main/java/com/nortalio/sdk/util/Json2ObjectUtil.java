/*
 * Turns JSON text into a flat map of its top-level keys with string values, returning null for
 * null input or for text that does not parse as a JSON object.
 */
package com.nortalio.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Json2ObjectUtil {

    /**
     * The top-level keys of a JSON object, each value as its text; null when the text is not a
     * JSON object.
     */
    public static Map<String, String> parserToMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Nested objects and arrays keep their JSON text, so {"a":{"b":1}} gives a ->
                // {"b":1}.
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
