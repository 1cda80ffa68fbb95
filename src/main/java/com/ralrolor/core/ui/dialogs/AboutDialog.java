/*
 * Shows the app name and version and, for users who are neither premium nor promo, a buy button.
 * Clicking it records the wish to pay and dismisses the dialog, so whoever shows the dialog can
 * read isWantToPay() once it is closed.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.billing.BillingHelper;
import com.ralrolor.core.utils.DataDelegate;

/**
 * About dialog class.
 */
public class AboutDialog extends Dialog {

	private boolean wantToPay = false;
    private final BillingHelper billingHelper;

    public AboutDialog(Context context, BillingHelper billingHelper) {
        super(context, android.R.style.Theme_Dialog);
        // Has to be requested before onCreate sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.billingHelper = billingHelper;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // If the package lookup fails, neither text is set and the layout's defaults remain.
        try {
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            String remoteRippleName = getContext().getResources().getString(R.string.human_app_name);

            if (DataDelegate.premium || DataDelegate.promoUser) {
                remoteRippleName = remoteRippleName + " PRO";
            }
            final String remoteRippleVersion = getContext().getResources().getString(R.string.version_text) + " " + versionName;
            ((TextView) findViewById(R.id.dialog_title)).setText(remoteRippleName);
            ((TextView) findViewById(R.id.version)).setText(remoteRippleVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RemoteRipple. APP VERSION", "Could not get Remote Ripple version.");
        }
    }

    @Override
    protected void onStart() {
        // Reset on every showing, so a click from an earlier showing does not carry over.
        wantToPay = false;

        // The flags are read each time the dialog starts, so a later upgrade hides the row the
        // next time the dialog is shown.
        if (!DataDelegate.premium && !DataDelegate.promoUser) {
            findViewById(R.id.buy_button_row).setVisibility(View.VISIBLE);
            findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wantToPay = true;
                    dismiss();
                }
            });
        } else {
            findViewById(R.id.buy_button_row).setVisibility(View.GONE);
        }

        super.onStart();
    }

    public boolean isWantToPay() {
        return wantToPay;
    }
}
