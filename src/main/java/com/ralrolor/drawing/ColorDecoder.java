/*
 * Reads pixels in three wire layouts, plain, ZRLE compact and Tight, and maps them to opaque ARGB.
 * Every layout is chosen once, in the constructor, from the PixelFormat.
 */
package com.ralrolor.drawing;

import com.ralrolor.rfb.encoding.PixelFormat;

/**
 * Turns pixels of a true-colour PixelFormat into opaque 0xFFRRGGBB colours.
 */
public class ColorDecoder {

	public final int bytesPerPixel;
	/**
	 * Size of a ZRLE CPIXEL.
	 */
	public final int bytesPerCPixel;
	/**
	 * Size of a Tight TPIXEL.
	 */
	public final int bytesPerPixelTight;
	public final int redMax;
	public final int greenMax;
	public final int blueMax;
	public final int redShift;
	public final int greenShift;
	public final int blueShift;
	public final boolean bigEndian;
	/**
	 * 8 when a 3-byte CPIXEL holds the most significant bytes of the pixel, else 0.
	 */
	private final int compactShift;

	public ColorDecoder(PixelFormat pixelFormat) {
		bytesPerPixel = pixelFormat.bitsPerPixel / 8;
		redMax = pixelFormat.redMax;
		greenMax = pixelFormat.greenMax;
		blueMax = pixelFormat.blueMax;
		redShift = pixelFormat.redShift;
		greenShift = pixelFormat.greenShift;
		blueShift = pixelFormat.blueShift;
		bigEndian = pixelFormat.bigEndian;
		// Only 32 bits per pixel, depth 24 and 8-bit components allow the 3-byte compact forms, as
		// PixelFormat.forColorDepth gives for its default depth.
		if (pixelFormat.bitsPerPixel == 32 && pixelFormat.depth == 24 && pixelFormat.trueColour
				&& redMax == 255 && greenMax == 255 && blueMax == 255) {
			bytesPerCPixel = 3;
			bytesPerPixelTight = 3;
		} else {
			bytesPerCPixel = bytesPerPixel;
			bytesPerPixelTight = bytesPerPixel;
		}
		// Example: shifts 16, 8 and 0 give 0, so the three bytes are the low ones; shifts 24, 16
		// and 8 give 8, which moves the three bytes into the top of the pixel.
		compactShift = Math.max(redShift, Math.max(greenShift, blueShift)) > 16 ? 8 : 0;
	}

	/**
	 * A PIXEL of bytesPerPixel bytes.
	 */
	public int getColor(byte[] buf, int offset) {
		return convert(readPixel(buf, offset, bytesPerPixel));
	}

	/**
	 * A ZRLE CPIXEL of bytesPerCPixel bytes.
	 */
	public int getCompactColor(byte[] buf, int offset) {
		if (bytesPerCPixel != 3) {
			return getColor(buf, offset);
		}
		return convert(readPixel(buf, offset, 3) << compactShift);
	}

	/**
	 * A Tight TPIXEL of bytesPerPixelTight bytes; three bytes are red, green, blue.
	 */
	public int getTightColor(byte[] buf, int offset) {
		if (bytesPerPixelTight != 3) {
			return getColor(buf, offset);
		}
		// Takes the bytes as red, green, blue directly and ignores the shifts and maximums.
		return 0xff000000 | (buf[offset] & 0xff) << 16 | (buf[offset + 1] & 0xff) << 8
				| buf[offset + 2] & 0xff;
	}

	private int readPixel(byte[] buf, int offset, int length) {
		int pixel = 0;
		for (int i = 0; i < length; i++) {
			int b = buf[offset + i] & 0xff;
			// Example: bytes 0x11, 0x22, 0x33 read as 0x112233 when big-endian and as 0x332211
			// when little-endian.
			pixel = bigEndian ? pixel << 8 | b : pixel | b << 8 * i;
		}
		return pixel;
	}

	/**
	 * Scales each component from 0..max to 0..255.
	 */
	private int convert(int pixel) {
		// Example in 5-6-5: a red field of 31 gives 255, and 16 gives 16 * 255 / 31 = 131, with
		// the remainder dropped.
		int r = (pixel >>> redShift & redMax) * 255 / redMax;
		int g = (pixel >>> greenShift & greenMax) * 255 / greenMax;
		int b = (pixel >>> blueShift & blueMax) * 255 / blueMax;
		return 0xff000000 | r << 16 | g << 8 | b;
	}
}
