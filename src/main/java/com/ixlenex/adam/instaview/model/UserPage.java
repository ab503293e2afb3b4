/*
 * Parses one page of a user listing: the users array becomes User objects, and next_max_id is kept
 * as the cursor for the following page. A null or empty string, malformed JSON or a missing field
 * leaves the defaults, an empty list and an empty cursor.
 */
package com.ixlenex.adam.instaview.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPage {
    public List<User> users = new ArrayList<>();
    /**
     * Stays empty when the response has no next_max_id.
     */
    public String nextMaxId = "";

    public static UserPage parse(String json) {
        UserPage userPage = new UserPage();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                userPage.nextMaxId = jsonObject.optString("next_max_id","");

                JSONArray jsonArray = jsonObject.optJSONArray("users");
                if (jsonArray != null) {
                    final int length = jsonArray.length();
                    for (int i = 0; i<length; i++) {
                        JSONObject userObject = jsonArray.optJSONObject(i);
                        if (userObject != null) {
                            User user = User.fromJson(userObject);
                            userPage.users.add(user);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userPage;
    }
}
