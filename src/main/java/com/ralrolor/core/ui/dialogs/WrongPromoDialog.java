/*
 * Lets the user retry a promo code after a failed one, or upgrade, or leave. A non-empty entry is
 * passed to Batch's unlock service. On success the PROMO_USER flag is stored and mirrored in
 * DataDelegate.promoUser, and the dialog closes. On failure the input is cleared and the dialog
 * stays open.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.ralrolor.core.R;
import com.ralrolor.core.billing.SimpleBillingHelper;
import com.ralrolor.core.utils.DataDelegate;

public class WrongPromoDialog extends Dialog {
	private Context context;
	private String suggestionText;

	public WrongPromoDialog(Context context) {
		// Delegates with a null suggestion text.
		this(context, null);
	}

	public WrongPromoDialog(Context context, String suggestionText) {
		super(context);
		this.context = context;
		this.suggestionText = suggestionText;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wrong_promo_dialog);

		findViewById(R.id.try_again_promo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String promoCode = ((TextView)findViewById(R.id.promo_code)).getText().toString();
				// Empty input is ignored and sends no redeem request.
				if (promoCode != null && !"".equals(promoCode))
					onCodeEntered(promoCode);
			}
		});

		findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other buttons, this one leaves the dialog open after opening the
				// store.
				SimpleBillingHelper.openPlayStore(context);
			}
		});

		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void onCodeEntered(String code) {
		Batch.Unlock.redeemCode(code, new BatchCodeListener() {
			@Override
			public void onRedeemCodeSuccess(String s, Offer offer) {
				SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PROMO_USER", true);
				// Stored synchronously and mirrored in memory; SpinnerAdapter treats promo users
				// like premium users and stops marking PRO-only qualities.
				editor.commit();
				DataDelegate.promoUser = true;

				dismiss();
			}

			// On failure only the field is cleared, so the user can type a new code; no message is
			// shown here.
			@Override
			public void onRedeemCodeFailed(String s, FailReason failReason, CodeErrorInfo codeErrorInfo) {
				((TextView)findViewById(R.id.promo_code)).setText("");
			}
		});
	}
}
