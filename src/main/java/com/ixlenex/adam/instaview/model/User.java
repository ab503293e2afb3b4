/*
 * Holds one account read from JSON, with identity defined by the numeric pk alone so users can be
 * deduplicated and counted in sets and maps.
 */
package com.ixlenex.adam.instaview.model;

import org.json.JSONObject;

public class User {
    public String profilePicUrl;
    public String username;
    public long pk;
    public String fullName;

    public static User fromJson(JSONObject userObject) {
        User user = new User();
        if (userObject != null) {
            user.username = userObject.optString("username");
            user.profilePicUrl = userObject.optString("profile_pic_url");
            user.fullName = userObject.optString("full_name");
            user.pk = userObject.optLong("pk");
        }
        return user;
    }

    @Override
    public boolean equals(Object o) {
        // Any two users with the same pk are equal, including two whose pk was missing and read as
        // 0.
        if (!(o instanceof User)) {
            return false;
        }
        return ((User) o).pk == pk;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + Long.hashCode(pk);
        return result;
    }
}
