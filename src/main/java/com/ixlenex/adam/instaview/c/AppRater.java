/*
 * Sends the user to this app's store listing, trying a market: URI first and falling back to the
 * same listing as an https page.
 */
package com.ixlenex.adam.instaview.c;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store app, or on the store's web site where no store app is there.
 */
public class AppRater {

    public static void rate(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed activity handles the market: URI, and
        // starting that intent would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }
}
