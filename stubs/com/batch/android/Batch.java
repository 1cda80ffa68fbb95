/*
 * Stand-in for the Batch promo-code service. No code is ever valid here: every redeemCode call is
 * refused through the listener's onRedeemCodeFailed, posted to the main looper as the service
 * answers later on the UI thread (the callers touch views and show dialogs in it).
 */
package com.batch.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Batch {

    private Batch() {
    }

    public static final class Unlock {

        private Unlock() {
        }

        public static void redeemCode(final String code, final BatchCodeListener listener) {
            Log.d("Batch stand-in", "refusing promo code \"" + code + "\"");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onRedeemCodeFailed(code, FailReason.INVALID_CODE, new CodeErrorInfo());
                }
            });
        }
    }
}
