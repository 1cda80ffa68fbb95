/*
 * Overrides only sleep of the paused-clock shadow, blocking the calling thread for the given time.
 */
package com.ralrolor.testutil;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock with a real SystemClock.sleep: the app's worker threads (its redraw and
 * password-wait loops) pause as on a device instead of spinning.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early, unlike Android's SystemClock.sleep, and stays set
			// as the thread's flag.
			Thread.currentThread().interrupt();
		}
	}
}
