/*
 * Turns a JSON response holding an "items" array into media items, each with its id, counts and
 * the users who liked it. parseList walks the array and hands each object to parseItem, which
 * turns each liker entry into a User through User.fromJson; viewers stays null after parsing.
 */
package com.ixlenex.adam.instaview.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {
    public String id;
    public int likeCount;
    public int commentCount;

    /**
     * Null when like_count is zero or missing, since likers are read only for a positive count;
     * otherwise a list, which is empty if the "likers" array is absent.
     */
    public List<User> likers;
    public List<User> viewers;

    private static MediaItem parseItem(JSONObject object) {
        MediaItem mediaItem = new MediaItem();
        if (object != null) {
            mediaItem.id = object.optString("id");
            mediaItem.commentCount = object.optInt("comment_count");
            mediaItem.likeCount = object.optInt("like_count");
            if (mediaItem.likeCount > 0) {
                List<User> likers = new ArrayList<>();
                JSONArray array = object.optJSONArray("likers");
                if (array != null) {
                    final int length = array.length();
                    for (int i = 0; i<length; i++) {
                        JSONObject likerObject = array.optJSONObject(i);
                        if (likerObject != null) {
                            likers.add(User.fromJson(likerObject));
                        }
                    }
                }
                mediaItem.likers = likers;
           }
        }
        return mediaItem;
    }

    public static List<MediaItem> parseList(String json) {
        List<MediaItem> items = new ArrayList<>();
        try {
            JSONObject  jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.optJSONArray("items");
            // A missing "items" array gives length 0, so the result is an empty list.
            final int length = array == null ? 0 : array.length();
            for (int i = 0; i<length; i++) {
                JSONObject itemObject = array.optJSONObject(i);
                if (itemObject != null) {
                    items.add(parseItem(itemObject));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
