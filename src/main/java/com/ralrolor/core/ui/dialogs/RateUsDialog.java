/*
 * Asks the user to rate the app and stores the answer in the "PREFERENCES_STORAGE" preferences.
 * Rate opens the store page, sets RATED_PREF and dismisses. Later writes nothing and cancels.
 * Never sets NEVER_RATE_PREF and cancels. Each button logs its own "Rate System" event through
 * UniversalTracker.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.utils.Utils;

public class RateUsDialog extends Dialog {

    public RateUsDialog(Activity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog does not close it, so the user has to pick a button or use
        // the back key.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_us_dialog);

        findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens this app's store page first, then records RATED_PREF, also on a device
                // with no store app. The dialog closes with dismiss(), so no cancel listener fires
                // on this path.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store app: nothing to open
                }
                SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Utils.RATED_PREF, true);
                // commit writes synchronously, so the flag is on disk before the dialog is
                // dismissed.
                editor.commit();
                UniversalTracker.logEvent("Rate System", "Open/Tap", "Rate Us Button");
                dismiss();
            }
        });

        findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UniversalTracker.logEvent("Rate System", "Open/Tap", "Rate Us Later Button");
                // Later records no preference, so whether the dialog is shown again depends only
                // on code outside this class.
                cancel();
            }
        });

        findViewById(R.id.never_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Never uses the same preferences file as Rate, and writes a separate flag so the
                // two answers stay distinguishable.
                SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Utils.NEVER_RATE_PREF, true);
                editor.commit();
                cancel();
                UniversalTracker.logEvent("Rate System", "Open/Tap", "Rate Us Never Button");
            }
        });

    }

}
