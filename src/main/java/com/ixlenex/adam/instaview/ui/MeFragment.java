/*
 * Profile tab showing the logged-in user's avatar and full name from the shared Instagram session,
 * with buttons to rate the app and to log out, plus a banner ad unless a purchase is recorded.
 * onCreateView binds and tints the widgets and loads the ad. onStart fills in the profile and
 * attaches the click listeners, so both happen again each time the fragment starts. Logging out
 * shows the progress bar and disables the button until the callback either sends the user to the
 * login screen or shows the error text.
 */
package com.ixlenex.adam.instaview.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.c.AppRater;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.insta.ErrorParser;
import com.ixlenex.adam.instaview.insta.Instagram;

public class MeFragment extends Fragment {
    private SimpleDraweeView avatar;
    private TextView usernameText;
    private TextView errorText;
    private ProgressBar progressBar;
    private Button logoutButton;
    private Button rateButton;
    private View profileLayout;
    private AdView adView;

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Both buttons get their backgrounds tinted by multiplying with a color: grey for logout
        // and primary for rating.
        View rootView = inflater.inflate(R.layout.fragment_me, container, false);
        logoutButton = (Button) rootView.findViewById(R.id.id_logout);
        logoutButton.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorGrey),
                        PorterDuff.Mode.MULTIPLY);
        avatar = (SimpleDraweeView) rootView.findViewById(R.id.id_header);
        usernameText = (TextView) rootView.findViewById(R.id.id_username);
        errorText = (TextView) rootView.findViewById(R.id.id_errmsg);
        progressBar = (ProgressBar) rootView.findViewById(R.id.id_progressbar);
        rateButton = (Button) rootView.findViewById(R.id.id_rate);
        rateButton.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY);
        profileLayout = rootView.findViewById(R.id.id_profile_rl);

        adView = (AdView) rootView.findViewById(R.id.id_adview);
        if (BillingHelper.hasPurchase) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("7DC36FD0DB481301D9B5B4B1E5313592")
                    .build();
            adView.loadAd(adRequest);
        }

        return rootView;
    }

    @Override public void onStart() {
        super.onStart();
        // Clears any error left from a failed logout before the fragment last stopped.
        errorText.setText("");
        // An empty picture URL or name leaves whatever the view already shows.
        if (!TextUtils.isEmpty(Instagram.instance.mUser.profilePicUrl)) {
            avatar.setImageURI(Instagram.instance.mUser.profilePicUrl);
        }
        if (!TextUtils.isEmpty(Instagram.instance.mUser.fullName)) {
            usernameText.setText(Instagram.instance.mUser.fullName);
        }

        // setOnClickListener replaces any earlier listener, so re-running this on each start does
        // not stack handlers.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppRater.rate(getActivity());
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                errorText.setText("");
                progressBar.setVisibility(View.VISIBLE);
                // Disabled while the request runs, so a second tap cannot start another logout.
                logoutButton.setEnabled(false);
                Instagram.instance.logout(new Instagram.Callback() {
                    @Override public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        // Opens the login screen and finishes the host activity, so Back does not
                        // return to the tabs.
                        LoginActivity.launch(getActivity());
                        getActivity().finish();
                    }

                    @Override public void onError(String msg) {
                        progressBar.setVisibility(View.GONE);
                        // Re-enabled so the user can retry; the message shows in the error text
                        // view.
                        logoutButton.setEnabled(true);
                        errorText.setText(msg);
                    }
                });
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile of the logged-in user by the session's stored user name.
                ErrorParser.openProfile(getContext(), Instagram.instance.mUser.username);
            }
        });
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The ad's web content goes with the view; a new view loads its own ad.
        adView.destroy();
    }
}
