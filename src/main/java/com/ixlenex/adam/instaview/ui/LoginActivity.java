/*
 * Login screen: the click handler checks that the user name and password are both non-empty and
 * hands them to the shared Instagram session's login. The callback either moves on to the main
 * screen or shows the error under the password field. onCreate loads a banner ad, then calls
 * bindViews to fill the view fields, then setupListeners, which needs those fields, so that order
 * must hold. While a request runs the progress bar shows and the button is disabled, and editing
 * either field clears both error messages.
 */
package com.ixlenex.adam.instaview.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.insta.Instagram;

public class LoginActivity extends AppCompatActivity {
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private Button loginButton;
    private ProgressBar progressBar;

    /**
     * Looks up every widget the listeners use and tints the button background by multiplying it
     * with the primary color.
     */
    private void bindViews() {
        loginButton = (Button) findViewById(R.id.id_login_btn);
        loginButton.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY);

        usernameInput = (TextInputEditText) findViewById(R.id.id_loginname);
        usernameLayout = (TextInputLayout) findViewById(R.id.id_loginname_layout);

        passwordInput = (TextInputEditText) findViewById(R.id.id_passwd);
        passwordLayout = (TextInputLayout) findViewById(R.id.id_passwd_layout);

        progressBar = (ProgressBar) findViewById(R.id.id_progressbar);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Must run after bindViews, since every listener reads the view fields it sets.
     */
    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String username = usernameInput.getText().toString();
                final String password = passwordInput.getText().toString();
                // The checks run in order, so with both fields empty only the user name error
                // shows; the password check is reached only once a name is typed.
                if (TextUtils.isEmpty(username)) {
                    usernameLayout.setError("Please input user name");
                } else if (TextUtils.isEmpty(password)) {
                    passwordLayout.setError("Please input passwd");
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    // Disabling the button keeps a second tap from starting another login while
                    // this one is pending.
                    loginButton.setEnabled(false);
                    Instagram.instance.login(username, password, new Instagram.Callback() {
                        @Override public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                            MainActivity.launch(LoginActivity.this);
                            // Finishing removes the login screen, so Back from the main screen
                            // does not return here.
                            finish();
                        }

                        @Override public void onError(String msg) {
                            progressBar.setVisibility(View.GONE);
                            // Re-enabling lets the user correct the input and try again; the
                            // message goes under the password field whatever caused it.
                            loginButton.setEnabled(true);
                            passwordLayout.setError(msg);
                        }
                    });
                }
            }
        });
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any change to the user name hides both errors, so a stale message does not linger
            // while typing.
            @Override public void afterTextChanged(Editable s) {
                usernameLayout.setErrorEnabled(false);
                passwordLayout.setErrorEnabled(false);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                usernameLayout.setErrorEnabled(false);
                passwordLayout.setErrorEnabled(false);
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AdView adView = (AdView) findViewById(R.id.id_adview);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("7DC36FD0DB481301D9B5B4B1E5313592")
                .build();
        adView.loadAd(adRequest);

        bindViews();
        setupListeners();
    }
}
