/*
 * Keeps a running byte total that is changed only by these calls and read only in the log lines.
 */
package com.ralrolor.core.backend.bitmap;

import android.util.Log;

/**
 * Keeps a count of the bytes of framebuffer bitmaps that BitmapCreator reports, and logs it.
 */
public class VMRuntime {
	private static long trackedBytes = 0;

	/**
	 * synchronized, so reports from different threads do not lose updates to the shared total.
	 */
	public static synchronized void trackAlloc(long size) {
		trackedBytes += size;
		Log.d("RemoteRipple. VMRuntime", "alloc " + size + " bytes, tracked " + trackedBytes);
	}

	public static synchronized void trackFree(long size) {
		trackedBytes -= size;
		Log.d("RemoteRipple. VMRuntime", "free " + size + " bytes, tracked " + trackedBytes);
	}
}
