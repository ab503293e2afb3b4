/*
 * End-to-end checks of the main screen's list tabs against the canned server data: the pager's
 * layout, who viewed me, top visitors, lost followers across restarts, row taps and fetch errors.
 * Each test signs in through the real login screen first. Tests that need the paid state set
 * hasPurchase before signIn, so the screens are built paid.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.domain.InstaData;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.insta.InstagramApi;
import com.ixlenex.adam.instaview.model.MediaItem;
import com.ixlenex.adam.instaview.ui.LostFollowerFragment;
import com.ixlenex.adam.instaview.ui.MainActivity;
import com.ixlenex.adam.instaview.ui.TopVisitFragment;
import com.ixlenex.adam.instaview.ui.ViewedMeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListsTest extends AppTestBase {

    @Test
    public void mainScreenShowsFourTabsAndStopsLoadingWhenClosed() {
        MainActivity main = signIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("ViewMe", "TopView", "Lost", "Me"), Arrays.asList(
                pager.getAdapter().getPageTitle(0).toString(), pager.getAdapter().getPageTitle(1).toString(),
                pager.getAdapter().getPageTitle(2).toString(), pager.getAdapter().getPageTitle(3).toString()));
        assertEquals(4, ((ViewGroup) ((ViewGroup) main.findViewById(R.id.id_indicator)).getChildAt(0)).getChildCount());
        // The purchase button shows because stopApp reset hasPurchase to false after the previous
        // test.
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_purchase).getVisibility());

        // After the main screen closes, a direct fetchPosts must still complete; three is the
        // number of posts the canned feed holds for the signed-in account.
        close(main);
        AtomicReference<List<MediaItem>> posts = new AtomicReference<>();
        InstaData.instance.fetchPosts(new InstagramApi.ApiCallback<List<MediaItem>>() {
            @Override public void onSuccess(List<MediaItem> items) {
                posts.set(items);
            }

            @Override public void onError(String error) {
            }
        });
        await(() -> posts.get() != null);
        assertEquals(3, posts.get().size());
    }

    @Test
    public void whoViewedMeListsLikersAndCommentersInOrderWithPlaceholders() {
        ViewedMeFragment viewedMe = tab(signIn(), 0, ViewedMeFragment.class);
        // Rows arrive asynchronously, so the count is awaited before any row is read.
        await(() -> rowCount(viewedMe) == 5);
        // Unpaid, the first rows show the placeholder name instead of the account. The paid test
        // in MeAndBillingTest shows the real accounts in the same positions.
        assertEquals("UserName", rowName(viewedMe, 0));
        assertEquals("UserName", rowName(viewedMe, 2));
        assertEquals("emil", rowName(viewedMe, 3));
        assertEquals("fatima", rowName(viewedMe, 4));
        assertEquals(View.GONE, viewedMe.getView().findViewById(R.id.id_progressbar).getVisibility());
    }

    @Test
    public void topVisitorsAreRankedByLikesAndComments() {
        // Set before signIn so the tab is built in the paid state.
        BillingHelper.hasPurchase = true;
        TopVisitFragment top = tab(signIn(), 1, TopVisitFragment.class);
        await(() -> rowCount(top) == 5);
        // The first two places are fixed by rank. The last three are compared as a set, leaving
        // their order open.
        assertEquals("carlos", rowName(top, 0));
        assertEquals("bella", rowName(top, 1));
        assertEquals(new HashSet<>(Arrays.asList("dana", "emil", "fatima")),
                new HashSet<>(Arrays.asList(rowName(top, 2), rowName(top, 3), rowName(top, 4))));
    }

    /**
     * The presenter reads the saved lists on a thread while the followers are fetched; the wait
     * lets that read end first, as the slower network lets it on a device.
     */
    private static LostFollowerFragment lostTab(MainActivity main) throws InterruptedException {
        LostFollowerFragment lost = tab(main, 2, LostFollowerFragment.class);
        Thread.sleep(500);
        return lost;
    }

    @Test
    public void lostFollowersAreListedNewestFirstAndKeptAcrossRestart() throws InterruptedException {
        BillingHelper.hasPurchase = true;
        MainActivity main = signIn();
        LostFollowerFragment lost = tab(main, 2, LostFollowerFragment.class);
        View hint = lost.getView().findViewById(R.id.id_empty_hint);
        // On the first run there is no earlier follower list, so nothing counts as lost and the
        // empty hint shows; the six current followers are then saved as the baseline.
        await(() -> hint.getVisibility() == View.VISIBLE);
        await(() -> savedFollowers().size() == 6);
        close(main);

        // Account 1003 stops following the signed-in account 1001 (the id LoginTest checks), so
        // the next fetch returns one follower fewer.
        server.unfollow(1003, 1001);
        // A relaunch without restart keeps process state. The loss is found against the saved
        // baseline: one row, and the saved list shrinks to five.
        main = (MainActivity) launch();
        LostFollowerFragment first = lostTab(main);
        await(() -> rowCount(first) == 1);
        await(() -> savedFollowers().size() == 5);
        close(main);

        server.unfollow(1005, 1001);
        // restart drops in-memory state, so the earlier loss must be read back from the database
        // alongside the new one: two rows, newest loss first.
        restart();
        main = (MainActivity) launch();
        LostFollowerFragment second = lostTab(main);
        await(() -> rowCount(second) == 2);
        assertEquals("emil", rowName(second, 0));
        assertEquals("carlos", rowName(second, 1));
        await(() -> savedFollowers().size() == 4);
        close(main);

        // A run with no new change shows the same two losses, now read only from storage.
        restart();
        main = (MainActivity) launch();
        LostFollowerFragment again = lostTab(main);
        await(() -> rowCount(again) == 2);
        // Read back from SQLite, whose queries give no order.
        assertEquals(new HashSet<>(Arrays.asList("carlos", "emil")),
                new HashSet<>(Arrays.asList(rowName(again, 0), rowName(again, 1))));
    }

    @Test
    public void tappingARowOpensTheProfileButPlaceholdersDoNothing() {
        MainActivity main = signIn();
        ViewedMeFragment viewedMe = tab(main, 0, ViewedMeFragment.class);
        await(() -> rowCount(viewedMe) == 5);

        // Row 0 is a placeholder while unpaid, so tapping it starts nothing. Row 3 is a real
        // account, and its tap opens the web profile, because Robolectric has no Instagram app to
        // resolve the app intent.
        row(viewedMe, 0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        row(viewedMe, 3).performClick();
        assertEquals("https://www.instagram.com/emil/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void fetchErrorShowsAToastAndHidesTheProgressBar() {
        close(signIn());
        // An account id the canned server has no data for makes the fetch fail. The error must
        // show as a toast and hide the progress bar, without signing the user out.
        Instagram.instance.mUser.id = 9999;
        ViewedMeFragment viewedMe = tab((MainActivity) launch(), 0, ViewedMeFragment.class);
        View progress = viewedMe.getView().findViewById(R.id.id_progressbar);
        await(() -> progress.getVisibility() == View.GONE);
        assertEquals("Page not found", ShadowToast.getTextOfLatestToast());
        assertTrue(Instagram.instance.isLoggedIn());
    }

    /** 1006's one post has only a comment and 1007's only a like, each from an account that is gone. */
    @Test
    public void aFailedLastCommentsOrLikersRequestReportsTheErrorAlone() {
        close(signIn());
        // Each owner's single post needs a follow-up request that fails. The callback must run
        // only once, with the error, and never also with success.
        for (long owner : new long[]{1006, 1007}) {
            Instagram.instance.mUser.id = owner;
            List<String> results = new ArrayList<>();
            InstaData.instance.fetchPosts(new InstagramApi.ApiCallback<List<MediaItem>>() {
                @Override public void onSuccess(List<MediaItem> items) {
                    results.add("success");
                }

                @Override public void onError(String error) {
                    results.add("error");
                }
            });
            await(() -> !results.isEmpty());
            assertEquals(Arrays.asList("error"), results);
            // Stopping between owners keeps the first owner's requests from reporting into the
            // second loop's results.
            InstaData.instance.stop();
        }
    }
}
