/*
 * Lets a tester switch the global DataDelegate.premium flag on or off. Each button sets the flag
 * and closes the dialog, and other code then reads the new value.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralrolor.core.R;
import com.ralrolor.core.utils.DataDelegate;

/**
 * Debug purposes dialog class.
 */
public class DebugDialog extends Dialog {

    public DebugDialog(Context context) {
        super(context);
        setTitle("Who you are?");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which is why it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.debug_dialog);

        findViewById(R.id.debug_premium_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataDelegate.premium = true;
				dismiss();
				
			}
        });

        findViewById(R.id.debug_not_premium_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataDelegate.premium = false;
				dismiss();
				
			}
        });
    }
}
