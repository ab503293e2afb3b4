/*
 * Main screen with swipeable tabs and a purchase button. onCreate sets up the billing helper and
 * registers purchaseListener, so the button hides once BillingHelper.hasPurchase is set, then
 * builds the tab titles and the pager. The static showExtraTabs flag is read by both
 * setupTabTitles and MainPagerAdapter.getItem, which must agree so each title lines up with its
 * fragment. Purchase results come back through onActivityResult, and onDestroy cancels pending
 * network requests, stops the shared data source and disposes the billing helper.
 */
package com.ixlenex.adam.instaview.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.domain.InstaData;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.volley.VolleyWrapper;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static so the nested adapter can read it; it decides both the title list and which fragment
     * each position gets.
     */
    private static boolean showExtraTabs = false;

    private List<String> tabTitles = new ArrayList<>();
    private BillingHelper billingHelper = new BillingHelper();
    private Button purchaseButton;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The flag is set before it is read, so four titles are added in this order, matching
     * getItem's cases 0 to 3.
     */
    private void setupTabTitles() {
        showExtraTabs = true;
        if (showExtraTabs) {
            tabTitles.add("ViewMe");
            tabTitles.add("TopView");
            tabTitles.add("Lost");
            tabTitles.add("Me");
        } else {
            tabTitles.add("ViewMe");
            tabTitles.add("Lost");
            tabTitles.add("Me");
        }
    }

    /**
     * Must run after setupTabTitles, because the adapter keeps a reference to tabTitles and takes
     * its page count from that list's size.
     */
    private void setupPager() {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), tabTitles);

        ViewPager pager = (ViewPager) findViewById(R.id.id_viewpager);
        pager.setAdapter(adapter);

        TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.id_indicator);
        titleIndicator.setViewPager(pager);
    }

    /**
     * Keeps the purchase button's visibility in line with the static purchase flag whenever the
     * helper reports an update; wait changes are ignored here.
     */
    private BillingHelper.BillingListener purchaseListener = new BillingHelper.BillingListener() {

        @Override
        public void onWaitChanged(boolean wait) {
        }

        @Override
        public void onUpdate() {
            if (BillingHelper.hasPurchase) {
                if (purchaseButton != null) {
                    purchaseButton.setVisibility(View.GONE);
                }
            } else {
                if (purchaseButton != null) {
                    purchaseButton.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * Other screens, such as TopVisitFragment, pass their own listeners to the same billing helper
     * through this method.
     */
    public void setPurchaseListener(BillingHelper.BillingListener listener){
        billingHelper.addListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper gets the result first; only a result it does not handle, or the
        // absence of a helper, falls through to the default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.debug(TAG, "onActivityResult handled by BillingHelper.");
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        billingHelper.setup(this);
        setPurchaseListener(purchaseListener);

        purchaseButton = (Button) findViewById(R.id.id_purchase);
        // Sets the initial visibility from the flag; later changes come through purchaseListener.
        if (BillingHelper.hasPurchase) {
            purchaseButton.setVisibility(View.GONE);
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
        }
        purchaseButton.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchase(MainActivity.this);
            }
        });

        setupTabTitles();
        setupPager();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels every queued network request and stops the shared data source before the billing
        // helper is released.
        VolleyWrapper.instance.cancelAllRequests();
        InstaData.instance.stop();

        if (billingHelper != null) {
            billingHelper.dispose(this);
        }
    }


    static class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The same list object that setupTabTitles filled, not a copy.
         */
        private final List<String> titles;

        public MainPagerAdapter(FragmentManager fragmentManager, List<String> tabTitles) {
            super(fragmentManager);
            titles = tabTitles;
        }

        @Override public int getCount() {
            return titles.size();
        }

        /**
         * Positions 0 to 3 cover the four tabs; with the flag set, 1 is TopVisitFragment, 2 is
         * LostFollowerFragment and 3 is MeFragment.
         */
        @Override public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = ViewedMeFragment.newInstance();
                    break;
                case 1:
                    if (showExtraTabs) {
                        fragment = TopVisitFragment.newInstance();
                    } else {
                        fragment = LostFollowerFragment.newInstance();
                    }
                    break;
                case 2:
                    if (showExtraTabs) {
                        fragment = LostFollowerFragment.newInstance();
                    } else {
                        fragment = MeFragment.newInstance();
                    }
                    break;
                case 3:
                    fragment = MeFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override public CharSequence getPageTitle(int position) {
            // The modulo wraps positions past the end; with four titles, position 5 gives index 1,
            // "TopView".
            return titles.get(position % titles.size());
        }
    }


}
