/*
 * Tracks followers between loads to show who has stopped following. The constructor reads the
 * saved follower list and the saved lost-follower list from the database. load fetches the current
 * followers, and updateUsers moves anyone no longer present to the front of the lost list, reports
 * it and saves both lists.
 */
package com.ixlenex.adam.instaview.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.ixlenex.adam.instaview.db.DatabaseCleaner;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.insta.InstagramApi;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.ui.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserListPresenter implements Contract.Presenter {

    private final Contract.Callback<List<User>> callback;
    private WeakReference<Activity> activityRef;

    /**
     * Followers from the previous load or saved run; each fresh fetch is compared against it.
     */
    private List<User> users = new ArrayList<>();
    /**
     * Accumulated lost followers, newest first; this is what the callback receives.
     */
    private List<User> cachedUsers = new ArrayList<>();


    public UserListPresenter(Contract.Callback<List<User>> callback) {
        this.callback = callback;

        // The lists are filled only once these callbacks run; a null result leaves them empty.
        DatabaseCleaner.getFollowers(new DatabaseCleaner.UserListCallback<List<User>>() {
            @Override
            public void onResult(List<User> result) {
                if (result != null) {
                    users.clear();
                    users.addAll(result);
                }
            }
        });

        DatabaseCleaner.getLostFollowers(new DatabaseCleaner.UserListCallback<List<User>>() {
            @Override
            public void onResult(List<User> result) {
                if (result != null) {
                    cachedUsers.clear();
                    cachedUsers.addAll(result);
                }
            }
        });
    }

    private void handleError(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "Unknown Error";
        }
        callback.onError(message);
        if (message.contains("login_required")) {
            Instagram.instance.logout(null);
            Activity activity = activityRef.get();
            if (activity != null) {
                LoginActivity.launch(activity);
                activity.finish();
            }
        }
    }

    private void updateUsers(List<User> newUsers) {
        if (newUsers != null) {
            // users missing from the new list go ahead of the previously cached ones
            List<User> listToSave = new ArrayList<>();
            // Saved followers A, B, C, a fresh list B, C, D and a lost list X give A, X; removeAll
            // matches by pk through User.equals.
            listToSave.addAll(users);
            listToSave.removeAll(newUsers);
            listToSave.addAll(cachedUsers);
            cachedUsers = listToSave;
            callback.onSuccess(cachedUsers);

            // users was already copied into listToSave above, and the fresh list then replaces it
            // as the baseline for the next load.
            users.clear();
            users = newUsers;

            DatabaseCleaner.saveFollowers(users);

            DatabaseCleaner.saveLostFollowers(cachedUsers);
        } else {
            // A null fetch result leaves both lists and the database unchanged and re-sends the
            // current lost list.
            callback.onSuccess(cachedUsers);
        }


    }

    @Override
    public void load() {
        InstagramApi.fetchFollowers(new InstagramApi.ApiCallback<List<User>>() {

            @Override
            public void onError(String message) {
                Logger.errorWithTag("InstaView",message);
                // The cached lost list is shown first, then handleError also delivers onError to
                // the same callback.
                callback.onSuccess(cachedUsers);

                handleError(message);
            }

            @Override
            public void onSuccess(List<User> result) {
                updateUsers(result);
            }
        });
    }

    @Override
    public void attach(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }
}
