/*
 * Creates and recycles RGB_565 bitmaps, reporting rowBytes times height to VMRuntime for each, so
 * every alloc needs a matching free.
 */
package com.ralrolor.core.backend.bitmap;

import android.graphics.Bitmap;

public class BitmapCreator {
	public static Bitmap alloc(final int dx, final int dy) {
		Bitmap bmp = Bitmap.createBitmap(dx, dy, Bitmap.Config.RGB_565);
		VMRuntime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
		return bmp;
	}

	public static void free(Bitmap bmp) {
		bmp.recycle();
		VMRuntime.trackFree(bmp.getRowBytes() * bmp.getHeight());
	}
}
