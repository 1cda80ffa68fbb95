/*
 * Holds the fields of the structure, builds a true-colour format for a requested depth and writes
 * it in wire order.
 */
package com.ralrolor.rfb.encoding;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * The PIXEL_FORMAT structure of RFC 6143, section 7.4. This client always asks for true colour.
 */
public class PixelFormat {

	public int bitsPerPixel;
	public int depth;
	public boolean bigEndian;
	public boolean trueColour;
	public int redMax;
	public int greenMax;
	public int blueMax;
	public int redShift;
	public int greenShift;
	public int blueShift;

	/**
	 * 6 gives 8 bits per pixel with two bits per colour, 16 gives 16 bits per pixel in 5-6-5, and
	 * anything else 32 bits per pixel with depth 24, all little-endian.
	 */
	public static PixelFormat forColorDepth(int colorDepth) {
		PixelFormat pf = new PixelFormat();
		pf.trueColour = true;
		pf.bigEndian = false;
		// Example: 6 puts red in bits 4-5, green in 2-3 and blue in 0-1 of the byte, so the top
		// two bits stay unused.
		if (colorDepth == 6) {
			pf.bitsPerPixel = 8;
			pf.depth = 6;
			pf.redMax = pf.greenMax = pf.blueMax = 3;
			pf.redShift = 4;
			pf.greenShift = 2;
			pf.blueShift = 0;
		} else if (colorDepth == 16) {
			pf.bitsPerPixel = 16;
			pf.depth = 16;
			pf.redMax = 31;
			pf.greenMax = 63;
			pf.blueMax = 31;
			pf.redShift = 11;
			pf.greenShift = 5;
			pf.blueShift = 0;
		} else {
			// Example: the colour is 0x00RRGGBB in a little-endian 32-bit word, so the wire bytes
			// are blue, green, red, then 0; ColorDecoder treats this format as having 3-byte
			// compact pixels.
			pf.bitsPerPixel = 32;
			pf.depth = 24;
			pf.redMax = pf.greenMax = pf.blueMax = 255;
			pf.redShift = 16;
			pf.greenShift = 8;
			pf.blueShift = 0;
		}
		return pf;
	}

	/**
	 * Writes the 16 bytes of the structure.
	 */
	public void write(Transport transport) throws TransportException {
		// Four single bytes, three 16-bit maximums, three shift bytes and three padding bytes make
		// the 16 bytes.
		transport.writeByte(bitsPerPixel)
			.writeByte(depth)
			.writeByte(bigEndian ? 1 : 0)
			.writeByte(trueColour ? 1 : 0)
			.writeInt16(redMax)
			.writeInt16(greenMax)
			.writeInt16(blueMax)
			.writeByte(redShift)
			.writeByte(greenShift)
			.writeByte(blueShift)
			.zero(3);
	}
}
