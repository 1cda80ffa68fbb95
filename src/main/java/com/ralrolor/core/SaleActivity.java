/*
 * Shows an upgrade offer screen whose HTML text has its price tag filled in from a cached or
 * stored price, and lets the user start a purchase, decline, or redeem a promo code through Batch
 * Unlock. The "show-sale-first-time" extra picks the simpler layout and hides the opt-out
 * checkbox, and declining with the box ticked stores "dont-show-sale". A successful redemption
 * records the promo state in preferences and in DataDelegate.promoUser, then replaces this screen
 * with ThankYouActivity; onWindowFocusChanged makes the same switch whenever that flag is already
 * set. The BillingHelper made in onCreate receives activity results and is disposed in onDestroy.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.billing.BillingHelper;
import com.ralrolor.core.billing.SimpleBillingHelper;
import com.ralrolor.core.ui.dialogs.WrongPromoDialog;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;

public class SaleActivity extends Activity {

    /**
     * Token inside the three HTML string resources; parsePrice swaps every occurrence of it for
     * the price.
     */
    private static final String PRICE_REPLACEABLE_TAG = "|price|";
    /**
     * Sent as the analytics screen name in onStart; it is not the one label UniversalTracker
     * treats specially, so no referrer data is sent from this screen.
     */
    private static final String SCREEN_LABEL = "About PRO";
    /**
     * Created in onCreate and released in onDestroy; onActivityResult forwards every result to it.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.billingHelper = new BillingHelper(this);

        // The extra defaults to false when missing, so a caller that doesn't set it gets the
        // complex layout with the checkbox.
        boolean isFirstTime = getIntent().getBooleanExtra("show-sale-first-time", false);
        if (isFirstTime) {
            setContentView(R.layout.sale_layout);
        } else {
            setContentView(R.layout.sale_layout_complex);
        }
        // All three web views and the checkbox are looked up whichever layout was chosen, so both
        // layouts must define these ids, or the calls below fail on a null view.
        WebView mainSellLayout = (WebView) findViewById(R.id.sale_web_view);
        WebView footerForSale = (WebView) findViewById(R.id.sale_text_footer);
        WebView footerRegular = (WebView) findViewById(R.id.selling_text_footer);

        // setup web views
        mainSellLayout.getSettings().setDefaultTextEncodingName("utf-8");
        footerForSale.getSettings().setDefaultTextEncodingName("utf-8");
        footerRegular.getSettings().setDefaultTextEncodingName("utf-8");

        // Each resource goes through parsePrice before loading, so no price token reaches the
        // page.
        String mainSellLayoutHTML = parsePrice(getResources().getString(R.string.main_sell_text));
        mainSellLayout.loadDataWithBaseURL(null, mainSellLayoutHTML, "text/html", "utf-8", null);
        String footerForSaleHTML = parsePrice(getResources().getString(R.string.footer_for_sale));
        footerForSale.loadDataWithBaseURL(null, footerForSaleHTML, "text/html", "utf-8", null);
        String footerRegularHTML= parsePrice(getResources().getString(R.string.footer_regular));
        footerRegular.loadDataWithBaseURL(null, footerRegularHTML, "text/html", "utf-8", null);

        final CheckBox dontShowCheckBox = (CheckBox) findViewById(R.id.dont_show_checkbox);

        // hide "don't show me this again" checkbox
        if (isFirstTime) {
            dontShowCheckBox.setVisibility(View.GONE);
        }

        // show proper footer based on sale time
        if(!Utils.isSaleTime()) {
            footerForSale.setVisibility(View.GONE);
            footerRegular.setVisibility(View.VISIBLE);
        }

        // Captured because inside the anonymous listeners this refers to the listener, not the
        // activity.
        final Activity activity = this;

        findViewById(R.id.yes_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "GO PRO Button");
                SimpleBillingHelper.openPlayStore(activity);
            }
        });

        findViewById(R.id.no_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "No Thanks Button");

                // The opt-out flag is written only on this path, and commit writes it
                // synchronously before finish closes the screen.
                if (dontShowCheckBox.isChecked()) {
                    SharedPreferences prefs = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dont-show-sale", true);
                    editor.commit();
                }
                finish();
            }
        });

        findViewById(R.id.try_again_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The promo field is read at tap time, so an empty field still sends an empty
                // string to redeemCode.
                onCodeEntered(((TextView) findViewById(R.id.promo_code)).getText().toString());
            }
        });
    }


    protected void onStart() {
        super.onStart();
        UniversalTracker.onStart(this, SCREEN_LABEL);
    }

    protected void onStop() {
        super.onStop();
        UniversalTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        this.billingHelper.dispose();
        super.onDestroy();
    }

    /**
     * Runs on every focus change, including when the screen first gains focus, so a user already
     * marked as promo is sent straight on to the thank-you screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // if promo code entered
        if (DataDelegate.promoUser) {
            finish();
            Intent intent = new Intent(getApplicationContext(), ThankYouActivity.class);
            // Passes a resource id, which ThankYouActivity reads with getIntExtra and resolves to
            // HTML itself.
            intent.putExtra("html-string-extra", R.string.thank_you_promo_html_string);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the billing helper, and the screen then closes whatever the request
        // code or outcome.
        this.billingHelper.handleActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Picks the price in this order: DataDelegate.price if non-empty, else the stored
     * "PREMIUM_PRICE", else "$2.99". A trailing dot is cut once, so a cached "4.99." becomes
     * "4.99" and "4.99.." becomes "4.99.".
     */
    private String parsePrice(String text) {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
        String price = DataDelegate.price;

        if (DataDelegate.price == null || "".equals(DataDelegate.price))
            price = prefs.getString("PREMIUM_PRICE", "$2.99");

        // Covers a stored value that is itself empty, since the getString default applies only
        // when the key is absent.
        if (price == null || "".equals(price))
            price = "$2.99";

        if (price.endsWith(".")) {
            price = price.substring(0, price.length() - 1);
        }

        // String.replace swaps every occurrence; text without the tag comes back unchanged.
        return text.replace(PRICE_REPLACEABLE_TAG, price);
    }

    /**
     * The result arrives later in one of the two listener callbacks, which call this activity's
     * finish, findViewById and startActivity.
     */
    private void onCodeEntered(String code) {

        final Activity activity = this;
        Batch.Unlock.redeemCode(code, new BatchCodeListener() {

            @Override
            public void onRedeemCodeSuccess(String redeemedCode, Offer offer) {
                SharedPreferences prefs = activity.getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Persisted so the promo state outlives the process; the static flag set next lets
                // onWindowFocusChanged react within this run.
                editor.putBoolean("PROMO_USER", true);
                editor.commit();

                DataDelegate.promoUser = true;

                // finish only schedules the close, so the startActivity call after it still opens
                // the thank-you screen.
                finish();
                Intent intent = new Intent(getApplicationContext(), ThankYouActivity.class);
                intent.putExtra("html-string-extra", R.string.thank_you_promo_html_string);
                startActivity(intent);
            }

            @Override
            public void onRedeemCodeFailed(String redeemedCode, FailReason reason, CodeErrorInfo errorInfo) {
                ((TextView) findViewById(R.id.promo_code)).setText("");
                onWrongCode();
            }

        });
    }

    private void onWrongCode() {
        Dialog dialog = new WrongPromoDialog(this);
        dialog.show();
    }
}
