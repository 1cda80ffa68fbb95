/*
 * Prompts for a password in a dialog and reports the outcome through flags that the caller reads
 * after the dialog closes. onCreate shows any pending LoginActivity.message in green, or a gray
 * default prompt, and then clears that message. It also wires submit, cancel and a focus listener
 * that shows or hides the soft keyboard. Submitting stores the typed text in
 * DataDelegate.password, records the save checkbox, sets passwordSubmitted and dismisses.
 * Cancelling only dismisses, so passwordSubmitted stays false.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;
import com.ralrolor.core.utils.DataDelegate;

public class PasswordDialog extends Dialog {
    /**
     * Becomes true only through submitPassword, and each onCreate resets it to false.
     */
    private boolean passwordSubmitted;
    private boolean shouldSavePassword = false;

    public PasswordDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_dialog);

        // An empty message selects the default gray prompt; any other value is shown in green as a
        // notice from the login flow.
        if ("".equals(LoginActivity.message)) {
            ((TextView) findViewById(R.id.info_text)).setText(R.string.type_your_password_below);
            ((TextView) findViewById(R.id.info_text)).setTextColor(Color.GRAY);
        } else {
            ((TextView) findViewById(R.id.info_text)).setText(LoginActivity.message);
            ((TextView) findViewById(R.id.info_text)).setTextColor(Color.GREEN);
        }
        // Clearing the shared static message makes it appear only in the first dialog created
        // after it was set.
        LoginActivity.message = "";

        passwordSubmitted = false;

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
                dismiss();
            }
        });

        final EditText passwordText = (EditText) findViewById(R.id.password_text);
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The keyboard is requested only when the field gains focus and is enabled and
                // focusable; losing focus, or any other combination, hides it instead.
                if ( (hasFocus) && (passwordText.isEnabled()) && (passwordText.isFocusable()) ) {
                    // Posting runs the keyboard call from the view's message queue, after the
                    // focus change has finished being dispatched.
                    passwordText.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
                else {
                    passwordText.post(new Runnable() {
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager)
                                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                        }
                    });
                }
            }
        });

    }

    public boolean isPasswordSubmitted() {
        return passwordSubmitted;
    }

    public boolean isShouldSavePassword() {
        return shouldSavePassword;
    }

    /**
     * Reads the field and checkbox before dismissing, and hides the keyboard with the field's
     * window token while the view is still attached.
     */
    private void submitPassword() {
        String password = ((EditText) findViewById(R.id.password_text)).getText().toString();
        shouldSavePassword = ((CheckBox) findViewById(R.id.password_save_checkbox)).isChecked();
        // The password is handed over through a static field rather than a return value, so code
        // reading DataDelegate.password sees the latest submission.
        DataDelegate.password = password;
        passwordSubmitted = true;

        InputMethodManager keyboard = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(findViewById(R.id.password_text).getWindowToken(), 0);

        dismiss();
    }

}
