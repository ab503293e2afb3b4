/*
 * encode writes the cookie's fields into one JSON object, and decode builds a new HttpCookie from
 * it. The two must agree on the key names, so a key renamed in one has to be renamed in the other.
 * Max-age becomes an absolute expiry time on encode and turns back into seconds left on decode, so
 * a stored cookie keeps ageing while it sits in storage.
 */
package com.ixlenex.adam.instaview.cookie;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a string that SharedPreferences keeps, and back, with every field that
 * the cookie store and CookieManager read.
 */
public class SerializableHttpCookie {

    public String encode(HttpCookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("comment", cookie.getComment());
            json.put("commentUrl", cookie.getCommentURL());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("portlist", cookie.getPortlist());
            json.put("discard", cookie.getDiscard());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            // HttpCookie keeps its creation time to itself, so the expiry is stored as a time;
            // -1 stays a session cookie.
            long maxAge = cookie.getMaxAge();
            // For example, max-age 100 encoded at time t ms is stored as t + 100000. Max-age 0
            // stores the current time, so the cookie decodes as already expired.
            json.put("expiry", maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /**
     * Null where the string is no encoded cookie.
     */
    public HttpCookie decode(String encodedCookie) {
        try {
            JSONObject json = new JSONObject(encodedCookie);
            // getString throws when the name is missing, which turns the whole record into null.
            // Every other field is optional.
            HttpCookie cookie = new HttpCookie(json.getString("name"), optText(json, "value"));
            cookie.setComment(optText(json, "comment"));
            cookie.setCommentURL(optText(json, "commentUrl"));
            cookie.setDomain(optText(json, "domain"));
            cookie.setPath(optText(json, "path"));
            cookie.setPortlist(optText(json, "portlist"));
            cookie.setDiscard(json.optBoolean("discard"));
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setHttpOnly(json.optBoolean("httpOnly"));
            cookie.setVersion(json.optInt("version"));
            long expiry = json.optLong("expiry", -1);
            // Reverses encode. With 40999 ms left, integer division gives max-age 40; a past
            // expiry gives 0; a missing or negative expiry gives -1, a session cookie.
            cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            return cookie;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String optText(JSONObject json, String key) {
        // optString turns a JSON null into the text "null". isNull is also true for a missing key,
        // which is how a null field ends up after JSONObject.put on encode, so such fields come
        // back as Java null.
        return json.isNull(key) ? null : json.optString(key);
    }
}
