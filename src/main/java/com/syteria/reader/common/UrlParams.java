/*
 * Parses a URL's query string into a map. The URL is trimmed and lower-cased, the part after '?'
 * is split on '&', and each piece is split on '='.
 */
package com.syteria.reader.common;

import java.util.HashMap;
import java.util.Map;

public class UrlParams {
    private static String extractQuery(String url) {
        url = url.trim().toLowerCase();
        // Only the text between the first and second '?' is used, so for "a?x=1?y=2" the query is
        // "x=1".
        String splits[] = url.split("[?]");
        if (url.length() > 1 && splits.length > 1 && splits[1] != null)
            return splits[1];
        else
            return null;
    }

    public static Map<String, String> parseParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        String query = extractQuery(url);
        if (query == null) {
            return params;
        }

        // get params
        String[] paramStrs = query.split("[&]");
        for (String paramStr : paramStrs) {
            // "x=" and "flag" map to an empty value, "a=b=c" keeps only "b", and the empty piece
            // from "&&" is skipped.
            String[] keyValue = paramStr.split("[=]");
            if (keyValue.length > 1) {
                params.put(keyValue[0], keyValue[1]);
            } else if (!keyValue[0].isEmpty()) {
                params.put(keyValue[0], "");
            }

        }

        return params;
    }

    /**
     * Returns null when the key is absent; because parsing lower-cases everything, the key must be
     * lower case to match.
     */
    public static String getParam(String url, String key) {
        Map<String, String> map = parseParams(url);
        return (String) map.get(key);
    }
}
