/*
 * Rules checked directly on single classes under Robolectric, without the server: cookie matching
 * and persistence, repeated keys in the lost follower table, error text, feed parsing, and how two
 * presenters rank users. The presenter tests reach private ranking methods by reflection. Renaming
 * those methods, or changing their parameter from List, breaks the tests at run time rather than
 * at compile time.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixlenex.adam.instaview.cookie.PersistentCookieStore;
import com.ixlenex.adam.instaview.db.table.LostFollowerTable;
import com.ixlenex.adam.instaview.insta.ErrorParser;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.model.MediaItem;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.presenter.Contract;
import com.ixlenex.adam.instaview.presenter.TopLikersPresenter;
import com.ixlenex.adam.instaview.presenter.ViewersPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The tests compare users with equals and expect two users with the same pk but different
     * usernames to count as one account.
     */
    private static User user(long pk) {
        User user = new User();
        user.pk = pk;
        user.username = "u" + pk;
        return user;
    }

    /**
     * Domain and path are set explicitly, so a store lookup depends only on them and the given
     * max-age.
     */
    private static HttpCookie cookie(String name, String path, long maxAge) {
        HttpCookie cookie = new HttpCookie(name, "v");
        cookie.setDomain("example.com");
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /** Runs the presenter's private ranking on the posts, as its load does, and returns what it reports. */
    private static List<User> rank(Class<? extends Contract.Presenter> type, String method, List<MediaItem> posts)
            throws Exception {
        List<List<User>> result = new ArrayList<>();
        // The presenter is built through its constructor that takes a Contract.Callback; the
        // callback records every list reported.
        Contract.Presenter presenter = type.getConstructor(Contract.Callback.class).newInstance(
                new Contract.Callback<List<User>>() {
                    @Override public void onSuccess(List<User> users) {
                        result.add(users);
                    }

                    @Override public void onError(String reason) {
                    }
                });
        Method rank = type.getDeclaredMethod(method, List.class);
        rank.setAccessible(true);
        rank.invoke(presenter, posts);
        // The ranking has to report synchronously through the callback; otherwise result.get(0)
        // throws IndexOutOfBoundsException.
        return result.get(0);
    }

    @Test
    public void cookieStoreMatchesDomainAndPathLeavesOutExpiredAndKeepsExpiry() {
        PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        store.add(URI.create("http://example.com/a"), cookie("sid", "/a", 100));
        // Max-age 0 means already expired, so this cookie must be left out of every lookup.
        store.add(URI.create("http://example.com/"), cookie("gone", "/", 0));

        // The subdomain www matches example.com, and /a is a path prefix of /a/b.
        assertEquals(1, store.get(URI.create("http://www.example.com/a/b")).size());
        // A host that merely ends in the same letters does not match, and /ab is not under /a.
        assertTrue(store.get(URI.create("http://badexample.com/a")).isEmpty());
        assertTrue(store.get(URI.create("http://example.com/ab")).isEmpty());
        // The only cookie for / is the expired one, so the lookup is empty.
        assertTrue(store.get(URI.create("http://example.com/")).isEmpty());
        // A cookie with no domain or path set still matches later lookups on the host it was added
        // for.
        store.add(URI.create("http://example.org"), new HttpCookie("token", "v"));
        assertEquals(1, store.get(URI.create("http://example.org/a")).size());

        // A new store on the same application reads back from SharedPreferences, so this checks
        // the encode and decode round trip. Max-age has counted down a little but stays within 1
        // to 100.
        List<HttpCookie> reloaded = new PersistentCookieStore(RuntimeEnvironment.getApplication())
                .get(URI.create("http://example.com/a"));
        assertEquals("sid", reloaded.get(0).getName());
        assertEquals("example.com", reloaded.get(0).getDomain());
        assertTrue(reloaded.get(0).getMaxAge() > 0 && reloaded.get(0).getMaxAge() <= 100);

        // removeAll must also clear what was persisted, so a new store finds nothing.
        assertTrue(store.removeAll());
        assertTrue(new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().isEmpty());
    }

    @Test
    public void tableKeepsTheRestOfABatchWithARepeatedPk() {
        // An in-memory database, created for this test alone.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        LostFollowerTable.createTable(db);
        LostFollowerTable table = new LostFollowerTable(db);

        // The repeated pk must not stop the batch: both distinct users remain, with pk 2 second.
        table.insertAll(Arrays.asList(user(1), user(2), user(1)));
        assertEquals(Arrays.asList(user(1), user(2)), table.queryAll());
        assertEquals("u2", table.queryAll().get(1).username);
        table.deleteAll();
        assertTrue(table.queryAll().isEmpty());
    }

    @Test
    public void errorsGiveTheServersMessageElseTheirOwn() {
        byte[] body = "{\"message\":\"login_required\",\"status\":\"fail\"}".getBytes(StandardCharsets.UTF_8);
        // A JSON body's message wins over the status code and the error's own text.
        assertEquals("login_required", ErrorParser.parse(new ServerError(new NetworkResponse(403, body, false, 0, null))));
        byte[] html = "<html>".getBytes(StandardCharsets.UTF_8);
        // The HTML body is not JSON, so parsing it fails quietly and the outer error's own message
        // is used.
        assertEquals("boom", ErrorParser.parse(new VolleyError("boom", new ServerError(new NetworkResponse(500, html, false, 0, null)))));
        // A timeout has no response and no message, yet the text is still not empty.
        assertFalse(ErrorParser.parse(new TimeoutError()).isEmpty());
    }

    @Test
    public void aFeedAnswerWithoutItemsGivesNoPosts() {
        // A feed answer without an items key gives an empty list, not null or an exception.
        assertTrue(MediaItem.parseList("{\"status\":\"ok\"}").isEmpty());
    }

    @Test
    public void topLikersCountOneAccountOnceWhateverNameEachPostGives() throws Exception {
        // The signed-in id set here is what the viewer test excludes as pk 7. Nothing in this test
        // uses that id.
        Instagram.instance.mUser.id = 7;
        MediaItem first = new MediaItem();
        first.likers = Arrays.asList(user(3), user(2));
        MediaItem second = new MediaItem();
        User renamed = user(3);
        renamed.username = null;
        // The second post names pk 3 among its viewers without a username. Pk 3 must still be one
        // entry, placed before pk 2.
        second.viewers = Arrays.asList(renamed);
        assertEquals(Arrays.asList(user(3), user(2)),
                rank(TopLikersPresenter.class, "rankLikers", Arrays.asList(first, second)));
    }

    @Test
    public void viewersTakeAllOfTheFirstPostThenOneFewerEachUpToTenPosts() throws Exception {
        Instagram.instance.mUser.id = 7;
        List<MediaItem> posts = new ArrayList<>();
        for (int post = 1; post <= 12; post++) {
            MediaItem item = new MediaItem();
            item.likers = new ArrayList<>();
            item.viewers = new ArrayList<>();
            // Posts 1 and 2 have twelve likers each and later posts one each; every post's viewers
            // are the owner and pk 100.
            for (int i = 0; i < (post <= 2 ? 12 : 1); i++) {
                item.likers.add(user(post * 100 + i));
            }
            item.viewers.add(user(7));
            item.viewers.add(user(100));
            posts.add(item);
        }
        List<User> viewers = rank(ViewersPresenter.class, "rankViewers", posts);
        // Traced: post 1 gives all twelve likers (100 to 111), post 2 gives nine (200 to 208),
        // posts 3 to 10 give one each, and posts 11 and 12 give none. Pk 100 as a viewer repeats
        // post 1's first liker, and pk 7 is the owner, so neither adds to the 29.
        assertEquals(12 + 9 + 8, viewers.size());
        // The list opens with post 1's likers in their own order.
        assertEquals(Arrays.asList(user(100), user(101)), viewers.subList(0, 2));
        assertTrue(viewers.contains(user(208)) && viewers.contains(user(1000)));
        assertFalse(viewers.contains(user(209)) || viewers.contains(user(1100)) || viewers.contains(user(7)));
    }
}
