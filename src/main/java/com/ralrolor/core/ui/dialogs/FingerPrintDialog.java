/*
 * Asks the user to accept or reject a fingerprint passed in the starting intent. The intent's
 * state value chooses between a changed message and a new message. Accepting stores the
 * fingerprint for the current connection and sends a local "finger-print-action" broadcast whose
 * boolean extra is true. Denying sends the same broadcast with false. Both then finish the
 * activity.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.backend.ssh.SSHTunnelService;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.utils.DataDelegate;

/**
 * Finger print dialog class.
 */
public class FingerPrintDialog extends Activity {

    private String fingerPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.finger_print_dialog);

        // The starting intent must carry extras, including "finger-print" and
        // "finger-print-state". A state matching neither constant leaves the layout's default
        // text.
        Bundle bundle = getIntent().getExtras();
        fingerPrint = bundle.getString("finger-print");
        int dialogType = bundle.getInt("finger-print-state");
        switch (dialogType) {
            // fingerprint changed
            case SSHTunnelService.FINGER_PRINT_CHANGED:
                ((TextView) findViewById(R.id.fingerprint_changed_or_new_text)).setText(R.string.fingerprintChangedText);
                break;
            // new fingerprint
            case SSHTunnelService.FINGER_PRINT_NEW:
                ((TextView) findViewById(R.id.fingerprint_changed_or_new_text)).setText(R.string.fingerprintNewText);
                break;
        }

        ((TextView) findViewById(R.id.fingerprint_text)).setText(fingerPrint);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deny();
            }
        });
    }

    private void accept() {
        // Saved before the broadcast, so a receiver handling acceptance can already find the
        // fingerprint stored under DataDelegate.currentConnectionID.
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
        dbAdapter.open();
        dbAdapter.saveFingerprint(DataDelegate.currentConnectionID, fingerPrint);
        dbAdapter.close();
        Intent intent = new Intent("finger-print-action");
        intent.putExtra("finger-print-action-accept", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Nothing is saved on denial. Leaving the screen by any other route sends no broadcast at all.
     */
    private void deny() {
        Intent intent = new Intent("finger-print-action");
        intent.putExtra("finger-print-action-accept", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

}
