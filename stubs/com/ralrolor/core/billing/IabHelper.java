/*
 * Stand-in for the in-app billing helper that talks to the store. There is no store here; it
 * answers as a store would for a user who has paid nothing:
 * - setup always succeeds;
 * - an inventory query holds no purchase, but SkuDetails with a price for every SKU asked about;
 * - a purchase flow fails with an error result.
 * Only a test may make it answer paid, by calling setPurchasedForTest; the app never calls it.
 * Listeners are called on the main thread, as the app's billing code expects: setup and the
 * purchase flow answer at once on the calling (UI) thread, the async calls post to the main looper.
 */
package com.ralrolor.core.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    private static final String TAG = "Billing stand-in";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final String SKU_PRICE = "$2.99";
    private static final Set<String> purchasedForTest = new HashSet<String>();

    boolean mAsyncInProgress = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * For tests only: from now on the store reports the SKU as bought (inventory and purchase
     * flow). Null makes the store answer unpaid again.
     */
    public static void setPurchasedForTest(String sku) {
        synchronized (purchasedForTest) {
            if (sku == null) {
                purchasedForTest.clear();
            } else {
                purchasedForTest.add(sku);
            }
        }
    }

    private static boolean isPurchased(String sku) {
        synchronized (purchasedForTest) {
            return purchasedForTest.contains(sku);
        }
    }

    /**
     * Both arguments are ignored, whereas the real helper keeps the context and uses the key to
     * verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The real helper binds to the store service, answers later and refuses a second setup.
        // Here setup never fails and can be repeated.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() throws IabAsyncInProgressException {
        // nothing is bound, so nothing is released
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Unlike the real helper, this flags no async operation, so a purchase never throws
        // IabAsyncInProgressException and never blocks a query.
        if (isPurchased(sku)) {
            Log.d(TAG, "purchase of " + sku + " succeeds (set by a test)");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(sku));
        } else {
            Log.d(TAG, "purchase of " + sku + " fails");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    "Item unavailable: this store sells nothing"), null);
        }
    }

    /**
     * The real helper returns whether the result was its own; this one returns nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // the stand-in never starts a store activity, so there is no result to handle
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("queryInventory");
        mainHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                if (querySkuDetails && moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        inventory.addSkuDetails(new SkuDetails(sku, SKU_PRICE));
                    }
                }
                synchronized (purchasedForTest) {
                    for (String sku : purchasedForTest) {
                        inventory.addPurchase(new Purchase(sku));
                    }
                }
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("consume");
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (purchasedForTest) {
                    purchasedForTest.remove(purchase.getSku());
                }
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase,
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }
}
