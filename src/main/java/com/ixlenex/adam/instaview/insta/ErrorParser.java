/*
 * Two separate helpers for the Instagram client. One picks the text to show for a failed Volley
 * request, preferring the server's JSON message. The other opens a profile in the Instagram app,
 * or in the browser when the app is absent. parse never returns null for a non-null error, and a
 * body that is not JSON is only logged.
 */
package com.ixlenex.adam.instaview.insta;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ErrorParser {

    /**
     * The "message" of the error response's JSON body, such as "login_required", else the error's
     * own message.
     */
    public static String parse(VolleyError error) {
        // A timeout or a connection failure has no networkResponse, so it skips straight to the
        // error's own text.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                String message = body.optString("message");
                // optString gives an empty string for a missing key, so a JSON body without a
                // message, or with an empty one, falls through to the error's own text.
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Some Volley errors, such as a TimeoutError built with no arguments, carry no message.
        // toString still gives the class name, so the result is never empty.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    /**
     * Opens the user's profile in the Instagram app, or in the browser where the app is absent.
     */
    public static void openProfile(Context context, String username) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + username));
        // setPackage limits the intent to the Instagram app, so resolveActivity returns null when
        // that app is not installed, and the web URL goes to whatever browser takes it.
        intent.setPackage("com.instagram.android");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + username + "/"));
        }
        context.startActivity(intent);
    }
}
