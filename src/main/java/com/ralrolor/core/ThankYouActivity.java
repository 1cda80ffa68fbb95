/*
 * Shows a thank-you page whose HTML comes from a string resource id given in the intent, with one
 * button to rate the app and one to close.
 */
package com.ralrolor.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ralrolor.core.utils.Utils;

public class ThankYouActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.thank_you_layout);

        // The extra holds a resource id, not text; when it is absent the promo thank-you string is
        // used, the same id SaleActivity sends.
        int htmlStringID = getIntent().getIntExtra("html-string-extra", R.string.thank_you_promo_html_string);

        WebView htmlContent = (WebView) findViewById(R.id.thank_you_html_content);
        htmlContent.getSettings().setDefaultTextEncodingName("utf-8");
        String htmlString = getResources().getString(htmlStringID);
        htmlContent.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

        // Kept as a Context so the listeners can start activities and read preferences through the
        // activity, not through the listener object.
        final Context activity = this;

        findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens this package's store listing through the market: scheme. RATED_PREF
                // is written after this call, also with no store app, and the screen then closes.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store app: nothing to open
                }
                SharedPreferences prefs = activity.getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so the flag is stored before finish closes the
                // screen.
                editor.putBoolean(Utils.RATED_PREF, true);
                editor.commit();
                finish();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing anything to preferences.
                finish();
            }
        });
    }
}
