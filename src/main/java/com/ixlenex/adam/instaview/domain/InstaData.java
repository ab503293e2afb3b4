/*
 * Loads the signed-in user's feed, plus the commenters and likers of each post that has comments
 * or likes, then hands the completed list to every registered callback. A call made while a load
 * is running only adds its callback, so it gets the result of the load already in progress. An
 * AtomicInteger counts the per-post requests still outstanding, and the list is reported when that
 * count reaches zero. The first failure reports an error and sets isStop, after which late replies
 * are ignored. stop does the same without reporting and also empties the callback list.
 */
package com.ixlenex.adam.instaview.domain;

import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.insta.InstagramApi;
import com.ixlenex.adam.instaview.model.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public enum InstaData {

    instance;
    private AtomicBoolean isRequestingMedia = new AtomicBoolean(false);
    private boolean isStop = false;
    /**
     * Callbacks stay in this list after being notified, so each later load reports to them as
     * well. Only stop empties the list; null entries are dropped while notifying.
     */
    private List<InstagramApi.ApiCallback> callbackList = new ArrayList<>();

    /**
     * isStop is set before notifying so that per-post replies still in flight skip their own error
     * or success reports.
     */
    private void notifyError(String error) {
        isStop = true;
        isRequestingMedia.set(false);

        Iterator<InstagramApi.ApiCallback> iterator = callbackList.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                InstagramApi.ApiCallback callback = iterator.next();
                if (callback != null) {
                    callback.onError(error);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clearing the running flag means the next fetchPosts starts a fresh network load instead of
     * only joining the list.
     */
    private void notifySuccess(List<MediaItem> items) {
        isRequestingMedia.set(false);
        Iterator<InstagramApi.ApiCallback> iterator = callbackList.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                InstagramApi.ApiCallback callback = iterator.next();
                if (callback != null) {
                    callback.onSuccess(items);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Replies still pending are ignored after this. Because the running flag is cleared, the next
     * fetchPosts starts a new load, and callers must register again.
     */
    public void stop() {
        isStop = true;
        isRequestingMedia.set(false);
        callbackList.clear();
    }

    public void fetchPosts(InstagramApi.ApiCallback<List<MediaItem>> callback) {

        Logger.debug("getPost");
        callbackList.add(callback);
        if (!isRequestingMedia.get()) {
            isRequestingMedia.set(true);
            // Resetting isStop lets a new load report even after an earlier error or stop.
            isStop = false;
            InstagramApi.fetchFeed(new InstagramApi.ApiCallback<List<MediaItem>>() {
                @Override
                public void onSuccess(final List<MediaItem> items) {
                    if (items != null) {

                        // Counts the outstanding comment and liker requests for this feed.
                        // Example: post A has 3 comments and 0 likes, and post B has 2 comments
                        // and 5 likes, so the count rises to 3. Each reply lowers it by one, and
                        // the reply that takes it to 0 reports the whole list.
                        final AtomicInteger counter = new AtomicInteger(0);

                        for (final MediaItem item : items) {

                            // A stop or error during the loop ends it without reporting. Requests
                            // already sent still reply, but they find isStop set.
                            if (isStop) {
                                return;
                            }

                            // Only posts with a positive count get a request, so a post with no
                            // comments adds nothing to the counter.
                            if (item.commentCount > 0) {
                                counter.incrementAndGet();
                                InstagramApi.fetchComments(item, new InstagramApi.ApiCallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        if (!isStop) {
                                            if (counter.decrementAndGet() == 0) {
                                                notifySuccess(items);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Logger.error(error + ", counter = " + counter.get());
                                        if (!isStop) {
                                            notifyError(error);
                                        }
                                    }
                                });
                            }

                            if (item.likeCount > 0) {
                                counter.incrementAndGet();
                                InstagramApi.fetchLikers(item, new InstagramApi.ApiCallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        if (!isStop) {
                                            if (counter.decrementAndGet() == 0) {
                                                notifySuccess(items);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Logger.error(error + ", counter = " + counter.get());
                                        if (!isStop) {
                                            notifyError(error);
                                        }
                                    }
                                });

                            }

                        }

                        // Nothing left to fetch for these posts: report the feed right away
                        if (counter.get() == 0) {
                            notifySuccess(items);
                        }
                    } else {
                        // A null feed counts as a failure unless the load was stopped.
                        if (!isStop) {
                            notifyError("No data get");
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Logger.error(error);
                    if (!isStop) {
                        notifyError(error);
                    }
                }
            });
        }
    }
}
