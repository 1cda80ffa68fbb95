/*
 * Offers a premium purchase in a dialog showing the caller's text, or the layout's own text when
 * the text is null. Creating the dialog sets DataDelegate.doNotProposePRO and stores the current
 * time in "PREFERENCES_STORAGE" under "last_time_asked_about_copy_paste", whichever button is then
 * used. Agreeing logs an event and starts SaleActivity with "show-sale-first-time" set to true,
 * then dismisses. Declining logs an event and cancels.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.SaleActivity;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.utils.DataDelegate;

public class SuggestFeatureDialog extends Dialog {
    private String text;
    private boolean shouldShowSaleActivity = false;

    public SuggestFeatureDialog(Context context, String text) {
        super(context);
        this.text = text;
        shouldShowSaleActivity = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggest_feature_layout);

        // The flag is set as soon as the dialog is created, so declining or closing it without
        // tapping a button still counts.
        DataDelegate.doNotProposePRO = true;
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode as the other dialogs'
        // preferences.
        SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Milliseconds since the epoch, rewritten on every creation; commit saves it
        // synchronously.
        editor.putLong("last_time_asked_about_copy_paste", System.currentTimeMillis());
        editor.commit();


        TextView buyPROText = (TextView)findViewById(R.id.buy_premium_text);
        if (text!=null)
            buyPROText.setText(text);

        findViewById(R.id.yes_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "Suggest Feature Dialog: Agree");
                // The sale page is started from the dialog's own context, and the dialog is
                // dismissed only after the start call returns.
                Intent salePageIntent = new Intent(getContext(), SaleActivity.class);
                salePageIntent.putExtra("show-sale-first-time", true);
                getContext().startActivity(salePageIntent);

                dismiss();
            }
        });

        findViewById(R.id.no_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UniversalTracker.logEvent("Billing", "Open/Tap", "Suggest Feature Dialog: Cancel");
                shouldShowSaleActivity = false;
                cancel();
            }
        });
    }

    public boolean isShouldShowSaleActivity() {
        return shouldShowSaleActivity;
    }

}
