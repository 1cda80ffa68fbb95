/*
 * Decoders turn wire pixels into colours through the shared ColorDecoder and hand them to the
 * drawing methods of a concrete subclass. initColorDecoder must run before getPixelColor or
 * getCompactPixelColor, since both read colorDecoder.
 */
package com.ralrolor.drawing;

import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;

/**
 * The framebuffer the decoders draw into. Colours passed to the draw methods are 0xFFRRGGBB.
 */
public abstract class Renderer {

	/**
	 * Set by the subclass; the getters only return them.
	 */
	protected int width;
	protected int height;
	public ColorDecoder colorDecoder;
	public SoftCursor cursor;

	protected abstract void init(int width, int height, PixelFormat pixelFormat);

	/**
	 * Called again when the pixel format changes, which replaces the decoder for the pixels that
	 * follow.
	 */
	public void initColorDecoder(PixelFormat pixelFormat) {
		colorDecoder = new ColorDecoder(pixelFormat);
	}

	public int getPixelColor(byte[] buf, int offset) {
		return colorDecoder.getColor(buf, offset);
	}

	public int getCompactPixelColor(byte[] buf, int offset) {
		return colorDecoder.getCompactColor(buf, offset);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * width * height PIXELs from the start of data.
	 */
	public abstract void drawBytes(byte[] data, int x, int y, int width, int height);

	/**
	 * width * height CPIXELs from offset; returns the bytes used.
	 */
	public abstract int drawCompactBytes(byte[] buffer, int offset, int x, int y, int width,
			int height);

	public abstract void drawColoredBitmap(int[] colors, int x, int y, int width, int height);

	/**
	 * width * height TPIXELs from offset; returns the bytes used.
	 */
	public abstract int drawTightBytes(byte[] buffer, int offset, int x, int y, int width,
			int height);

	/**
	 * Each pixel takes three bytes, red, green and blue, with no pixel-format conversion.
	 */
	public abstract void drawUncaliberedRGBLine(byte[] data, int x, int y, int width);

	/**
	 * palette holds paletteSize colours; bytes holds the palette indexes of the pixels of rect.
	 */
	public abstract void drawBytesWithPalette(byte[] bytes, FramebufferUpdateRectangle rect,
			int[] palette, int paletteSize);

	public abstract void drawJpegImage(byte[] data, int offset, int length,
			FramebufferUpdateRectangle rect);

	/**
	 * Copies the area of the same size at srcX, srcY to rect.
	 */
	public abstract void copyRect(int srcX, int srcY, FramebufferUpdateRectangle destRect);

	public abstract void fillRect(int color, FramebufferUpdateRectangle rect);

	public abstract void fillRect(int color, int x, int y, int width, int height);
}
