/*
 * Follows the signed-in session through its life against the test server: the session cookie
 * survives a restart and is sent again, and logout clears it on both ends along with the
 * preferences and saved followers. A refused logout leaves the user in place, and a saved user
 * without a session returns to login.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.ui.LoginActivity;
import com.ixlenex.adam.instaview.ui.LostFollowerFragment;
import com.ixlenex.adam.instaview.ui.MainActivity;
import com.ixlenex.adam.instaview.ui.MeFragment;
import com.ixlenex.adam.instaview.ui.ViewedMeFragment;
import com.ixlenex.adam.instaview.volley.VolleyWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends AppTestBase {

    /**
     * Opens the private preferences file that the tests read as the persisted cookie store; only
     * its key names are checked.
     */
    private static SharedPreferences cookies() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
    }

    @Test
    public void sessionCookieIsKeptAcrossRestartAndSent() {
        close(signIn());
        // Only the first key is read, so this passes only when the session cookie is the first or
        // only one stored.
        assertTrue(cookies().getAll().keySet().iterator().next().endsWith("|sessionid"));

        restart();
        MainActivity main = (MainActivity) launch();
        ViewedMeFragment viewedMe = tab(main, 0, ViewedMeFragment.class);
        // Rows can load only if the stored cookie is sent, because the server answers every call
        // but sign-in with 403 login_required when no session matches.
        await(() -> rowCount(viewedMe) == 5);
    }

    @Test
    public void logoutEndsTheSessionAndClearsEverything() {
        MainActivity main = signIn();
        tab(main, 2, LostFollowerFragment.class);
        // Saving followers first means the empty check at the end proves that logout deleted them.
        await(() -> savedFollowers().size() == 6);
        MeFragment me = tab(main, 3, MeFragment.class);

        me.getView().findViewById(R.id.id_logout).performClick();
        await(main::isFinishing);
        assertTrue(follow(main) instanceof LoginActivity);
        assertFalse(server.hasSession(1001));
        assertTrue(cookies().getAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
        await(() -> savedFollowers().isEmpty());
    }

    @Test
    public void failedLogoutShowsItsErrorAndEnablesTheButton() {
        MainActivity main = signIn();
        MeFragment me = tab(main, 3, MeFragment.class);
        // Dropping the client's cookies makes the logout call arrive without a session, so the
        // server refuses it with login_required, the message expected below.
        VolleyWrapper.instance.clearCookies();

        TextView logout = (TextView) me.getView().findViewById(R.id.id_logout);
        logout.performClick();
        assertFalse(logout.isEnabled());
        await(logout::isEnabled);
        assertEquals("login_required", ((TextView) me.getView().findViewById(R.id.id_errmsg)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void expiredSessionSignsOutAndOpensLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sp_key_name", "adam").putLong("sp_key_id", 1001).commit();
        restart();

        MainActivity main = (MainActivity) launch();
        await(main::isFinishing);
        assertTrue(follow(main) instanceof LoginActivity);
        assertFalse(Instagram.instance.isLoggedIn());
    }
}
