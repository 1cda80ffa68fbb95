/*
 * Suggests trying the SSH feature or buying PRO, logging an analytics event on show and on each
 * button. "Try it" sets DataDelegate.acceptedSSHDemo and stores "accepted-ssh-demo" in the same
 * "PREFERENCES_STORAGE" file the other dialogs use, while "Buy PRO" opens the store. Both buttons
 * then dismiss the dialog.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.billing.SimpleBillingHelper;
import com.ralrolor.core.utils.DataDelegate;

/**
 * Dialog suggests to try the SSH feature of the PRO version
 * or to buy PRO.
 */

public class TrySSHDialog extends Dialog {
	public TrySSHDialog(Context context) {
		super(context);
		// Requested before onCreate calls setContentView, as window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.try_ssh_dialog);
		UniversalTracker.logEvent("PRO Suggestion", "SSH Suggestion", "Try PRO dialog is shown");
		
		findViewById(R.id.try_it_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "SSH Suggestion", "Try it pressed");
		    	// The in-memory flag serves the current session; the synchronous commit below
		    	// keeps the choice across restarts.
		    	DataDelegate.acceptedSSHDemo = true;
				SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("accepted-ssh-demo", true);
				editor.commit();
		        dismiss();
			}
		});
		
		findViewById(R.id.buy_pro_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "SSH Suggestion", "Buy PRO pressed");
				SimpleBillingHelper.openPlayStore(getContext());
		        dismiss();
			}
		});
	}
}
