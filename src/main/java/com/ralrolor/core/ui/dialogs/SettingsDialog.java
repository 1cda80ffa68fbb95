/*
 * Lets the user choose image quality and encoding for the connection named by
 * DataDelegate.currentConnectionID. onCreate builds the two spinners, each with an adapter and a
 * listener that tracks its choice. onStart reads the stored settings from ConnectionsDBAdapter,
 * selects the matching positions and wires save and cancel. Saving writes the listeners' choices
 * to the database, to DataDelegate.currentImageQuality and to the ProtocolSettings passed in, then
 * fires that object's listeners. notifySpinner refreshes the quality list after onCreate has built
 * it.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.ui.spinners.CustomSpinner;
import com.ralrolor.core.ui.spinners.EncodingListener;
import com.ralrolor.core.ui.spinners.QualityListener;
import com.ralrolor.core.ui.spinners.SpinnerAdapter;
import com.ralrolor.core.ui.spinners.SpinnerItem;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.protocol.ProtocolSettings;

public class SettingsDialog extends Dialog {
    private CustomSpinner encodingSpinner;
    private Spinner qualitySpinner;
    private EncodingListener encodingListener;
    private QualityListener qualityListener;
    private ProtocolSettings settings;
    /**
     * The activity supplies the adapters' context and the resources used to build both item lists.
     */
    private Activity context;
    /**
     * Kept as a field so notifySpinner can refresh it; it stays null until onCreate runs, which
     * notifySpinner checks for.
     */
    private SpinnerAdapter qualityAdapter;

    public SettingsDialog(Activity context, ProtocolSettings settings) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setTitle(R.string.settings);
        this.settings = settings;
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dialog);
        UniversalTracker.logEvent("Settings", "Open/Tap", "Settings");

        qualitySpinner = (Spinner) findViewById(R.id.bit_per_pixel_spinner);
        // Returning false leaves the touch to the spinner so it still opens; only ACTION_DOWN is
        // logged, so one tap logs once.
        qualitySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Log.d("RemoteRipple. SettingsDialog", "Clicked on Quality Spinner");
                    UniversalTracker.logEvent("UX", "Open/Tap", "Image Quality");
                }
                return false;
            }
        });
        // onStart selects by fixed index, assuming auto, low, medium, high and ultra at positions
        // 0 to 4 of this list.
        qualityAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, SpinnerItem.populatePictureQualityList(context.getResources()));
        qualityListener = new QualityListener();
        qualitySpinner.setAdapter(qualityAdapter);
        qualitySpinner.setOnItemSelectedListener(qualityListener);


        encodingSpinner = (CustomSpinner) findViewById(R.id.choose_encoding_spinner);
        // onStart likewise assumes Tight, Hextile, ZRLE and Raw at positions 0 to 3 of this list.
        SpinnerAdapter encodingAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, SpinnerItem.populateEncodersList(context.getResources()));
        encodingSpinner.setAdapter(encodingAdapter);
        encodingListener = new EncodingListener();
        encodingSpinner.setOnItemSelectedListener(encodingListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every showing, so the spinners reflect the stored values and any unsaved choice
        // from an earlier showing is dropped.
        ConnectionsDBAdapter dbHelper = new ConnectionsDBAdapter(getContext());
        dbHelper.open();
        ConnectionItemSettings item = dbHelper.getConnectionItemSettings(DataDelegate.currentConnectionID);
        dbHelper.close();

        // The global current quality is overwritten with the stored value even if the user then
        // cancels.
        DataDelegate.currentImageQuality = item.getImageQuality();
        Log.d("Remote Ripple. Image Quality: ", ""+item.getImageQuality());
        // A quality outside these five cases leaves the spinner at whatever position it already
        // had.
        switch (DataDelegate.currentImageQuality) {
            case AUTO_QUALITY:
                qualitySpinner.setSelection(0);
                UniversalTracker.logEvent("Settings", "Start To Use", "Auto Quality");
                break;
            case LOW_QUALITY:
                qualitySpinner.setSelection(1);
                UniversalTracker.logEvent("Settings", "Start To Use", "Low Quality");
                break;
            case MEDIUM_QUALITY:
                qualitySpinner.setSelection(2);
                UniversalTracker.logEvent("Settings", "Start To Use", "Medium Quality");
                break;
            case HIGH_QUALITY:
                qualitySpinner.setSelection(3);
                UniversalTracker.logEvent("Settings", "Start To Use", "High Quality");
                break;
            case ULTRA_QUALITY:
                qualitySpinner.setSelection(4);
                UniversalTracker.logEvent("Settings", "Start To Use", "Ultra Quality");
                break;
        }

        int encoder = item.getEncoder();
        EncodingType encodingType;
        // An id that EncodingType.byId rejects is logged and treated as TIGHT, so the spinner
        // shows position 0.
        try {
            encodingType = EncodingType.byId(encoder);
        }catch (IllegalArgumentException e){
            Log.e("RemoteRipple. EncodingType.byId()",
                    "was id=" + encoder +
                            "; will id=" + EncodingType.TIGHT);
            encodingType = EncodingType.TIGHT;
        }
        // Any encoding type other than these four leaves the spinner selection unchanged.
        switch (encodingType) {
            case TIGHT:
                encodingSpinner.setSelection(0);
                UniversalTracker.logEvent("Settings", "Start To Use", "Tight");
                break;
            case HEXTILE:
                encodingSpinner.setSelection(1);
                UniversalTracker.logEvent("Settings", "Start To Use", "Hextile");
                break;
            case ZRLE:
                encodingSpinner.setSelection(2);
                UniversalTracker.logEvent("Settings", "Start To Use", "ZRLE");
                break;
            case RAW_ENCODING:
                encodingSpinner.setSelection(3);
                UniversalTracker.logEvent("Settings", "Start To Use", "RAW");
                break;
        }

        // Listeners are attached in onStart, so each showing replaces the previous ones rather
        // than adding more.
        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSettings();
                dismiss();
            }
        });
        findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Reads the choices from the two listeners rather than from the spinners, with the same TIGHT
     * fallback as onStart for an id that byId rejects.
     */
    private void saveSettings() {
        EncodingType encodingType;
        try {
            encodingType = EncodingType.byId(encodingListener.getEncoder());
        }catch (IllegalArgumentException e){
            Log.e("RemoteRipple. EncodingType.byId()",
                    "was id=" + encodingListener.getEncoder() +
                            "; will id=" + EncodingType.TIGHT);
            encodingType = EncodingType.TIGHT;
        }
        // Copy-rect is always enabled; the same value goes to the database and to the protocol
        // settings.
        boolean allowCopyRect = true;
        ConnectionsDBAdapter dbHelper = new ConnectionsDBAdapter(getContext());
        dbHelper.open();
        // The database is updated before the in-memory settings, so the stored row matches what
        // the listeners are told.
        dbHelper.updateConnectionItemSettings(DataDelegate.currentConnectionID,
                    encodingType.getId(),
                    allowCopyRect,
                    qualityListener.getImageQuality().getId());
        dbHelper.close();
        DataDelegate.currentImageQuality = qualityListener.getImageQuality();
        settings.setPreferredEncoding(encodingType);
        // When the chosen quality allows JPEG the value is 6, otherwise -6.
        settings.setJpegQuality(qualityListener.getImageQuality().isAllowJpeg() ? 6 : -6);
        settings.setAllowCopyRect(allowCopyRect);
        settings.setColorDepth(qualityListener.getImageQuality().getColorDepth());

        // notify listeners about the changed settings
        settings.fireListeners();
    }

    /**
     * Does nothing before onCreate has built the adapter. For premium or promo users it first
     * restores the adapter's remembered position, then redraws the list.
     */
    public void notifySpinner() {
        if(qualityAdapter!=null) {
            if(DataDelegate.premium || DataDelegate.promoUser)
                qualityAdapter.setRememberedPosition();
            qualityAdapter.notifyDataSetChanged();
        }
    }

}
