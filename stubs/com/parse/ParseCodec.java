// Part of the Parse Android SDK stand-in: converts values to and from Parse's REST JSON form
// (pointers, dates, relations, nested objects).
package com.parse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ParseCodec {
    private ParseCodec() {
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static JSONObject pointer(String className, String objectId) {
        try {
            return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nested objects become pointers, or with full set (for parcels) whole objects when their
     * data is known.
     */
    static Object encode(Object value, boolean full) {
        try {
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof ParseObject) {
                ParseObject object = (ParseObject) value;
                if (full && object.isComplete()) {
                    JSONObject json = object.toJson(true);
                    json.put("__type", "Object");
                    return json;
                }
                if (object.getObjectId() == null) {
                    throw new IllegalStateException("Unable to encode an unsaved " + object.getClassName());
                }
                return pointer(object.getClassName(), object.getObjectId());
            }
            if (value instanceof ParseRelation) {
                return new JSONObject().put("__type", "Relation")
                        .put("className", ((ParseRelation<?>) value).getTargetClass());
            }
            if (value instanceof Date) {
                return new JSONObject().put("__type", "Date").put("iso", isoFormat().format((Date) value));
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(encode(item, full));
                }
                return array;
            }
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    json.put(String.valueOf(e.getKey()), encode(e.getValue(), full));
                }
                return json;
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A relation is bound to its owner and key, hence both are given.
     */
    static Object decode(Object json, ParseObject owner, String key) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.opt(i), null, null));
            }
            return list;
        }
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        String type = object.optString("__type", "");
        switch (type) {
            case "Pointer":
                return ParseObject.createWithoutData(object.optString("className"), object.optString("objectId"));
            case "Object":
                return ParseObject.fromJson(object.optString("className"), object, true);
            case "Date":
                try {
                    return isoFormat().parse(object.optString("iso"));
                } catch (ParseException e) {
                    return null;
                }
            case "Relation":
                return new ParseRelation<>(owner, key, object.optString("className"));
            default:
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                    String k = it.next();
                    map.put(k, decode(object.opt(k), null, null));
                }
                return map;
        }
    }

    static String now() {
        return isoFormat().format(new Date());
    }
}
