package com.ixlenex.adam.instaview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.ixlenex.adam.instaview.ui.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void start() {
        InstaActivity a = Robolectric.buildActivity(InstaActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(l.findViewById(R.id.id_login_btn));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
