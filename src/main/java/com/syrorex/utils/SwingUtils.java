package com.syrorex.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwingUtils {

    /**
     * A push's data as a flat map of strings; keys whose value is null are left out.
     */
    public static HashMap<String, String> convertOnsToModel(JSONObject data) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is also true for JSONObject.NULL, so a JSON null never turns into the string
            // "null".
            if (!data.isNull(key)) {
                // getString turns numbers and booleans into text; for example, 5 becomes "5".
                map.put(key, data.getString(key));
            }
        }
        return map;
    }

    /**
     * The colour string when Color.parseColor can read it, else the fallback, so that a bad colour in
     * a page's options shows the default.
     */
    public static String colorOrDefault(String color, String fallback) {
        // color must not be null, because only IllegalArgumentException is caught here.
        try {
            Color.parseColor(color);
            return color;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * The object's values as they are (a nested JSONObject stays one); JSON null becomes null.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSONObject.NULL becomes Java null, so callers test for null rather than
            // JSONObject.NULL.
            map.put(key, object.isNull(key) ? null : object.get(key));
        }
        return map;
    }
}
