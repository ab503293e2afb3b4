/*
 * Builds a fresh header map for each request: the fixed user agent and the device's language tag,
 * with the caller's headers over them.
 */
package com.ixlenex.adam.instaview.c;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The headers that every Instagram API call sends.
 */
public class HeaderBuilder {

    /**
     * Never returns null. The given headers, where not null, are added to the common ones.
     */
    public static Map<String, String> build(Map<String, String> extraHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "InstaView/1.0 (Android)");
        headers.put("Accept-Language", Locale.getDefault().toLanguageTag());
        if (extraHeaders != null) {
            // putAll runs last, so an extra header with the same name replaces the common one.
            headers.putAll(extraHeaders);
        }
        return headers;
    }
}
