/*
 * Shared harness for app-level Robolectric tests. One InstagramServer per test class serves canned
 * answers from stubs/instagram.json. Tests drive screens by launching the app, following the
 * intents it starts and closing activities through the controllers kept here. await pumps the main
 * looper so that callbacks posted from background work get delivered. After each test the data
 * layer is stopped and the purchase flag reset, because both outlive a single test in the same
 * process.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.db.DatabaseCleaner;
import com.ixlenex.adam.instaview.domain.InstaData;
import com.ixlenex.adam.instaview.insta.Instagram;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.ui.InstaActivity;
import com.ixlenex.adam.instaview.ui.LoginActivity;
import com.ixlenex.adam.instaview.ui.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.InstagramServer;

/**
 * Runs the app as Android does, against the Instagram API stand-in: the stand-in starts before
 * Robolectric creates InstaApplication, so the instaview.api setting points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static InstagramServer server;
    /**
     * Keyed by activity, so close can find the controller that built it. Only activities opened
     * through follow are in it, not the launcher built in launch.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new InstagramServer("stubs/instagram.json", 0);
        System.setProperty("instaview.api", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopApp() {
        InstaData.instance.stop();
        // hasPurchase is static, so a test that sets it true would otherwise make every later test
        // run as paid.
        BillingHelper.hasPurchase = false;
        // Controllers are forgotten here without being destroyed; only close drives an activity to
        // destroy.
        controllers.clear();
    }

    /** Starts the launcher activity and returns the screen that it opens. */
    protected static Activity launch() {
        Activity insta = Robolectric.buildActivity(InstaActivity.class).setup().get();
        // InstaActivity only routes: during setup it starts the next screen and finishes, which
        // the assertion checks before follow picks up that intent.
        assertTrue(insta.isFinishing());
        return follow(insta);
    }

    /** Sets up the activity that the given one started last. */
    protected static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent out of the shadow's queue, so each started
        // activity can be followed once. An activity that started nothing gives null, and the next
        // line then throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name, so only explicit intents can
            // be followed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the activity as Android does when it leaves. */
    protected static void close(Activity activity) {
        // remove both forgets and returns the controller. An activity that was not opened through
        // follow gives null here.
        controllers.remove(activity).pause().stop().destroy();
    }

    /** The followers saved in the database. */
    protected static List<User> savedFollowers() {
        AtomicReference<List<User>> saved = new AtomicReference<>();
        // The read reports back through a callback, so the reference stays null until it does;
        // await pumps the looper meanwhile.
        DatabaseCleaner.getFollowers(saved::set);
        await(() -> saved.get() != null);
        return saved.get();
    }

    /** Kills the process's state and creates the application again, as a restart does. */
    protected static void restart() {
        InstaData.instance.stop();
        // The in-memory user is replaced with an empty one before onCreate runs again, so whatever
        // the app knows afterwards must come from what it stored.
        Instagram.instance.mUser = new Instagram.User();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Signs in through the login screen and returns MainActivity. */
    protected static MainActivity signIn() {
        LoginActivity login = (LoginActivity) launch();
        ((TextView) login.findViewById(R.id.id_loginname)).setText("adam");
        ((TextView) login.findViewById(R.id.id_passwd)).setText("adam-secret");
        login.findViewById(R.id.id_login_btn).performClick();
        await(login::isFinishing);
        return (MainActivity) follow(login);
    }

    protected static void await(BooleanSupplier condition) {
        // A 15 second limit, checked on each pass, turns a hang into a test failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the callbacks already posted to the main looper; the short sleep gives
            // background threads time to post more before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows the pager's tab and returns its fragment. */
    protected static <T extends Fragment> T tab(MainActivity main, int position, Class<T> type) {
        ((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(position);
        // setCurrentItem only queues the fragment work. Idling attaches the page's fragment before
        // the search, which returns the first fragment of the given class, so it relies on there
        // being only one per class.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Binds row position of the fragment's list, as the list does when it shows it. */
    protected static View row(Fragment fragment, int position) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.id_recyclerview);
        RecyclerView.Adapter adapter = list.getAdapter();
        // View type 0 is the only type requested. The holder is new and never attached to the
        // list, so a click on it works on the bound data alone.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String rowName(Fragment fragment, int position) {
        return ((TextView) row(fragment, position).findViewById(R.id.id_name)).getText().toString();
    }

    protected static int rowCount(Fragment fragment) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.id_recyclerview)).getAdapter().getItemCount();
    }
}
