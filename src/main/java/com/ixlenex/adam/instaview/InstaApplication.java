/*
 * Starts the app's shared services once per process when Android creates the Application. It
 * stores itself in a static field for global access, turns logging off, then loads the saved user,
 * installs the database helper, and initialises Volley, Fresco and Flurry.
 */
package com.ixlenex.adam.instaview;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.db.InstaDatabase;
import com.ixlenex.adam.instaview.db.base.DatabaseManager;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.volley.VolleyWrapper;

public class InstaApplication extends Application {

    /**
     * Returns null until onCreate has run.
     */
    public static  Context getAppContext() {
        return appContext;
    }

    private static Context appContext;

    private void initServices() {
        Instagram.instance.loadUser();
        DatabaseManager.instance.setDatabaseHelper(new InstaDatabase());
        VolleyWrapper.instance.init(this);
        Fresco.initialize(this);
        initFlurry();
    }

    private void initFlurry() {

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        Logger.debug("session start");
                    }
                })
                .build(this, "YOUR_FLURRY_API_KEY");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initServices so that any code reached from there can already read
        // getAppContext.
        appContext = this;
        Logger.setEnabled(false);
        initServices();
    }
}
