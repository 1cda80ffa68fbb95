/*
 * Holds the hot spot, size and position that the subclass draws from; it draws the image in
 * createNewCursorImage.
 */
package com.ralrolor.drawing;

/**
 * The cursor the client draws itself: its shape, from the Cursor pseudo-encoding, and its
 * position on the remote desktop.
 */
public abstract class SoftCursor {

	protected int hotX;
	protected int hotY;
	protected int x;
	protected int y;
	public int width;
	public int height;

	public SoftCursor(int hotX, int hotY, int width, int height) {
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = width;
		this.height = height;
	}

	/**
	 * Only stores the position; repainting is left to the caller.
	 */
	public void updatePosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Takes a new shape: width * height ARGB pixels, transparent where the bitmask is clear.
	 */
	public void createCursor(int[] cursorPixels, int hotX, int hotY, int width, int height) {
		// The fields are updated before the hook runs, so the subclass sees the new hot spot and
		// size there too.
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = width;
		this.height = height;
		createNewCursorImage(cursorPixels, hotX, hotY, width, height);
	}

	protected abstract void createNewCursorImage(int[] cursorPixels, int hotX, int hotY,
			int width, int height);
}
