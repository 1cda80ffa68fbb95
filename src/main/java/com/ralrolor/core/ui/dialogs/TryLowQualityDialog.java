/*
 * Offers a time-limited trial of 6-bit colour depth on a live connection, or a jump to the store,
 * choosing one of three layouts at creation time. onCreate ignores the type passed to the
 * constructor and picks it again from DataDelegate flags. It then fills title and text from the
 * enum, shows that type's buttons and, for a trial in progress, writes the trial end time into the
 * text. The button handlers change the connection settings, set DataDelegate session flags and
 * persist the trial start in "PREFERENCES_STORAGE" before dismissing. The connection must be
 * non-null for the "try it" and "continue demo" buttons to work.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.billing.SimpleBillingHelper;
import com.ralrolor.core.utils.DataDelegate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog suggests to use LOW Quality (6 bits)
 * Also you can try Premium during 24 hours.
 * 
 */

public class TryLowQualityDialog extends Dialog {
	/**
	 * Overwritten in onCreate from DataDelegate flags, so the constructor argument matters only
	 * until the dialog is created.
	 */
	private DemoDialogType type;
    private final Connection connection;
    private boolean shouldShowSaleActivity = false;

    public TryLowQualityDialog(Context context, DemoDialogType type, final Connection connection) {
		super(context);
		this.type = type;
		this.connection = connection;
		// Window features must be requested before content is set, so this runs here rather than
		// after setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.try_low_dialog);

        // An expired trial takes precedence over an accepted one, so a user who accepted and later
        // expired sees the finished layout.
        if (DataDelegate.expiredDemo) {
            type = DemoDialogType.TYPE_DEMO_FINISHED;
        } else if (DataDelegate.acceptedDemo) {
            type = DemoDialogType.TYPE_DEMO_PROGRESS;
        } else {
            type = DemoDialogType.TYPE_TRY_DEMO;
        }

		// Logged after the type is resolved, so the event reflects the layout actually shown.
		UniversalTracker.logEvent("PRO Suggestion", "Quality Suggestion", "Try PRO dialog is shown: " + type.getHumanReadable());
		
		((TextView) findViewById(R.id.dialog_title)).setText(type.getTitleId());
		((TextView) findViewById(R.id.dialog_textview)).setText(type.getTextId());
		
		// Each case sets all four buttons, since the layout's defaults aren't relied on; Buy PRO
		// is visible in every case.
		switch (type) {
		case TYPE_TRY_DEMO:
			findViewById(R.id.try_it_button).setVisibility(View.VISIBLE);
			findViewById(R.id.buy_pro_button).setVisibility(View.VISIBLE);
			findViewById(R.id.continue_demo_button).setVisibility(View.GONE);
			findViewById(R.id.cancel_button).setVisibility(View.GONE);
			break;
		case TYPE_DEMO_PROGRESS: {
			findViewById(R.id.try_it_button).setVisibility(View.GONE);
			findViewById(R.id.buy_pro_button).setVisibility(View.VISIBLE);
			findViewById(R.id.continue_demo_button).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_button).setVisibility(View.GONE);

            SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);

            // With no stored start, the trial is treated as starting now, so the text shows an end
            // 24 hours from the moment the dialog opens.
            final long demoStartTimestamp = prefs.getLong("accepted-demo-start-timestamp", System.currentTimeMillis());
            // 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening
            // to long.
            final long oneDayInMillis = 24 * 60 * 60 * 1000;
            Date date = new Date(demoStartTimestamp + oneDayInMillis);

            // Formats in the device's default time zone and locale, giving text shaped like
            // "yyyy-MM-dd HH:mm:ss".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String temp = sdf.format(date);

            // Replaces every "|date|" placeholder in the already set resource text; if the text
            // has none, it is left unchanged.
            String text = ((TextView)findViewById(R.id.dialog_textview)).getText().toString().replace("|date|", temp);

            ((TextView)findViewById(R.id.dialog_textview)).setText(text);
            break;
		}
		case TYPE_DEMO_FINISHED :
			findViewById(R.id.try_it_button).setVisibility(View.GONE);
			findViewById(R.id.buy_pro_button).setVisibility(View.VISIBLE);
			findViewById(R.id.continue_demo_button).setVisibility(View.GONE);
			findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);			
			break;
		}

		findViewById(R.id.try_it_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "Quality Suggestion", "Try it pressed");
				// Switches to 6-bit depth, notifies the settings listeners, then asks the
				// connection for a refresh so the new depth takes effect.
				connection.getSettings().setColorDepth(6);
				connection.getSettings().fireListeners();
				connection.sendRefresh();
				// Marks the trial as accepted for this session and clears the pending suggestion.
				DataDelegate.acceptedDemoInThisSession = true;
				DataDelegate.suggestedDemoInThisSession = false;

				SharedPreferences prefs = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("suggest-low-demo", true);
		        Calendar calendar = Calendar.getInstance(Locale.getDefault());
		        // Epoch milliseconds; the locale does not affect the value, only the calendar
		        // fields.
		        final long demoStartTimestamp = calendar.getTimeInMillis();
		        editor.putLong("accepted-demo-start-timestamp", demoStartTimestamp);
		        // commit writes synchronously, so the start time is stored before the dialog
		        // closes and is read back by the progress layout next time.
		        editor.commit();
		        // Keeps the in-memory flag in step with storage, so the next showing picks the
		        // progress layout unless the trial has expired.
		        DataDelegate.acceptedDemo = true;
		        dismiss();
			}
		});
		
		findViewById(R.id.buy_pro_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "Quality Suggestion", "Buy PRO pressed");
				UniversalTracker.logEvent("Billing", "Open/Tap", "Go to PRO page from Demo dialog");
                SimpleBillingHelper.openPlayStore(getContext());
                dismiss();
			}
		});

		findViewById(R.id.continue_demo_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "Quality Suggestion", "Continue Demo pressed");
				// Same settings change as "Try it", but the stored start time is untouched, so the
				// trial window keeps its original start.
				connection.getSettings().setColorDepth(6);
				connection.getSettings().fireListeners();
				connection.sendRefresh();
				DataDelegate.acceptedDemoInThisSession = true;
				DataDelegate.suggestedDemoInThisSession = false;
		        dismiss();
			}
		});
		
		
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UniversalTracker.logEvent("PRO Suggestion", "Quality Suggestion", "Cancel pressed");
		        // The reverse of the accept buttons: the session is marked as not accepted and the
		        // suggestion as still pending.
		        DataDelegate.acceptedDemoInThisSession = false;
		        DataDelegate.suggestedDemoInThisSession = true;
		        dismiss();
			}
		});
		
	}
	
	public boolean isShouldShowSaleActivity() {
		return shouldShowSaleActivity;
	}

    /**
     * Each constant pairs title and text string resources with a label used only in the analytics
     * event.
     */
    public static enum DemoDialogType {
        TYPE_TRY_DEMO(R.string.try_demo_title, R.string.try_demo_text, "Try Demo suggestion"),
        TYPE_DEMO_PROGRESS(R.string.demo_in_progress_title, R.string.demo_in_progress_text, "Demo in progress"),
        TYPE_DEMO_FINISHED(R.string.demo_is_finished_title, R.string.demo_is_finished_text, "Demo is expired");

        private int titleId;
        private int textId;
        private String humanReadable;

        DemoDialogType(int titleId, int textId, String humanReadable) {
            this.titleId = titleId;
            this.textId = textId;
            this.humanReadable = humanReadable;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getTextId() {
            return textId;
        }

        public String getHumanReadable() {
            return humanReadable;
        }
    }

}
