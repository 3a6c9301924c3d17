/*
 * Stand-in support: JSON for the stand-in bank servers (stubs/server), handed to org.json (the one the app
 * uses, from android-all). Objects become LinkedHashMap (key order kept), arrays ArrayList. The writer escapes
 * every non-ASCII character as \\uXXXX, so a reply reads the same whatever charset the reading side assumes.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json() {
    }

    /** Parses JSON text into plain maps, lists, strings, numbers and booleans. */
    static Object parse(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(plain(a.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object: " + value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("not a JSON array: " + value);
        }
        return (List<Object>) value;
    }

    /** A member as text: a missing or null member is the default, a number its decimal form. */
    static String string(Map<String, Object> obj, String key, String dflt) {
        Object v = obj.get(key);
        if (v == null) {
            return dflt;
        }
        return v.toString();
    }

    static long number(Map<String, Object> obj, String key, long dflt) {
        Object v = obj.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return Long.parseLong((String) v);
        }
        return dflt;
    }

    static String write(Object value) {
        String text = value instanceof Map ? new JSONObject((Map<?, ?>) value).toString()
                : value instanceof List ? new JSONArray((List<?>) value).toString() : JSONObject.wrap(value).toString();
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.toString();
    }
}
