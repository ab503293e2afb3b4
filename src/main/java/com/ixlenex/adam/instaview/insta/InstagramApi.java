/*
 * Wraps Instagram mobile API calls as static methods. Each one builds a Volley string request with
 * headers from HeaderBuilder, queues it on VolleyWrapper and reports through ApiCallback.
 * fetchLikers and fetchComments store their parsed users on the given MediaItem and report success
 * with null, so callers read the result from the item. fetchFeed and the follower methods build
 * their URLs from Instagram.instance.mUser.id, so they need a logged-in or loaded user. Followers
 * arrive in pages chained by max_id, and fetchFollowers gathers them into one list.
 */
package com.ixlenex.adam.instaview.insta;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlenex.adam.instaview.c.HeaderBuilder;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.model.MediaItem;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.model.UserPage;
import com.ixlenex.adam.instaview.volley.VolleyWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramApi {

    /**
     * Stores the users from the response's users array in item.likers, then reports success with
     * null.
     */
    public static void fetchLikers(final MediaItem item, final ApiCallback callback) {
        String url = "https://i.instagram.com/api/v1/media/" + item.id + "/likers/";
        StringRequest likersReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug(response);
                        // With a null callback the response is not parsed and item.likers stays
                        // unchanged.
                        if (callback != null) {
                            List<User> likers = new ArrayList<User>();
                            // An empty body, a missing users array or malformed JSON leaves an
                            // empty list but still reports success. A JSONException partway
                            // through keeps the users read before it.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject != null) {
                                        JSONArray jsonArray = jsonObject.optJSONArray("users");
                                        if (jsonArray != null) {
                                            int length = jsonArray.length();
                                            for (int i = 0; i < length; i++) {
                                                JSONObject userJsonObject = jsonArray.getJSONObject(i);
                                                if (userJsonObject != null) {
                                                    likers.add(User.fromJson(userJsonObject));
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            item.likers = likers;
                            callback.onSuccess(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = ErrorParser.parse(error);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderBuilder.build(null);
            }
        };
        VolleyWrapper.instance.addToRequestQueue(likersReq);
    }

    public static void fetchFeed(final ApiCallback<List<MediaItem>> callback) {
        // With no saved user, loadUser leaves id at -1, and that value goes into this URL.
        String url = "https://i.instagram.com/api/v1/feed/user/" + Instagram.instance.mUser.id + "/";
        StringRequest feedReq = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug(response);
                        // MediaItem.parseList does the parsing; InstaData treats a null result as
                        // a failure.
                        List<MediaItem> items = MediaItem.parseList(response);
                        if (callback != null) {
                            callback.onSuccess(items);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = ErrorParser.parse(error);
                Logger.error(errorMessage);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderBuilder.build(null);
            }
        };
        VolleyWrapper.instance.addToRequestQueue(feedReq);

    }

    /**
     * Stores one entry per comment in item.viewers, namely that comment's author, so someone who
     * commented twice is listed twice.
     */
    public static void fetchComments(final MediaItem item, final ApiCallback callback) {
        String url = "https://i.instagram.com/api/v1/media/" + item.id + "/comments/";
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug(response);
                        List<User> viewers = new ArrayList<User>();
                        // Malformed JSON is only printed; item.viewers is still replaced, possibly
                        // by an empty list, and success is reported.
                        try {
                            JSONObject commentsObj = new JSONObject(response);
                            JSONArray jsonArray = commentsObj.optJSONArray("comments");

                            if (jsonArray != null) {
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    if (jsonObject != null) {
                                        JSONObject user = jsonObject.optJSONObject("user");
                                        viewers.add(User.fromJson(user));
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Unlike fetchLikers, this update happens even when the callback is null.
                        item.viewers = viewers;
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = ErrorParser.parse(error);
                Logger.error(errorMessage);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderBuilder.build(null);
            }

        };
        VolleyWrapper.instance.addToRequestQueue(req);
    }

    /**
     * Collects every follower page into one list and reports it once, when a page arrives with an
     * empty nextMaxId. Example: pages of 200, 200 and 57 users give one onSuccess with 457 users.
     * An error on any page reports onError, and the users gathered so far are not delivered.
     */
    public static void fetchFollowers(final ApiCallback<List<User>> callback) {
        final List<User> users = new ArrayList<User>();
        fetchAllFollowers("", new ApiCallback<UserPage>() {
            @Override
            public void onSuccess(UserPage userPage) {
                // With a null callback every page is still requested, but nothing is collected or
                // reported.
                if (callback != null) {
                    users.addAll(userPage.users);
                    if (TextUtils.isEmpty(userPage.nextMaxId)) {
                        callback.onSuccess(users);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The first page is requested with an empty max_id. An empty response body is reported as an
     * error instead of being parsed.
     */
    private static void requestFollowersPage(String nextMaxId, final ApiCallback<UserPage> callback) {
        String url = "https://i.instagram.com/api/v1/friendships/" + Instagram.instance.mUser.id + "/followers/?max_id="+nextMaxId;
        StringRequest req = new StringRequest(Request.Method.GET, url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.debug(response);
                        if (callback != null) {
                            if (!TextUtils.isEmpty(response)) {
                                UserPage userPage = UserPage.parse(response);
                                callback.onSuccess(userPage);
                            } else {
                                callback.onError("Unknown Error");
                            }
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
        };
        VolleyWrapper.instance.addToRequestQueue(req);
    }

    // Requests follower pages one after another until no next max_id is returned
    private static void fetchAllFollowers(String nextMaxId, final ApiCallback<UserPage> callback) {
        requestFollowersPage(nextMaxId, new ApiCallback<UserPage>() {
            @Override
            public void onSuccess(UserPage userPage) {
                if (callback != null) {
                    callback.onSuccess(userPage);
                    // The next page is requested only after the current one has been handed to the
                    // callback, so pages arrive in order. Paging stops when nextMaxId is empty.
                    if (!TextUtils.isEmpty(userPage.nextMaxId)) {
                        fetchAllFollowers(userPage.nextMaxId, callback);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A null or empty message from ErrorParser is replaced here, so the caller always
                // receives a non-empty error text.
                if (TextUtils.isEmpty(error)) {
                    error = "Unknown Error";
                }
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The success value type varies: fetchLikers and fetchComments pass null and leave their data
     * on the MediaItem.
     */
    public interface ApiCallback<T> {
        void onSuccess(T t);

        void onError(String error);
    }

}
