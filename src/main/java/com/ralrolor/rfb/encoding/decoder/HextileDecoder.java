/*
 * Decodes a Hextile rectangle. Each tile starts with a subencoding byte, followed by either raw
 * pixels or a background fill with optional subrectangles, and every tile is drawn straight to the
 * renderer. Pixel bytes become int colours through renderer.getPixelColor.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Hextile encoding (RFC 6143, 7.7.4): the rectangle comes in 16x16 tiles, left to right and top
 * to bottom.
 */
public class HextileDecoder extends Decoder {

	/**
	 * Bits of the per-tile subencoding byte; several may be set at once, but RAW overrides the
	 * rest.
	 */
	private static final int TILE_SIZE = 16;
	private static final int RAW = 0x01;
	private static final int BACKGROUND_SPECIFIED = 0x02;
	private static final int FOREGROUND_SPECIFIED = 0x04;
	private static final int ANY_SUBRECTS = 0x08;
	private static final int SUBRECTS_COLOURED = 0x10;

	@Override
	public void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException {
		int bytesPerPixel = renderer.colorDecoder.bytesPerPixel;
		// Scratch buffer for one background or foreground pixel, reused for every tile.
		byte[] pixel = new byte[bytesPerPixel];
		// Background and foreground carry over from one tile to the next within the rectangle.
		int background = 0;
		int foreground = 0;
		for (int ty = rect.y; ty < rect.y + rect.height; ty += TILE_SIZE) {
			// Edge tiles are clipped: a 40-pixel-high rectangle gives tile rows of 16, 16 and 8.
			int th = Math.min(TILE_SIZE, rect.y + rect.height - ty);
			for (int tx = rect.x; tx < rect.x + rect.width; tx += TILE_SIZE) {
				int tw = Math.min(TILE_SIZE, rect.x + rect.width - tx);
				int subencoding = transport.readUInt8();
				if ((subencoding & RAW) != 0) {
					// A raw tile is tw * th pixels and ignores the other bits; background and
					// foreground keep their values for the next tile.
					renderer.drawBytes(transport.readBytes(tw * th * bytesPerPixel),
							tx, ty, tw, th);
					continue;
				}
				if ((subencoding & BACKGROUND_SPECIFIED) != 0) {
					transport.readBytes(pixel, 0, bytesPerPixel);
					background = renderer.getPixelColor(pixel, 0);
				}
				// Every non-raw tile is filled with the background first, whether or not a new one
				// was sent.
				renderer.fillRect(background, tx, ty, tw, th);
				if ((subencoding & FOREGROUND_SPECIFIED) != 0) {
					transport.readBytes(pixel, 0, bytesPerPixel);
					foreground = renderer.getPixelColor(pixel, 0);
				}
				if ((subencoding & ANY_SUBRECTS) == 0)
					continue;
				int count = transport.readUInt8();
				boolean coloured = (subencoding & SUBRECTS_COLOURED) != 0;
				// Each subrect is an x/y byte and a w/h byte, preceded by a pixel when coloured.
				int subrectSize = coloured ? bytesPerPixel + 2 : 2;
				// All subrects of the tile are read in one call of count * subrectSize bytes; a
				// count of 0 reads nothing.
				byte[] subrects = transport.readBytes(count * subrectSize);
				int idx = 0;
				for (int i = 0; i < count; i++) {
					int color = foreground;
					if (coloured) {
						color = renderer.getPixelColor(subrects, idx);
						idx += bytesPerPixel;
					}
					int xy = subrects[idx++] & 0xff;
					int wh = subrects[idx++] & 0xff;
					// Nibbles give x and y offsets in the tile and width and height minus one: xy
					// 0x2F and wh 0x30 fill 4x1 at x 2, y 15.
					renderer.fillRect(color, tx + (xy >> 4), ty + (xy & 0x0f),
							(wh >> 4) + 1, (wh & 0x0f) + 1);
				}
			}
		}
	}
}
