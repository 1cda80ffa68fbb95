/*
 * Asks whether to replace a stored connection entry and reports the answer through getReturnCode
 * once the dialog closes. onStart resets the code to DO_NOT_SAVE each time the dialog is shown.
 * Only the replace button sets REPLACE, so closing by the back key gives DO_NOT_SAVE.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralrolor.core.R;

public class ReplaceConnectionItemDialog extends Dialog {
    /**
     * REPLACE and DO_NOT_SAVE are the only values getReturnCode can return once the dialog has
     * started.
     */
    public final static int REPLACE = 43;
    public final static int DO_NOT_SAVE = 45;
    private String name;
    private String host;
    private int port;
    private int returnCode;

    public ReplaceConnectionItemDialog(Context context, String name, String host, int port) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.name = name;
        this.host = host;
        this.port = port;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.replace_connection_dialog);

        findViewById(R.id.replace_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                returnCode = REPLACE;

                dismiss();
            }
        });

        findViewById(R.id.do_not_save_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                returnCode = DO_NOT_SAVE;

                dismiss();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();

        // This default applies to every showing, including a reuse of the same instance after an
        // earlier REPLACE.
        returnCode = DO_NOT_SAVE;
    }

    public int getReturnCode() {
        return returnCode;
    }

}
