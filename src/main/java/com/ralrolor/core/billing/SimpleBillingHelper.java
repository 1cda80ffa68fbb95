/*
 * Opens the store app's page for this package with an ACTION_VIEW intent; the address is built
 * from context.getPackageName().
 */
package com.ralrolor.core.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to this app's page in the store, where the PRO upgrade is bought.
 */
public class SimpleBillingHelper {

    public static void openPlayStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
