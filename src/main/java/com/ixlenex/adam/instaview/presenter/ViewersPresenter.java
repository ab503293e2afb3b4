/*
 * Builds a list of users who engaged with the account's posts, ordered by post and by position
 * within each post. load fetches posts through InstaData, and rankViewers walks them in the order
 * received, interleaving each post's likers and viewers and adding each user only once. addViewer
 * also skips the logged-in account. Errors go through handleError, which logs out and redirects to
 * login when the message contains login_required.
 */
package com.ixlenex.adam.instaview.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.domain.InstaData;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.insta.InstagramApi;
import com.ixlenex.adam.instaview.model.MediaItem;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.ui.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewersPresenter implements Contract.Presenter {

    private final Contract.Callback<List<User>> callback;
    private WeakReference<Activity> activityRef;


    public ViewersPresenter(Contract.Callback<List<User>> callback) {
        this.callback = callback;
    }

    private void handleError(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "Unknown Error";
        }
        callback.onError(message);
        if (message.contains("login_required")) {
            Instagram.instance.logout(null);
            Activity activity  = activityRef.get();
            if (activity != null) {
                LoginActivity.launch(activity);
                activity.finish();
            }
        }
    }

    private void rankViewers(List<MediaItem> items) {
        if (items != null) {

            ArrayList<User> rankedUsers = new ArrayList<>();
            boolean firstPost = true;
            // Counts down once per post: the second post takes up to 9 users from each list, the
            // third 8, and the loop stops after the tenth post, which takes 1.
            int iterationCount = 10;

            // the first post contributes all its users, each later post one fewer, up to ten posts
            for(MediaItem item:items) {
                int countLikers = 0;
                if (item.likers != null) {
                    countLikers = item.likers.size();
                }

                int countViewers = 0;
                if (item.viewers != null) {
                    countViewers = item.viewers.size();
                }

                if (firstPost) {
                    int count = 0;
                    // Loops to the longer list's length so both lists are read in full,
                    // alternating one liker then one viewer; 3 likers and 5 viewers give L0, V0,
                    // L1, V1, L2, V2, V3, V4 before duplicates are dropped.
                    int maxCount = countLikers >= countViewers ? countLikers : countViewers;
                    while (count < maxCount) {
                        if (count < countLikers) {
                            addViewer(rankedUsers, item.likers.get(count));
                        }
                        if (count < countViewers) {
                            addViewer(rankedUsers, item.viewers.get(count));
                        }
                        count ++;
                    }
                    firstPost = false;
                } else {
                    int count = 0;
                    // The index checks keep reads inside each list when it is shorter than the
                    // cap.
                    while (count < iterationCount) {
                        if (count < countLikers) {
                            addViewer(rankedUsers, item.likers.get(count));
                        }
                        if (count < countViewers) {
                            addViewer(rankedUsers, item.viewers.get(count));
                        }
                        count ++;
                    }

                }
                iterationCount -- ;
                if (iterationCount == 0) {
                    break;
                }
            }

            callback.onSuccess(rankedUsers);

        } else {
            // A null post list is reported as an error; an empty one succeeds with an empty list.
            callback.onError("No body viewed");
        }
    }

    /**
     * Keeps the first position a user reached, because list.contains compares by pk and later
     * appearances are ignored. The linear contains makes each add cost the length of the list.
     */
    private void addViewer(List<User> list, User viewer) {
        if (list != null && viewer != null && !list.contains(viewer)) {
            if (viewer.pk != Instagram.instance.mUser.id) {
                list.add(viewer);
            }
        }
    }

    @Override
    public void load() {
        InstaData.instance.fetchPosts(new InstagramApi.ApiCallback<List<MediaItem>>() {
            @Override
            public void onError(String message) {
                Logger.error(message);
                handleError(message);
            }

            @Override
            public void onSuccess(List<MediaItem> result) {
                rankViewers(result);
            }
        });
    }

    @Override
    public void attach(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }
}
