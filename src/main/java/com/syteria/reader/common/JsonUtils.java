/*
 * Reads string fields from a JSONObject. The supplied default (an empty string for getString) is
 * returned when the key is missing, holds JSON null, or is not a String, since any exception from
 * get or the cast is caught.
 */
package com.syteria.reader.common;

import org.json.JSONObject;

public class JsonUtils {
    public static String getString(JSONObject json, String name) {
        return getStringOrDefault(json, name, "");
    }

    public static String getStringOrDefault(JSONObject json, String name, String value) {
        try {
            Object object = json.get(name);
            if (object != JSONObject.NULL) {
                return (String) object;
            } else {
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }
}
