/*
 * Decodes Tight rectangles. A control byte says which zlib streams to reset and which compression
 * type follows, and decode then handles fill, JPEG, or basic compression with a filter. readData
 * gets filtered pixel data, inflating it through the stream the type selects. readCompactLength
 * reads the variable-length sizes, and drawGradient reverses the gradient prediction. The
 * inflaters keep state between calls, so rectangles must be decoded in the order they arrive.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.ColorDecoder;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Tight encoding: fill, JPEG and basic compression (copy, palette and gradient filters) over four
 * zlib streams that live for the whole connection.
 */
public class TightDecoder extends Decoder {

	/**
	 * Compression types from the high nibble of the control byte; 0 to 7 are basic compression.
	 */
	private static final int FILL = 0x08;
	private static final int JPEG = 0x09;
	private static final int FILTER_ID_FOLLOWS = 0x04;
	private static final int COPY_FILTER = 0;
	private static final int PALETTE_FILTER = 1;
	private static final int GRADIENT_FILTER = 2;
	/**
	 * Filtered data shorter than this many bytes is sent without zlib.
	 */
	private static final int MIN_TO_COMPRESS = 12;

	/**
	 * Zlib streams 0 to 3; their history carries over between rectangles, so only the server's
	 * reset bits reset them.
	 */
	private final Inflater[] inflaters = new Inflater[4];

	public TightDecoder() {
		for (int i = 0; i < inflaters.length; i++)
			inflaters[i] = new Inflater();
	}

	@Override
	public void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException {
		int control = transport.readUInt8();
		// Each of the low four bits resets one stream before this rectangle's data is read.
		// Example: control 0x81 resets stream 0 and gives type 8, fill.
		for (int i = 0; i < inflaters.length; i++)
			if ((control >> i & 1) != 0)
				inflaters[i].reset();
		int type = control >> 4;
		// Sizes here use bytesPerPixelTight rather than bytesPerPixel, and colours are read with
		// getTightColor.
		int bytesPerPixel = renderer.colorDecoder.bytesPerPixelTight;

		if (type == FILL) {
			byte[] pixel = transport.readBytes(bytesPerPixel);
			renderer.fillRect(renderer.colorDecoder.getTightColor(pixel, 0), rect);
			return;
		}
		if (type == JPEG) {
			int length = readCompactLength(transport);
			// JPEG data bypasses the zlib streams and is drawn over the whole rectangle.
			renderer.drawJpegImage(transport.readBytes(length), 0, length, rect);
			return;
		}
		if (type > JPEG)
			throw new TransportException("Unknown Tight compression type " + type);

		// For types 0 to 7, the low two bits pick the stream and bit 2 says a filter id byte
		// follows; without that byte the copy filter applies.
		Inflater inflater = inflaters[type & 0x03];
		int filter = (type & FILTER_ID_FOLLOWS) != 0 ? transport.readUInt8()
				: COPY_FILTER;
		if (filter == COPY_FILTER) {
			byte[] data = readData(transport, inflater, rect.width * rect.height
					* bytesPerPixel);
			renderer.drawTightBytes(data, 0, rect.x, rect.y, rect.width,
					rect.height);
		} else if (filter == PALETTE_FILTER) {
			// The count byte holds the palette size minus one, so 0 means one colour.
			int paletteSize = transport.readUInt8() + 1;
			byte[] paletteData = transport.readBytes(paletteSize * bytesPerPixel);
			int[] palette = new int[paletteSize];
			for (int i = 0; i < paletteSize; i++)
				palette[i] = renderer.colorDecoder.getTightColor(paletteData, i
						* bytesPerPixel);
			// Two colours take one bit a pixel, rows padded to whole bytes; more take a byte.
			int size = paletteSize == 2 ? (rect.width + 7) / 8 * rect.height
					: rect.width * rect.height;
			// Example: a 10x3 rectangle with two colours needs 2 bytes a row, 6 in all, and
			// arrives uncompressed; with three colours it needs 30 bytes and is inflated.
			renderer.drawBytesWithPalette(readData(transport, inflater, size),
					rect, palette, paletteSize);
		} else if (filter == GRADIENT_FILTER) {
			byte[] data = readData(transport, inflater, rect.width * rect.height
					* bytesPerPixel);
			drawGradient(renderer, rect, data);
		} else {
			throw new TransportException("Unknown Tight filter " + filter);
		}
	}

	/**
	 * Undoes the gradient filter: each colour component was sent as its difference from
	 * left + above - above-left, clamped to 0..max, with zero outside the rectangle. Each row goes
	 * to drawUncaliberedRGBLine with one leading pixel of zeros, the first pixel's left neighbour.
	 */
	private void drawGradient(Renderer renderer, FramebufferUpdateRectangle rect,
			byte[] data) {
		ColorDecoder cd = renderer.colorDecoder;
		int width = rect.width;
		// Both buffers hold width + 1 RGB triples. Index 0 is never written and stays zero, and
		// above starts all zero for the first row.
		byte[] above = new byte[(width + 1) * 3];
		byte[] row = new byte[(width + 1) * 3];
		// Per-component max and shift come from the session pixel format and bound and extract
		// each component.
		int[] max = { cd.redMax, cd.greenMax, cd.blueMax };
		int[] shift = { cd.redShift, cd.greenShift, cd.blueShift };
		int idx = 0;
		for (int y = 0; y < rect.height; y++) {
			for (int x = 1; x <= width; x++) {
				int pixel = 0;
				// With 3-byte Tight pixels each component difference is its own byte. Otherwise a
				// whole pixel of bytesPerPixel bytes is built in the format's byte order and split
				// by shift.
				if (cd.bytesPerPixelTight != 3) {
					// a whole PIXEL holding the three differences
					for (int i = 0; i < cd.bytesPerPixel; i++) {
						int b = data[idx++] & 0xff;
						// Example for the 2-byte pixel 0x12, 0x34: big endian gives 0x1234, little
						// endian 0x3412.
						pixel = cd.bigEndian ? pixel << 8 | b : pixel | b << 8 * i;
					}
				}
				for (int c = 0; c < 3; c++) {
					// Prediction, e.g. left 10 + above 20 - above-left 25 = 5, then clamped to
					// 0..max.
					int p = (row[(x - 1) * 3 + c] & 0xff) + (above[x * 3 + c] & 0xff)
							- (above[(x - 1) * 3 + c] & 0xff);
					if (p < 0)
						p = 0;
					else if (p > max[c])
						p = max[c];
					int diff = cd.bytesPerPixelTight == 3 ? data[idx++]
							: pixel >> shift[c];
					// The difference is added to the prediction and masked with max: prediction 5
					// and difference 3 give 8.
					row[x * 3 + c] = (byte) (p + diff & max[c]);
				}
			}
			renderer.drawUncaliberedRGBLine(row, rect.x, rect.y + y, width);
			// Swap: this row becomes the one above, and the old buffer is overwritten next while
			// its column 0 stays zero.
			byte[] t = above;
			above = row;
			row = t;
		}
	}

	/**
	 * Reads size bytes of filtered data: sent as is when under 12 bytes, else a compact length and
	 * that many bytes of zlib data.
	 */
	private byte[] readData(Transport transport, Inflater inflater, int size)
			throws TransportException {
		// Example: a 3x1 copy-filtered rectangle with 3-byte pixels is 9 bytes and arrives raw.
		if (size < MIN_TO_COMPRESS)
			return transport.readBytes(size);
		int length = readCompactLength(transport);
		// The whole compressed block goes to the stream at once; it continues the stream's state
		// from earlier rectangles.
		inflater.setInput(transport.readBytes(length), 0, length);
		byte[] data = new byte[size];
		int done = 0;
		try {
			while (done < size) {
				// inflate may return fewer bytes than asked, so the loop runs until size bytes are
				// produced.
				int n = inflater.inflate(data, done, size - done);
				// No output while the stream wants input or a dictionary, or has finished, means
				// the block held fewer than size bytes; without this check the loop would never
				// end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()
						|| inflater.finished()))
					throw new TransportException("Tight zlib data ended after "
							+ done + " of " + size + " bytes");
				done += n;
			}
		} catch (DataFormatException e) {
			// Corrupt zlib data surfaces as a transport error, which ends the session.
			throw new TransportException(e);
		}
		return data;
	}

	/** One to three bytes, seven bits each from the least significant, the third one all eight. */
	private int readCompactLength(Transport transport) throws TransportException {
		// Example: bytes 0x90, 0x4E give 0x10 | 0x4E << 7 = 16 + 9984 = 10000; a first byte below
		// 0x80 is the whole length.
		int b = transport.readUInt8();
		int length = b & 0x7f;
		if ((b & 0x80) != 0) {
			b = transport.readUInt8();
			length |= (b & 0x7f) << 7;
			if ((b & 0x80) != 0)
				length |= transport.readUInt8() << 14;
		}
		return length;
	}
}
