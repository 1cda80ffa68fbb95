/*
 * Runs on a background thread and, every 1.5 seconds, posts a view invalidation to the UI thread
 * while the view stays in touch mode; otherwise it stops itself.
 */
package com.ralrolor.core.backend.bitmap;

import android.os.SystemClock;
import android.view.View;

public class InvalidateThread implements Runnable {
    /**
     * The flag is volatile so that stop() called from another thread is seen, though the loop
     * notices it only after its current sleep ends.
     */
    private volatile boolean isRunning = true;
    private final View view;
    
	public InvalidateThread(View view) {
        this.view = view;
	}

    @Override
    public void run() {
        while(isRunning) {
            SystemClock.sleep(1500L);
	        if (view.isInTouchMode()) {
		        view.post(invalidateRunnable);
	        } else {
				stop();
	        }
        }
    }

    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

    public void stop() {
        isRunning = false;
    }

}
