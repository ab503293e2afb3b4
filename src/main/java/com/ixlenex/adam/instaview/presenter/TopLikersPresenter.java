/*
 * Ranks the users who engaged with the account's posts by how many posts they appear on. load asks
 * InstaData for the posts, then rankLikers tallies each user across likers and viewers, sorts by
 * count, drops the logged-in user and hands the list to the callback. Errors go through
 * handleError, which on a login_required message logs out and sends the attached activity to the
 * login screen, so attach must be called before load can fail.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopLikersPresenter implements Contract.Presenter {

    private final Contract.Callback<List<User>> callback;
    /**
     * Weak so the presenter does not keep a finished activity alive; the activity may already be
     * gone when an error arrives.
     */
    private WeakReference<Activity> activityRef;


    public TopLikersPresenter(Contract.Callback<List<User>> callback) {
        this.callback = callback;
    }

    /**
     * The callback always hears the error first; logout and redirect follow only when the text
     * contains login_required, and a null or empty message is reported as Unknown Error.
     */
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

    private void rankLikers(List<MediaItem> items) {
        if (items != null) {
            // Keyed by User, whose equality is by pk, so the same account on several posts shares
            // one counter; a user among the likers of two posts and the viewers of a third ends at
            // 3.
            Map<User,Integer> likes = new HashMap<User,Integer>();
            for(MediaItem item:items) {
                if (item != null) {
                    if (item.likers != null) {
                        for(User u:item.likers) {
                            Integer likeCount = likes.get(u);
                            if (likeCount == null) {
                                likeCount = 1;
                            } else {
                                likeCount += 1;
                            }
                            likes.put(u, likeCount);
                        }
                    }

                    if (item.viewers != null) {
                        for(User u:item.viewers) {
                            Integer likeCount = likes.get(u);
                            if (likeCount == null) {
                                likeCount = 1;
                            } else {
                                likeCount += 1;
                            }
                            likes.put(u, likeCount);
                        }
                    }
                }
            }

            //sort likes
            List<Map.Entry<User,Integer>> sortedList = new ArrayList<>(likes.entrySet());
            Collections.sort(sortedList,new Comparator<Map.Entry<User,Integer>>() {

                @Override
                public int compare(Map.Entry<User,Integer> o1, Map.Entry<User,Integer> o2) {
                    // Descending by count. Ties keep the HashMap's iteration order, which is
                    // unspecified.
                    return o2.getValue() - o1.getValue();
                }
            });
            // Guarded so the loop is skipped entirely when logging is off.
            if (Logger.isEnabled()) {
                for(Map.Entry<User,Integer> entry:sortedList) {
                    Logger.error(entry.getKey().username + ", "+entry.getValue());
                }
            }


            List<User> rankedUsers = new ArrayList<>();
            for(Map.Entry<User,Integer> entry:sortedList) {
                User user = entry.getKey();
                // The account owner is removed after ranking, so they never appear in the result.
                if (user.pk != Instagram.instance.mUser.id) {
                    rankedUsers.add(user);
                }
            }
            callback.onSuccess(rankedUsers);

        } else {
            // A null post list is reported as an error rather than an empty ranking.
            handleError("Unknown Error");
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
                rankLikers(result);
            }
        });
    }

    @Override
    public void attach(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }
}
