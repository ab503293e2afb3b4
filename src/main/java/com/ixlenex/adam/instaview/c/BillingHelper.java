/*
 * Wraps an anjlab BillingProcessor for one product and passes its callbacks on to listeners. setup
 * must run before launchPurchase or handleActivityResult do anything, because both treat a null
 * processor as having no billing. The host activity hands its activity results to
 * handleActivityResult so the processor can finish a purchase. Initialization, restored history
 * and a finished purchase all run update, which may set the static hasPurchase flag and then tells
 * every listener. dispose drops the listeners and releases the processor.
 */
package com.ixlenex.adam.instaview.c;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The "remove ads" purchase, over the store's in-app billing. hasPurchase is set from the owned
 * purchase; the listeners hear of every change and of each purchase flow's start and end.
 */
public class BillingHelper implements BillingProcessor.IBillingHandler {
    /**
     * A placeholder: the app's own licence key from the store goes here. The store's purchases are
     * checked against it, so with this one nothing is ever taken as bought.
     */
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String PRODUCT_ID = "remove_ads";

    /**
     * Static, so every screen reads the same flag; nothing in this class sets it back to false.
     */
    public static boolean hasPurchase = false;

    private final List<BillingListener> listeners = new ArrayList<>();
    private BillingProcessor billingProcessor;

    public interface BillingListener {
        void onWaitChanged(boolean wait);

        void onUpdate();
    }

    public void setup(Activity activity) {
        billingProcessor = new BillingProcessor(activity, LICENSE_KEY, this);
    }

    public void addListener(BillingListener listener) {
        listeners.add(listener);
    }

    /**
     * The listeners wait until the store answers; where the flow cannot start, that is at once.
     */
    public void launchPurchase(Activity activity) {
        notifyWaitChanged(true);
        // purchase returns false when no flow started, so the wait just opened is closed again
        // here. A flow that did start ends its wait in onProductPurchased or onBillingError.
        if (billingProcessor == null || !billingProcessor.purchase(activity, PRODUCT_ID)) {
            notifyWaitChanged(false);
        }
    }

    /**
     * True when the result was the purchase flow's, and has been handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingProcessor != null
                && billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listeners are cleared before the release, so none hears of anything that follows. A second
     * call does nothing, since the processor has been nulled.
     */
    public void dispose(Activity activity) {
        listeners.clear();
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
    }

    /**
     * A purchase once seen stays for the process; the store is not asked to take it back.
     */
    private void update() {
        if (billingProcessor != null && billingProcessor.isPurchased(PRODUCT_ID)) {
            hasPurchase = true;
        }
        // Iterates a copy, so a listener that adds another listener during onUpdate does not cause
        // a ConcurrentModificationException.
        for (BillingListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate();
        }
    }

    private void notifyWaitChanged(boolean wait) {
        for (BillingListener listener : new ArrayList<>(listeners)) {
            listener.onWaitChanged(wait);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The wait ends before update, so listeners see the wait cleared and then the new purchase
        // state.
        notifyWaitChanged(false);
        update();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        update();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Logger.error("billing error " + errorCode);
        // Every error ends the wait, whether a flow was running or not, so listeners may hear
        // false twice in a row.
        notifyWaitChanged(false);
    }

    @Override
    public void onBillingInitialized() {
        update();
    }
}
