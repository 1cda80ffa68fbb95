/*
 * Asks the user to buy the premium version and writes the price into the layout's text. Agreeing
 * logs an event and opens the store. Declining logs an event and cancels.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.billing.SimpleBillingHelper;
import com.ralrolor.core.utils.DataDelegate;

/**
 * Purchase premium dialog class.
 */
public class BuyPremiumDialog extends Dialog {

    private Context context;
    private String price;

    public BuyPremiumDialog(Context context) {
        super(context);
		this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences preferences = context.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
        price = DataDelegate.price;
        // A null or empty live price falls back to the stored "PREMIUM_PRICE", and to "$2.99" when
        // nothing is stored.
        if (DataDelegate.price == null || "".equals(DataDelegate.price)) {
				price = preferences.getString("PREMIUM_PRICE", "$2.99");
        }
        setCanceledOnTouchOutside(false);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_premium_dialog);
		final TextView buyPremuimText = (TextView) findViewById(R.id.buy_premium_text);
        // Removes only one trailing period, e.g. "$2.99." becomes "$2.99".
        if (price.endsWith(".")) {
            price = price.substring(0, price.length()-1);
        }
        // The layout text must contain the "|price|" placeholder; every occurrence of it is
        // replaced.
        buyPremuimText.setText(((String) buyPremuimText.getText()).replace("|price|", price));
		findViewById(R.id.yes_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "Buy PRO Dialog: Agree");
                SimpleBillingHelper.openPlayStore(context);
                dismiss();
            }
        });
		findViewById(R.id.no_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "Buy PRO Dialog: Cancel");
                // cancel() is used instead of dismiss(), so any cancel listener on the dialog also
                // runs.
                cancel();
            }
        });
	}
}
