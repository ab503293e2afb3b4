/*
 * Holds the signed-in Instagram account for the app. login posts the credentials, parses the
 * returned user and saves its fields in the default shared preferences, and loadUser reads them
 * back. logout clears the stored user and the database before telling the server. isLoggedIn
 * depends on a non-empty username, so loadUser must run before isLoggedIn reflects a saved
 * session. InstagramApi reads the public mUser id to build its feed and follower URLs.
 */
package com.ixlenex.adam.instaview.insta;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.SharedPreferencesCompat;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlenex.adam.instaview.InstaApplication;
import com.ixlenex.adam.instaview.c.HeaderBuilder;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.c.RequestSigner;
import com.ixlenex.adam.instaview.db.DatabaseCleaner;
import com.ixlenex.adam.instaview.volley.VolleyWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public enum Instagram {

    instance;

    public User mUser = new User();

    /**
     * Writes the four user fields under the keys that loadUser reads. apply saves them in the
     * background instead of blocking.
     */
    private void saveUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InstaApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("sp_key_name", mUser.username);
        editor.putString("sp_key_fullname", mUser.fullName);
        editor.putLong("sp_key_id", mUser.id);
        editor.putString("sp_key_url", mUser.profilePicUrl);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    /**
     * editor.clear wipes every entry in the default preferences, not only the user keys.
     */
    private void clearUser() {
        mUser = new User();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InstaApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    private void clearDatabase() {
        DatabaseCleaner.clearAll();
    }

    /**
     * Local data is cleared before the server call, so the user is signed out locally even if the
     * request fails and onError is reported.
     */
    public void logout(final Callback callback) {
        if (isLoggedIn()) {
            clearUser();
            clearDatabase();
            StringRequest postRequest = new StringRequest(Request.Method.POST,
                    "https://i.instagram.com/api/v1/accounts/logout/",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Logger.debug(response);

                            // Cookies are cleared only after the server confirms the logout.
                            VolleyWrapper.instance.clearCookies();
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            mUser = new User();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String errorMessage = ErrorParser.parse(error);
                            Logger.error(errorMessage);
                            if (callback != null) {
                                callback.onError(errorMessage);
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    return HeaderBuilder.build(null);
                }
            };
            VolleyWrapper.instance.addToRequestQueue(postRequest);
        } else {
            // When not logged in, success is reported without sending any request.
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * No local state changes until the server answers. On success, the parsed user replaces mUser
     * and is saved.
     */
    public void login(final String username, final String password, final Callback callback) {
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://i.instagram.com/api/v1/accounts/login/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug(response);
                        // If the reply lacks logged_in_user, fromJson returns a User with null
                        // fields. onSuccess still fires, and isLoggedIn then returns false.
                        mUser = User.fromJson(response);
                        saveUser();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = ErrorParser.parse(error);
                        Logger.error(errorMessage);
                        if (callback != null) {
                            callback.onError(errorMessage);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderBuilder.build(null);
            }

            // Makes a fresh random GUID each time Volley asks for the body. It is used as guid
            // and, with an android- prefix, as device_id. The map returned by
            // RequestSigner.buildSignedBody is what gets sent as the form body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String guid = UUID.randomUUID().toString();
                params.put("username", username);
                params.put("password", password);
                params.put("guid", guid);
                params.put("device_id", "android-" + guid);

                return RequestSigner.buildSignedBody(params);
            }
        };

        VolleyWrapper.instance.addToRequestQueue(postRequest);
    }

    /**
     * Only a non-empty username counts; id and the other fields are not checked.
     */
    public boolean isLoggedIn() {
        return mUser != null && !TextUtils.isEmpty(mUser.username);
    }

    /**
     * Fills the existing mUser from preferences. Missing keys give id -1 and empty strings, so
     * isLoggedIn stays false when nothing was saved.
     */
    public void loadUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InstaApplication.getAppContext());

        mUser.id = sharedPreferences.getLong("sp_key_id", -1);
        mUser.username = sharedPreferences.getString("sp_key_name", "");
        mUser.fullName = sharedPreferences.getString("sp_key_fullname", "");
        mUser.profilePicUrl = sharedPreferences.getString("sp_key_url", "");
    }

    public static class User {
        public String username;
        public String fullName;
        public String profilePicUrl;
        public long id;

        /**
         * Reads only the logged_in_user object. The opt getters give empty strings and 0 for
         * absent fields. Malformed JSON is printed and yields a User whose fields are null.
         */
        public static User fromJson(String response) {
            User user = new User();
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = jsonObject.optJSONObject("logged_in_user");
                if (jsonObject != null) {
                    user.username = jsonObject.optString("username");
                    user.profilePicUrl = jsonObject.optString("profile_pic_url");
                    user.fullName = jsonObject.optString("full_name");
                    user.id = jsonObject.optLong("pk");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return user;
        }
    }

    public interface Callback {
        void onSuccess();

        void onError(String error);
    }
}
