/*
 * Drives the login screen through its states: empty name, empty password, a password the server
 * rejects, and a correct one that finishes the activity and fills in the signed-in user.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.ui.LoginActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void checksFieldsThenShowsTheServersAnswer() {
        LoginActivity login = (LoginActivity) launch();
        TextView name = (TextView) login.findViewById(R.id.id_loginname);
        TextView password = (TextView) login.findViewById(R.id.id_passwd);
        TextInputLayout nameLayout = (TextInputLayout) login.findViewById(R.id.id_loginname_layout);
        TextInputLayout passwordLayout = (TextInputLayout) login.findViewById(R.id.id_passwd_layout);
        TextView button = (TextView) login.findViewById(R.id.id_login_btn);

        button.performClick();
        assertEquals("Please input user name", nameLayout.getError());
        name.setText("adam");
        // Typing into a field clears its error at once, without another click.
        assertNull(nameLayout.getError());
        button.performClick();
        assertEquals("Please input passwd", passwordLayout.getError());
        // Empty fields are caught before any request is sent, so the button stays enabled.
        assertTrue(button.isEnabled());

        password.setText("wrong");
        button.performClick();
        // The button stays disabled while the request is out and comes back when the answer
        // arrives, which is what await waits for. The server's message lands on the password
        // field.
        assertFalse(button.isEnabled());
        await(button::isEnabled);
        assertEquals("The password you entered is incorrect. Please try again.", passwordLayout.getError());
        assertFalse(Instagram.instance.isLoggedIn());

        password.setText("adam-secret");
        assertNull(passwordLayout.getError());
        button.performClick();
        await(login::isFinishing);
        // The id and full name come from the server's login answer for this account.
        assertEquals(1001, Instagram.instance.mUser.id);
        assertEquals("Adam Ixlenex", Instagram.instance.mUser.fullName);
    }
}
