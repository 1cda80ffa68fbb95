/*
 * Shows the text held in the static LoginActivity.message. The title reads as an upgrade error
 * when that text equals the purchase-error string, and as a general error otherwise. Dismissing
 * clears the message. shouldReport is only stored for the caller.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;

/**
 * Dialog that show errors during connection establishing or some other problems.
 */
public class ExceptionDialog extends Dialog {

    private boolean shouldReport;

    public ExceptionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exception_dialog);
    }

    @Override
    protected void onStart() {
        // LoginActivity.message must be non-null here, since equals is called on it.
        if (LoginActivity.message.equals(getContext().getResources().getString(R.string.purchase_error))) {
            ((TextView) findViewById(R.id.dialog_title)).setText(R.string.upgrade_error);
        } else {
            ((TextView) findViewById(R.id.dialog_title)).setText(R.string.error);
        }
        ((TextView) findViewById(R.id.message_text)).setText(LoginActivity.message);

        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

		// Set in onStart, so it replaces any dismiss listener a caller attached before showing the
		// dialog.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				LoginActivity.message = "";
			}
		});
        super.onStart();
    }

    public boolean isShouldReport() {
        return shouldReport;
    }

    public void setShouldReport(boolean shouldReport) {
        this.shouldReport = shouldReport;
    }
}
