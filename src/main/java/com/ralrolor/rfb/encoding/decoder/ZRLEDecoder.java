/*
 * Decodes ZRLE rectangles in two stages. decode first inflates the rectangle's whole zlib block
 * into buffer, then walks it tile by tile, turning each subencoding into raw, solid,
 * packed-palette or run-length pixels. Packed and RLE tiles are expanded into colors and drawn
 * with drawColoredBitmap, while raw and solid tiles go straight to the renderer. readPalette fills
 * the shared palette and returns the next read position. The inflater, buffer, colors and palette
 * are reused for every rectangle, so calls must not overlap.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * ZRLE encoding (RFC 6143, 7.7.6): zlib data, one stream for the whole connection, holding 64x64
 * tiles left to right and top to bottom.
 */
public class ZRLEDecoder extends Decoder {

	private static final int TILE_SIZE = 64;

	/**
	 * One stream for the whole connection; its history must carry over, so it is never reset.
	 */
	private final Inflater inflater = new Inflater();
	/**
	 * Sized for one 64x64 tile of 4-byte pixels plus its subencoding byte; grown by doubling and
	 * never shrunk.
	 */
	private byte[] buffer = new byte[TILE_SIZE * TILE_SIZE * 4 + 1];
	/**
	 * Expanded colours of one tile, row by row; only the first tw * th entries are used.
	 */
	private final int[] colors = new int[TILE_SIZE * TILE_SIZE];
	/**
	 * Palette RLE tiles have up to 127 colours (subencoding 255 minus 128) and packed tiles up to
	 * 16.
	 */
	private final int[] palette = new int[128];

	@Override
	public void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException {
		// An unsigned 32-bit count of the zlib bytes that follow.
		int length = (int) transport.readUInt32();
		byte[] zlibData = transport.readBytes(length);
		inflater.setInput(zlibData, 0, length);
		// Each rectangle's zlib data is flushed by the server, so all of it can be inflated now.
		int size = 0;
		try {
			while (true) {
				// A full buffer may mean more output is waiting, so it is doubled before the next
				// call.
				if (size == buffer.length)
					buffer = Arrays.copyOf(buffer, buffer.length * 2);
				int n = inflater.inflate(buffer, size, buffer.length - size);
				size += n;
				// The loop ends only when inflate produced nothing while it had room, meaning the
				// input is used up.
				if (n == 0 && size < buffer.length)
					break;
			}
		} catch (DataFormatException e) {
			throw new TransportException(e);
		}

		// Every CPIXEL read advances idx by this size.
		int bytesPerCPixel = renderer.colorDecoder.bytesPerCPixel;
		int idx = 0;
		for (int ty = rect.y; ty < rect.y + rect.height; ty += TILE_SIZE) {
			// Tiles are clipped at the right and bottom: a 150-wide rectangle gives tiles 64, 64
			// and 22 wide.
			int th = Math.min(TILE_SIZE, rect.y + rect.height - ty);
			for (int tx = rect.x; tx < rect.x + rect.width; tx += TILE_SIZE) {
				int tw = Math.min(TILE_SIZE, rect.x + rect.width - tx);
				int subencoding = buffer[idx++] & 0xff;
				if (subencoding == 0) {
					// drawCompactBytes returns how many buffer bytes it consumed.
					idx += renderer.drawCompactBytes(buffer, idx, tx, ty, tw, th);
				} else if (subencoding == 1) {
					renderer.fillRect(renderer.getCompactPixelColor(buffer, idx),
							tx, ty, tw, th);
					idx += bytesPerCPixel;
				} else if (subencoding <= 16) {
					// packed palette: 1, 2 or 4 bits a pixel, each row padded to a whole byte
					int paletteSize = subencoding;
					idx = readPalette(renderer, paletteSize, idx);
					// Example: 2 colours use 1 bit, 3 or 4 use 2 bits, 5 to 16 use 4 bits.
					int bits = paletteSize == 2 ? 1 : paletteSize <= 4 ? 2 : 4;
					int mask = (1 << bits) - 1;
					int i = 0;
					for (int y = 0; y < th; y++) {
						int shift = 8;
						for (int x = 0; x < tw; x++) {
							shift -= bits;
							// Pixels are taken from the high bits down; with 4 bits and tw = 5, a
							// row uses 3 bytes and the last is half used.
							colors[i++] = palette[buffer[idx] >> shift & mask];
							if (shift == 0) {
								shift = 8;
								idx++;
							}
						}
						// A partly used byte at the end of a row is skipped, so the next row
						// starts on a fresh byte.
						if (shift != 8)
							idx++;
					}
					renderer.drawColoredBitmap(colors, tx, ty, tw, th);
				} else if (subencoding == 128) {
					// plain RLE: a CPIXEL then a run length
					int i = 0;
					while (i < tw * th) {
						int color = renderer.getCompactPixelColor(buffer, idx);
						idx += bytesPerCPixel;
						// The run is 1 plus the following bytes, continuing while a byte is 255:
						// bytes 255, 10 give 266.
						int run = 1;
						int b;
						do {
							b = buffer[idx++] & 0xff;
							run += b;
						} while (b == 255);
						Arrays.fill(colors, i, i + run, color);
						i += run;
					}
					renderer.drawColoredBitmap(colors, tx, ty, tw, th);
				} else if (subencoding >= 130) {
					// palette RLE: an index, with its top bit set when a run length follows
					idx = readPalette(renderer, subencoding - 128, idx);
					int i = 0;
					while (i < tw * th) {
						int index = buffer[idx++] & 0xff;
						int run = 1;
						// An index with the top bit clear stands for a single pixel.
						if ((index & 0x80) != 0) {
							index &= 0x7f;
							int b;
							do {
								b = buffer[idx++] & 0xff;
								run += b;
							} while (b == 255);
						}
						Arrays.fill(colors, i, i + run, palette[index]);
						i += run;
					}
					renderer.drawColoredBitmap(colors, tx, ty, tw, th);
				} else {
					// 17 to 127 and 129 are not valid sub-encodings.
					throw new TransportException("Unknown ZRLE sub-encoding "
							+ subencoding);
				}
			}
		}
	}

	/**
	 * Reads paletteSize CPIXELs from buffer at idx into palette and returns the position after
	 * them.
	 */
	private int readPalette(Renderer renderer, int paletteSize, int idx) {
		for (int i = 0; i < paletteSize; i++) {
			palette[i] = renderer.getCompactPixelColor(buffer, idx);
			idx += renderer.colorDecoder.bytesPerCPixel;
		}
		return idx;
	}
}
