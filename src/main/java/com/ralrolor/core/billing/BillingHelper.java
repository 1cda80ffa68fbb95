/*
 * Wraps IabHelper to run in-app billing for the single premium SKU, and records the outcome as a
 * premium flag in the PREFERENCES_STORAGE shared preferences and in DataDelegate. The constructor
 * starts setup and builds the inventory and purchase listeners. queryPurchasedPremium runs setup
 * again and, if it succeeds, queries ownership through checkGPForPremium; that query's listener
 * sets checkedForPurchase when it finishes. purchase only acts once a setup callback has set
 * purchasingIsWorking, and the hosting activity must forward its activity results through
 * handleActivityResult. The callbacks share state through plain fields.
 */
package com.ralrolor.core.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.utils.DataDelegate;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class BillingHelper {

    // The helper object
    private IabHelper iabHelper;
    private final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private final String SKU_PREMIUM = "premium";
    private Activity activity;
    private IInAppBillingService billingService;
    /**
     * Set by whichever setup callback ran last; purchase and consume do nothing while it is false.
     */
    private boolean purchasingIsWorking;
    private IabHelper.QueryInventoryFinishedListener queryFinishedListener;
    private Purchase purchase;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * The premium value last passed in by the caller; it is the fallback when setup or the
     * inventory query fails.
     */
    private boolean savedPremium = false;
    /**
     * Becomes true once ownership is resolved on any path: setup failure, query failure or query
     * success. It stays false while whitelisted, or if queryInventoryAsync throws.
     */
    private boolean checkedForPurchase;
    private boolean inWhiteList = false;

    public BillingHelper(Activity activity) {
        this.activity = activity;
        startSetup();
    }

    /**
     * savedPremium is stored before the whitelist check, so later callbacks still see it. A setup
     * failure here applies savedPremium directly, which can also turn premium off.
     */
    public void queryPurchasedPremium(final boolean savedPremium) {
        this.savedPremium = savedPremium;
        if (inWhiteList) {
            return;
        }
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                purchasingIsWorking = result.isSuccess();
                if (result.isSuccess()) {
                    checkGPForPremium();
                } else {
                    setAppPremium(savedPremium);
                    checkedForPurchase = true;
                }
            }
        });
    }

    /**
     * commit writes synchronously, so the flag is on disk before DataDelegate.premium changes.
     */
    public void setAppPremium(final Activity activity, boolean premium) {
        SharedPreferences preferences = activity.getSharedPreferences("PREFERENCES_STORAGE", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("PREMIUM", premium);

        editor.commit();
        DataDelegate.premium = premium;
    }

    private void setAppPremium(boolean premium) {
        setAppPremium(activity, premium);
    }

    /**
     * Disposes only when billingService is non-null, and only the serviceConnection callbacks
     * assign billingService; otherwise iabHelper is kept.
     */
    public void dispose() {
        if (iabHelper != null && billingService != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("BillingHelper", "Could not dispose IabHelper.");
            }
            iabHelper = null;
        }
    }

    public void purchase() {
        // Skipped silently when setup has not succeeded or another async operation is running;
        // nothing is reported to the user.
        if (purchasingIsWorking) {
            if (!iabHelper.mAsyncInProgress) {
                try {
                    // The result comes back through handleActivityResult under request code 10001.
                    iabHelper.launchPurchaseFlow(activity, SKU_PREMIUM, 10001, purchaseFinishedListener, "45345643kfksqjgjqpqpwjgnhmmhgmfpwpe..de0ekdjgjsoajghg");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e("BillingHelper", "Could not purchase.");
                }
            }
        }
    }

    /**
     * Must be called from the activity's onActivityResult, or purchaseFinishedListener never runs.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Deprecated
    public void consume() {
        Log.d("RemoteRipple. BillingHelper", "consume(). purchasingIsWorking=" + purchasingIsWorking);
        // Acts only when setup succeeded and purchase is non-null, and shows the consumed SKU in a
        // toast when it completes.
        if (purchasingIsWorking) {
            if (purchase != null) {
                try {
                    iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            Log.d("RemoteRipple. BillingHelper", "" + result.getMessage());
                            Toast.makeText(activity, "Consumed: " + purchase.getSku(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e("BillingHelper", "Could not consume.");
                }
            }
        }
    }

    /**
     * Makes queryPurchasedPremium return early, so the inventory query never runs and
     * checkedForPurchase stays false.
     */
    public void setInWhiteList() {
        this.inWhiteList = true;
    }

    public boolean isInWhiteList() {
        return inWhiteList;
    }

    public boolean isCheckedForPurchase() {
        return checkedForPurchase;
    }

    /**
     * startSetup calls this, and calling it again replaces the listener used by later purchase
     * calls.
     */
    public void createPurchaseListener() {
        purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    // The error text is passed to the dialog through the static
                    // LoginActivity.message. The return keeps purchase, which may be null on
                    // failure, from being read.
                    LoginActivity.message = activity.getResources().getString(R.string.purchase_error);
                    activity.showDialog(1);
                    return;
                }
                // A successful purchase of any other SKU is ignored.
                if (purchase.getSku().equals(SKU_PREMIUM)) {
                    // give user access to premium content and update the UI
                    UniversalTracker.logEvent("Billing", "target-group-action-" + DataDelegate.target_group, "go-pro-PROFIT-event");

                    UniversalTracker.logEvent("Billing", "Profit Location", "Upgrade to PRO from " + DataDelegate.canBuyHere);

                    double price = DataDelegate.priceInUSD;
                    String aff = "Unknown Source";
                    String installSource = activity.getSharedPreferences("PREFERENCES_STORAGE", Activity.MODE_PRIVATE).getString("install-source", null);
                    // The affiliation falls back to "Unknown Source" when install-source is
                    // missing or empty.
                    if (installSource != null && !installSource.equals("")) {
                        aff = installSource;
                    }
                    // Splits priceInUSD 70/30: for a price of 2.0, the transaction records 1.4 as
                    // revenue and 0.6 as tax, and the item below is logged at 1.4.
                    UniversalTracker.getGATracker().send(MapBuilder.createTransaction(purchase.getOrderId(), aff, price * 0.7, price * 0.3, 0.0, "USD").build());
                    UniversalTracker.getGATracker().send(MapBuilder.createItem(purchase.getOrderId(), "Remote Ripple PRO", "premium", "Upgrade", price * 0.7, 1L, "USD").build());

                    // Premium is stored only after the analytics events have been sent.
                    setAppPremium(true);
                }
            }
        };
    }

    private void startSetup() {
        // Every call creates a new IabHelper. The setup listener here only records whether billing
        // works; it does not query ownership.
        iabHelper = new IabHelper(activity, PUBLIC_KEY);
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                purchasingIsWorking = result.isSuccess();
                if (!result.isSuccess()) {
                    Log.e("RemoteRipple. Billing", "Problem setting up In-app Billing: " + result);
                    result.getResponse();
                } else {
                    Log.d("RemoteRipple. Billing", "In-app Billing has been set up: " + result);
                    purchasingIsWorking = true;
                }
            }
        };
        iabHelper.startSetup(onIabSetupFinishedListener);

        queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                if (result.isFailure()) {
                    // On failure, savedPremium can only switch premium on, never off.
                    if (savedPremium) {
                        setAppPremium(true);
                    }
                    checkedForPurchase = true;
                    return;
                }
                // The price string is saved whenever SKU details come back, before ownership is
                // checked.
                SkuDetails skuDetails = inventory.getSkuDetails(SKU_PREMIUM);
                if (skuDetails != null) {
                    savePrice(skuDetails.getPrice());
                }
                if (inventory.hasPurchase(SKU_PREMIUM)) {
                    setAppPremium(true);
                } else {
                    // Without a purchase, only test accounts are reset to savedPremium; for other
                    // accounts the stored flag is left unchanged.
                    if (DataDelegate.testAccount) {
                        setAppPremium(savedPremium);
                    }
                }
                checkedForPurchase = true;
            }
        };

        createPurchaseListener();
    }

    /**
     * Writes the price string both to preferences and to DataDelegate.price.
     */
    private void savePrice(String price) {
        SharedPreferences preferences = activity.getSharedPreferences("PREFERENCES_STORAGE", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("PREMIUM_PRICE", price);
        DataDelegate.price = price;

        editor.commit();
    }

    private void checkGPForPremium() {
        ArrayList<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(SKU_PREMIUM);
        try {
            // The extra SKU list makes the query return the premium SkuDetails that savePrice
            // uses. If another async operation is running, the exception is only logged and
            // checkedForPurchase is never set.
            iabHelper.queryInventoryAsync(true, additionalSkuList, null, queryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e("BillingHelper", "Could not check Google Play for owning PRO.");
        }
    }
}
