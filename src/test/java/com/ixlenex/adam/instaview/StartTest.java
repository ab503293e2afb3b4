/*
 * Checks start-up twice: with nothing saved it opens login with Fresco and a persistent cookie
 * store installed, and after sign-in and a restart it opens the main screen.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ixlenex.adam.instaview.cookie.PersistentCookieStore;
import com.ixlenex.adam.instaview.ui.LoginActivity;
import com.ixlenex.adam.instaview.ui.MainActivity;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;

public class StartTest extends AppTestBase {

    @Test
    public void opensLoginWithoutSavedUserAndMainWithOne() {
        assertTrue(launch() instanceof LoginActivity);
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore() instanceof PersistentCookieStore);

        MainActivity main = signIn();
        main.finish();
        // Finishing main before restarting means the next launch picks its screen only from what
        // sign-in saved.
        restart();
        assertEquals(MainActivity.class, launch().getClass());
    }
}
