/*
 * Turns request params into a body of two form fields. The JSON text is made once, signed, and
 * sent after the signature, so the server checks the very bytes that were signed.
 */
package com.ixlenex.adam.instaview.c;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the signed form that the Instagram API takes: the params as JSON, behind the hex
 * HMAC-SHA256 of that JSON under the app's signing key.
 */
public class RequestSigner {
    /**
     * A placeholder, as the Flurry key is: the app's own signing key goes here.
     */
    private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
    private static final String KEY_VERSION = "4";

    /**
     * Gives "signed_body" as "signature.json" and "ig_sig_key_version".
     */
    public static Map<String, String> buildSignedBody(Map<String, String> params) {
        // The signature covers this exact string, so this string, not a new encoding of the map,
        // must go after the dot.
        String json = new JSONObject(params).toString();
        Map<String, String> body = new HashMap<String, String>();
        body.put("signed_body", sign(json) + "." + json);
        body.put("ig_sig_key_version", KEY_VERSION);
        return body;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A new Mac is created and keyed on every call, so concurrent callers share no Mac
            // state.
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, so a SHA-256 result gives 64
                // characters; %02x prints a negative byte as its low eight bits, for example -1 as
                // ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is an algorithm every Java platform must provide. The checked exception
            // is rethrown unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
