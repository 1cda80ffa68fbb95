/*
 * Shows a gray default password prompt in an activity. Submit hides the keyboard and broadcasts
 * the password with "cancel-password-extra" set to false. Cancel broadcasts only that flag, set to
 * true. Both paths then finish the activity. A focus listener on the field shows the soft keyboard
 * on focus and hides it otherwise. Receivers tell the two outcomes apart by the cancel flag.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.core.R;

/**
 * Activity presented as a password prompt. It returns its result through an in-process
 * "request-password-action" broadcast and then finishes.
 */
public class SSHPasswordDialog extends Activity {
    /**
     * Set to this activity in onCreate; the focus runnables and submitPassword read it, and these
     * run only after onCreate.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView; requesting one after the
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ssh_password_dialog);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.type_your_password_below);
        ((TextView) findViewById(R.id.info_text)).setTextColor(Color.GRAY);

        Button submitButton = (Button) findViewById(R.id.password_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.password_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel broadcast carries the flag but no password extra.
                Intent intent = new Intent("request-password-action");
                intent.putExtra("cancel-password-extra", true);
                LocalBroadcastManager.getInstance(SSHPasswordDialog.this).sendBroadcast(intent);
                // Finishing right after sending closes the prompt whatever the receiver does with
                // the result.
                finish();
            }
        });

        context = this;

        final EditText passwordText = (EditText) findViewById(R.id.password_text);
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus, enabled and focusable must all hold for the keyboard to be shown; every
                // other case hides it.
                if ( (hasFocus) && (passwordText.isEnabled()) && (passwordText.isFocusable()) ) {
                    // Posted so that the keyboard call runs after the focus change has been
                    // dispatched.
                    passwordText.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
                else {
                    passwordText.post(new Runnable() {
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                        }
                    });
                }
            }
        });
    }

    private void submitPassword() {
        // The text is read before the keyboard is hidden and the activity finishes, while the view
        // still exists.
        String password = ((EditText) findViewById(R.id.password_text)).getText().toString();

        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(findViewById(R.id.password_text).getWindowToken(), 0);

        Intent intent = new Intent("request-password-action");
        // Both extras are set, so a receiver can check the cancel flag first and then read the
        // password.
        intent.putExtra("cancel-password-extra", false);
        intent.putExtra("received-password-extra", password);
        // Names this app's package, and the broadcast stays in this process, since the extra
        // carries the password.
        intent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

}
