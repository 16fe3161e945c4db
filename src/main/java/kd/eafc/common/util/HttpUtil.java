/*
 * Parses the query part of a URL into an ordered, decoded map of parameter names to values.
 */
package kd.eafc.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters of URLs.
 */
public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * The query parameters of a URL or path, decoded ("a.do?path=%2Fx&tenantId=t" gives
     * path=/x, tenantId=t). A parameter given twice keeps its first value; one without "=" maps to
     * "". A text without "?" has none.
     */
    public static Map<String, String> extractParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null) {
            return params;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        // Everything after the first '?' is the query, and a '#' fragment is cut off.
        // "a.do?path=%2Fx&&k#top" gives path=/x and k="", and the empty pair between the two '&'
        // is skipped.
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // putIfAbsent keeps the first occurrence, and the LinkedHashMap keeps parameters in
            // the order they appear.
            params.putIfAbsent(key, value);
        }
        return params;
    }

    /** Same as {@link #extractParams(String)}. */
    public static Map<String, String> getParams(String url) {
        return extractParams(url);
    }

    /**
     * Decodes percent escapes as UTF-8 and '+' as a space; a malformed escape such as "%zz" leaves
     * the text as it was instead of failing.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
