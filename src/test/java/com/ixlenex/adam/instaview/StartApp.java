/*
 * Output goes only to standard out. The sign-in path counts as a success when the login screen
 * finishes, and as a failure when its button comes back enabled with an error on the password
 * field.
 */
package com.ixlenex.adam.instaview;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command, run by name only: starts the Instagram API stand-in, then the app as
 * Android does (InstaApplication from the manifest, then InstaActivity), and where
 * -Dinstaview.user and -Dinstaview.password are given signs in with them on the login screen.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("InstaActivity opened " + screen.getClass().getSimpleName());
        String user = System.getProperty("instaview.user");
        if (user != null) {
            ((TextView) screen.findViewById(R.id.id_loginname)).setText(user);
            ((TextView) screen.findViewById(R.id.id_passwd)).setText(System.getProperty("instaview.password", ""));
            screen.findViewById(R.id.id_login_btn).performClick();
            TextView button = (TextView) screen.findViewById(R.id.id_login_btn);
            // Success finishes the login screen and a refusal re-enables its button, so waiting on
            // either ends the wait in both outcomes.
            await(() -> screen.isFinishing() || button.isEnabled());
            System.out.println(screen.isFinishing() ? "Signed in: " + follow(screen).getClass().getSimpleName()
                    : "Not signed in: " + ((TextInputLayout)
                    screen.findViewById(R.id.id_passwd_layout)).getError());
        }
    }
}
