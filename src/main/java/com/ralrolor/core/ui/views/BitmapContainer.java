/*
 * Immutable: the tile and its left and top offset, in framebuffer pixels, are fixed at
 * construction.
 */
package com.ralrolor.core.ui.views;

import android.graphics.Bitmap;

/**
 * One tile of the framebuffer and its offset in it, for remotes too large to draw as one bitmap.
 */
public class BitmapContainer {

	private final Bitmap bitmap;
	private final int left;
	private final int top;

	public BitmapContainer(Bitmap bitmap, int left, int top) {
		this.bitmap = bitmap;
		this.left = left;
		this.top = top;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
