/*
 * Entry screen that routes the user: after inflating its layout it asks the shared Instagram
 * session whether someone is logged in, opens the main or login screen accordingly, then finishes
 * itself.
 */
package com.ixlenex.adam.instaview.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.insta.Instagram;

public class InstaActivity extends AppCompatActivity {

    private void openStartScreen() {
        if (Instagram.instance.isLoggedIn()) {
            MainActivity.launch(this);
        } else {
            LoginActivity.launch(this);
        }
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta);
        openStartScreen();
    }
}
