/*
 * Checks the Me tab and the paid and unpaid states. Covered are the profile and rate links, the ad
 * and purchase button shown while unpaid, the listener events of a purchase flow that ends
 * cancelled, and what the paid state hides.
 */
package com.ixlenex.adam.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdView;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.ui.MainActivity;
import com.ixlenex.adam.instaview.ui.MeFragment;
import com.ixlenex.adam.instaview.ui.ViewedMeFragment;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeAndBillingTest extends AppTestBase {

    @Test
    public void meShowsTheUserAndOpensProfileAndStorePage() {
        MainActivity main = signIn();
        MeFragment me = tab(main, 3, MeFragment.class);
        assertEquals("Adam Ixlenex", ((TextView) me.getView().findViewById(R.id.id_username)).getText().toString());
        assertTrue(((SimpleDraweeView) me.getView().findViewById(R.id.id_header)).hasController());

        me.getView().findViewById(R.id.id_profile_rl).performClick();
        // Robolectric has neither the Instagram app nor a store app, so both links fall back to
        // their https pages.
        assertEquals("https://www.instagram.com/adam/", shadowOf(main).getNextStartedActivity().getDataString());
        me.getView().findViewById(R.id.id_rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ixlenex.adam.instaview",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void unpaidShowsAdsAndButtonAndThePurchaseFlowWaitsThenEnds() throws Exception {
        MainActivity main = signIn();
        ViewedMeFragment viewedMe = tab(main, 0, ViewedMeFragment.class);
        AdView ad = (AdView) viewedMe.getView().findViewById(R.id.id_adview);
        // Unpaid, the banner starts loading as soon as the tab is shown.
        assertTrue(ad.isLoading());
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_purchase).getVisibility());

        List<Boolean> waits = new ArrayList<>();
        // Listens the way MainActivity's own listener would, recording each wait change in order.
        main.setPurchaseListener(new BillingHelper.BillingListener() {
            @Override public void onWaitChanged(boolean wait) {
                waits.add(wait);
            }

            @Override public void onUpdate() {
            }
        });
        // The flow does not start here, so launchPurchase opens and closes the wait at once: true,
        // then false.
        main.findViewById(R.id.id_purchase).performClick();
        assertEquals(Arrays.asList(true, false), waits);

        // onActivityResult is protected on Activity, so reflection calls it the way the system
        // does when a started screen returns.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        // A cancelled result ends the wait once more, adding a third false. hasPurchase stays
        // false, so the ad keeps loading.
        onActivityResult.invoke(main, 32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Arrays.asList(true, false, false), waits);
        assertTrue(ad.isLoading());
        assertFalse(BillingHelper.hasPurchase);
    }

    @Test
    public void paidHidesAdsButtonAndPlaceholders() {
        // Set before signIn so every screen is built in the paid state.
        BillingHelper.hasPurchase = true;
        MainActivity main = signIn();
        assertEquals(View.GONE, main.findViewById(R.id.id_purchase).getVisibility());
        ViewedMeFragment viewedMe = tab(main, 0, ViewedMeFragment.class);
        // Paid, the banner is hidden before any rows arrive.
        assertEquals(View.GONE, viewedMe.getView().findViewById(R.id.id_adview).getVisibility());
        await(() -> rowCount(viewedMe) == 5);
        // Paid, the same five rows show real names in ranked order, including the positions the
        // unpaid tests saw as placeholders.
        assertEquals(Arrays.asList("bella", "dana", "carlos", "emil", "fatima"), Arrays.asList(
                rowName(viewedMe, 0), rowName(viewedMe, 1), rowName(viewedMe, 2), rowName(viewedMe, 3), rowName(viewedMe, 4)));
    }
}
