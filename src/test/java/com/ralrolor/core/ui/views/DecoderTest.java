/*
 * Builds RFB rectangles by hand into one byte stream per colour depth, and records in want the
 * ARGB value each pixel should end with. decode then feeds the stream to a decoder through a
 * Transport over a fake socket and compares the renderer's bitmap with want. The writer helpers
 * append bytes and update want, and rect queues the rectangle the decoder is called with, so bytes
 * and rect calls must follow the order the decoder reads them. The Deflaters are kept across
 * rectangles because ZRLE and Tight keep their zlib streams alive between rectangles. The random
 * source has a fixed seed, so every run writes the same data.
 */
package com.ralrolor.core.ui.views;

import android.graphics.Bitmap;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.Decoder;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.rfb.encoding.decoder.HextileDecoder;
import com.ralrolor.rfb.encoding.decoder.TightDecoder;
import com.ralrolor.rfb.encoding.decoder.ZRLEDecoder;
import com.ralrolor.transport.Transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The decoders' rules on hand-built rectangles (RFC 6143 and the Tight encoding's description),
 * drawn by the app's own RendererImpl at 24, 16 and 6 bit colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderTest {

	private static final int W = 90, H = 70;
	/**
	 * The fixed seed makes the same colours and indices come out on every run, so a failure
	 * repeats.
	 */
	private final Random rnd = new Random(5);
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Decoded in the order added, so each must match the bytes written before the next rect call.
	 */
	private final List<FramebufferUpdateRectangle> rects = new ArrayList<>();
	private PixelFormat pf;
	private RendererImpl renderer;
	/**
	 * Expected ARGB for each pixel of the W by H screen, row-major.
	 */
	private int[] want;
	/**
	 * The one rectangle checked with a tolerance; null when none was written.
	 */
	private FramebufferUpdateRectangle jpeg;

	@Test
	public void hextileTiles() throws Exception {
		for (int depth : new int[] { 24, 16, 6 }) {
			start(depth);
			int bg = color(), fg = color();
			// Subencoding 1, a raw tile: 16 by 16 pixels at 5,3.
			out.write(1); // raw
			raw(out, 5, 3, 16, 16, 0);
			// One background and one foreground, each followed by a subrect count of 2.
			out.write(2 | 4 | 8); // background, foreground, two subrects in the foreground
			pixel(out, bg);
			pixel(out, fg);
			out.write(2);
			// The whole tile gets the background first; the subrects written next paint over it.
			fill(21, 3, 16, 16, bg);
			sub(21, 3, 1, 2, 5, 3, fg, false);
			sub(21, 3, 15, 15, 1, 1, fg, false);
			// Only the subrect bits are set, so this tile reuses the background from the tile
			// before it, and each subrect brings its own colour.
			out.write(8 | 16); // background carried over, coloured subrects
			out.write(2);
			fill(37, 3, 3, 16, bg);
			sub(37, 3, 0, 0, 3, 2, color(), true);
			sub(37, 3, 2, 5, 1, 11, color(), true);
			out.write(0); // background carried over
			fill(5, 19, 16, 4, bg);
			// Subrects without the coloured bit use the foreground last sent, in the second tile.
			out.write(8); // foreground carried over
			out.write(1);
			fill(21, 19, 16, 4, bg);
			sub(21, 19, 3, 1, 13, 3, fg, false);
			out.write(1);
			raw(out, 37, 19, 3, 4, 0);
			// 35 wide is 16 + 16 + 3 and 20 high is 16 + 4, so the six tiles above are read in row
			// order.
			rect(5, 3, 35, 20);
			decode(new HextileDecoder());
		}
	}

	@Test
	public void zrleTilesOverOneZlibStream() throws Exception {
		for (int depth : new int[] { 24, 16, 6 }) {
			start(depth);
			// One Deflater for every rectangle at this depth, because ZRLE uses a single zlib
			// stream for the whole session.
			Deflater deflater = new Deflater();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			// Tiles are at most 64 pixels wide, so a 70-wide rectangle is one 64-wide tile and
			// then one 6-wide tile.
			z.write(1); // a solid tile, then a raw one: the rectangle is two tiles wide
			int v = color();
			cpixel(z, v);
			fill(0, 0, 64, 20, v);
			z.write(0);
			raw(z, 64, 0, 6, 20, 1);
			zrle(deflater, z, 0, 0, 70, 20);
			for (int colours : new int[] { 2, 3, 16 }) { // packed palette: 1, 2 and 4 bits a pixel
				// The x values 0, 10 and 21 with widths 9, 10 and 23 keep the three rectangles
				// from overlapping.
				int x = colours == 2 ? 0 : colours == 3 ? 10 : 21;
				z.write(colours);
				int[] pal = palette(z, colours);
				packed(z, x, 20, 7 + colours, 5, pal, colours == 2 ? 1 : colours == 3 ? 2 : 4);
				zrle(deflater, z, x, 20, 7 + colours, 5);
			}
			z.write(128); // plain RLE: a run of 300, single pixels, the rest
			// The runs add up to 600, which is 30 by 20, exactly the rectangle; the run of 300
			// needs a two-byte length.
			int[] runs = { 300, 1, 1, 98, 200 };
			for (int i = 0, at = 0; i < runs.length; at += runs[i++]) {
				v = color();
				cpixel(z, v);
				runLength(z, runs[i]);
				paintRun(0, 30, 30, at, runs[i], v);
			}
			zrle(deflater, z, 0, 30, 30, 20);
			z.write(128 + 5); // palette RLE: indices alone, and with runs
			int[] pal = palette(z, 5);
			for (int i = 0, at = 0; i < runs.length; at += runs[i++]) {
				// Runs of 1 send the bare palette index; longer runs set the high bit and add a
				// run length.
				z.write(runs[i] == 1 ? i : 128 | i);
				if (runs[i] > 1) {
					runLength(z, runs[i]);
				}
				paintRun(30, 30, 30, at, runs[i], pal[i]);
			}
			zrle(deflater, z, 30, 30, 30, 20);
			decode(new ZRLEDecoder());
		}
	}

	@Test
	public void tightFillCopyPaletteGradientJpegAndStreamResets() throws Exception {
		for (int depth : new int[] { 24, 16, 6 }) {
			start(depth);
			// Tight keeps four zlib streams, chosen by bits 4 and 5 of the control byte;
			// streams[i] plays stream i.
			Deflater[] streams = { new Deflater(), new Deflater(), new Deflater(), new Deflater() };
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			// 0x40 means a filter byte follows, and filter 0 is copy; raw TPIXELs then cover the
			// whole screen.
			out.write(0x40 | 0x10); // copy filter named, stream 1, the whole screen
			out.write(0);
			raw(d, 0, 0, W, H, 2);
			tight(streams[1], d, 0, 0, W, H);
			// A fill is a single TPIXEL with no zlib data.
			out.write(0x80); // fill
			int v = color();
			tpixel(out, v);
			fill(2, 2, 10, 8, v);
			rect(2, 2, 10, 8);
			out.write(0x00); // copy, stream 0
			raw(d, 12, 2, 20, 10, 2);
			tight(streams[0], d, 12, 2, 20, 10);
			// Stream 2, but only two pixels of data, which tight sends uncompressed and without
			// touching the Deflater.
			out.write(0x20); // two pixels: under 12 bytes, sent uncompressed
			raw(d, 33, 2, 1, 2, 2);
			tight(streams[2], d, 33, 2, 1, 2);
			for (int colours : new int[] { 2, 5 }) { // palette, stream 2; two colours are 1 bit
				out.write(0x40 | 0x20);
				// Filter 1 is palette, followed by the count less one and then the colours.
				out.write(1);
				out.write(colours - 1);
				int[] pal = new int[colours];
				for (int i = 0; i < colours; i++) {
					pal[i] = color();
					tpixel(out, pal[i]);
				}
				// Rectangles at x 20 and 50, each 13 wide; five colours take a byte per index.
				packed(d, 10 * colours, 14, 13, 9, pal, colours == 2 ? 1 : 8);
				tight(streams[2], d, 10 * colours, 14, 13, 9);
			}
			out.write(0x40 | 0x30); // gradient, stream 3
			// Filter 2 is gradient.
			out.write(2);
			gradient(d, 40, 30, 25, 12);
			tight(streams[3], d, 40, 30, 25, 12);
			streams[0] = new Deflater(); // reset bit for stream 0
			// Bit 0 tells the decoder to reset stream 0 before this rectangle, which matches the
			// fresh Deflater above.
			out.write(0x01);
			raw(d, 0, 45, 20, 10, 2);
			tight(streams[0], d, 0, 45, 20, 10);
			// JPEG: a compact length and the JPEG bytes, not zlib.
			out.write(0x90);
			jpeg(60, 46, 24, 16);
			decode(new TightDecoder());
		}
	}

	@Test
	public void badDataEndsTheSession() throws Exception {
		start(24);
		out.write(0xB0); // no such Tight type
		rect(0, 0, 1, 1);
		assertThrows(TransportException.class, () -> decode(new TightDecoder()));
		start(24);
		// A ZRLE length of 3 followed by bytes that do not inflate.
		out.write(new byte[] { 0, 0, 0, 3, 1, 2, 3 }); // not zlib
		rect(0, 0, 1, 1);
		assertThrows(TransportException.class, () -> decode(new ZRLEDecoder()));
	}

	private void start(int depth) {
		pf = PixelFormat.forColorDepth(depth);
		renderer = new RendererImpl(null, W, H, pf);
		want = new int[W * H];
		// Pixels that no rectangle covers are expected to be opaque black.
		Arrays.fill(want, 0xff000000);
		out.reset();
		rects.clear();
		jpeg = null;
	}

	private void rect(int x, int y, int w, int h) {
		FramebufferUpdateRectangle r = new FramebufferUpdateRectangle();
		r.x = x;
		r.y = y;
		r.width = w;
		r.height = h;
		rects.add(r);
	}

	/** Decodes the rectangles from the bytes written, as read from a socket, and checks the bitmap. */
	private void decode(Decoder decoder) throws Exception {
		// A marker after all the data; decode reads it back last, so a decoder that reads too many
		// or too few bytes fails.
		out.write(0x5A);
		byte[] data = out.toByteArray();
		// A socket whose input is the written bytes and whose output is discarded, so the
		// Transport reads exactly this data.
		Transport transport = new Transport(new Socket() {
			private final InputStream in = new ByteArrayInputStream(data);

			@Override
			public InputStream getInputStream() {
				return in;
			}

			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}
		});
		for (FramebufferUpdateRectangle r : rects) {
			decoder.decode(transport, renderer, r);
		}
		assertEquals("every byte read, no more", 0x5A, transport.readUInt8());
		// Passing want through an RGB_565 bitmap gives expected the precision of that format
		// before the comparison.
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		int[] expected = new int[W * H], got = new int[W * H];
		b.setPixels(want, 0, W, 0, 0, W, H);
		b.getPixels(expected, 0, W, 0, 0, W, H);
		renderer.getBitmap().getPixels(got, 0, W, 0, 0, W, H);
		for (int i = 0; i < got.length; i++) {
			int x = i % W, y = i / W;
			String at = "depth " + pf.depth + " at " + x + "," + y;
			if (jpeg != null && x >= jpeg.x && y >= jpeg.y && x < jpeg.x + jpeg.width
					&& y < jpeg.y + jpeg.height) {
				for (int s = 0; s < 24; s += 8) {
					// Inside the JPEG rectangle each of the three low bytes may be off by up to
					// 23.
					assertTrue(at, Math.abs((got[i] >> s & 255) - (expected[i] >> s & 255)) < 24);
				}
			} else {
				assertEquals(at, Integer.toHexString(expected[i]), Integer.toHexString(got[i]));
			}
		}
	}

	private int color() {
		// Each component is drawn within its own max and shifted into place, so the value is
		// always valid in the current format.
		return rnd.nextInt(pf.redMax + 1) << pf.redShift | rnd.nextInt(pf.greenMax + 1) << pf.greenShift
				| rnd.nextInt(pf.blueMax + 1) << pf.blueShift;
	}

	private int[] palette(ByteArrayOutputStream o, int n) {
		Set<Integer> set = new LinkedHashSet<>();
		while (set.size() < n) {
			set.add(color());
		}
		int[] pal = set.stream().mapToInt(Integer::intValue).toArray();
		for (int v : pal) {
			cpixel(o, v);
		}
		return pal;
	}

	private int component(int v, int c) {
		return c == 0 ? v >> pf.redShift & pf.redMax : c == 1 ? v >> pf.greenShift & pf.greenMax
				: v >> pf.blueShift & pf.blueMax;
	}

	private int argb(int v) {
		// Scales each component to 0..255: a component of 2 with max 3 gives 2 * 255 / 3 = 170.
		return 0xff000000 | component(v, 0) * 255 / pf.redMax << 16
				| component(v, 1) * 255 / pf.greenMax << 8 | component(v, 2) * 255 / pf.blueMax;
	}

	private void fill(int x, int y, int w, int h, int v) {
		for (int j = y; j < y + h; j++) {
			Arrays.fill(want, j * W + x, j * W + x + w, argb(v));
		}
	}

	/** PIXEL, little-endian. */
	private void pixel(ByteArrayOutputStream o, int v) {
		for (int i = 0; i < pf.bitsPerPixel / 8; i++) {
			// Least significant byte first, bitsPerPixel / 8 bytes.
			o.write(v >> 8 * i);
		}
	}

	/** ZRLE CPIXEL: three bytes at 32 bpp depth 24. */
	private void cpixel(ByteArrayOutputStream o, int v) {
		// At 32 bpp only three bytes are sent; other formats send the whole pixel.
		for (int i = 0; i < (pf.bitsPerPixel == 32 ? 3 : pf.bitsPerPixel / 8); i++) {
			o.write(v >> 8 * i);
		}
	}

	/** Tight TPIXEL: red, green, blue at 32 bpp depth 24. */
	private void tpixel(ByteArrayOutputStream o, int v) {
		if (pf.bitsPerPixel == 32) {
			// Always bits 16-23, then 8-15, then 0-7, whatever the shifts.
			o.write(v >> 16);
			o.write(v >> 8);
			o.write(v);
		} else {
			pixel(o, v);
		}
	}

	/** Random pixels as PIXELs (0), CPIXELs (1) or TPIXELs (2). */
	private void raw(ByteArrayOutputStream o, int x, int y, int w, int h, int kind) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int v = color();
				if (kind == 0) {
					pixel(o, v);
				} else if (kind == 1) {
					cpixel(o, v);
				} else {
					tpixel(o, v);
				}
				want[j * W + i] = argb(v);
			}
		}
	}

	/** A Hextile subrect at x, y of the tile at tx, ty. */
	private void sub(int tx, int ty, int x, int y, int w, int h, int v, boolean coloured) {
		if (coloured) {
			pixel(out, v);
		}
		// Position as two nibbles, then width and height less one as two nibbles.
		out.write(x << 4 | y);
		out.write(w - 1 << 4 | h - 1);
		fill(tx + x, ty + y, w, h, v);
	}

	/** Random palette indices of bits each, most significant first, rows padded to a byte. */
	private void packed(ByteArrayOutputStream o, int x, int y, int w, int h, int[] pal, int bits) {
		for (int j = 0; j < h; j++) {
			int acc = 0, n = 0;
			for (int i = 0; i < w; i++) {
				int index = rnd.nextInt(pal.length);
				want[(y + j) * W + x + i] = argb(pal[index]);
				acc = acc << bits | index;
				n += bits;
				if (n == 8) {
					o.write(acc);
					acc = n = 0;
				}
			}
			if (n > 0) {
				// A row's leftover bits move to the top of the last byte: 9 pixels at 1 bit leave
				// n = 1, sent as acc << 7.
				o.write(acc << 8 - n);
			}
		}
	}

	private static void runLength(ByteArrayOutputStream o, int run) {
		// A run of 300 is sent as 299: one 255, then 44, which the decoder adds up and adds 1 to.
		for (run -= 1; run >= 255; run -= 255) {
			o.write(255);
		}
		o.write(run);
	}

	private void paintRun(int x, int y, int w, int at, int run, int v) {
		for (int i = at; i < at + run; i++) {
			// Index at counts from the rectangle's top-left corner in row order, so i / w is the
			// row and i % w the column.
			want[(y + i / w) * W + x + i % w] = argb(v);
		}
	}

	private static byte[] flush(Deflater deflater, ByteArrayOutputStream data) {
		deflater.setInput(data.toByteArray());
		data.reset();
		byte[] buf = new byte[65536];
		// SYNC_FLUSH ends this chunk on a byte boundary without finishing the stream, so the
		// decoder can inflate it and keep going. data is emptied for the next rectangle.
		return Arrays.copyOf(buf, deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
	}

	private void zrle(Deflater deflater, ByteArrayOutputStream tiles, int x, int y, int w, int h) {
		byte[] z = flush(deflater, tiles);
		// A four-byte big-endian length comes before each ZRLE rectangle's zlib data.
		out.write(z.length >>> 24);
		out.write(z.length >> 16);
		out.write(z.length >> 8);
		out.write(z.length);
		out.write(z, 0, z.length);
		rect(x, y, w, h);
	}

	/** Tight data: as is under 12 bytes, else a compact length and the zlib data. */
	private void tight(Deflater deflater, ByteArrayOutputStream data, int x, int y, int w, int h) {
		if (data.size() < 12) {
			out.write(data.toByteArray(), 0, data.size());
			data.reset();
		} else {
			compactWrite(flush(deflater, data));
		}
		rect(x, y, w, h);
	}

	private void compactWrite(byte[] b) {
		int n = b.length;
		// Seven bits per byte, with the high bit set when another byte follows: 300 is written as
		// 172, then 2.
		out.write(n & 127 | (n > 127 ? 128 : 0));
		if (n > 127) {
			out.write(n >> 7 & 127 | (n > 16383 ? 128 : 0));
			if (n > 16383) {
				out.write(n >> 14);
			}
		}
		out.write(b, 0, n);
	}

	/** Random pixels sent through the gradient filter: each component less its prediction. */
	private void gradient(ByteArrayOutputStream o, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		int[] max = { pf.redMax, pf.greenMax, pf.blueMax };
		for (int i = 0; i < px.length; i++) {
			px[i] = color();
			want[(y + i / w) * W + x + i % w] = argb(px[i]);
			int[] d = new int[3];
			for (int c = 0; c < 3; c++) {
				int left = i % w > 0 ? component(px[i - 1], c) : 0;
				int up = i >= w ? component(px[i - w], c) : 0;
				int corner = i % w > 0 && i >= w ? component(px[i - w - 1], c) : 0;
				// The prediction is left + up - corner, clamped to 0..max; neighbours outside the
				// rectangle count as 0.
				int p = Math.max(0, Math.min(max[c], left + up - corner));
				// The difference is masked with max, so a negative difference wraps within the
				// component.
				d[c] = component(px[i], c) - p & max[c];
			}
			// At 32 bpp the three differences are separate bytes; otherwise they are packed like a
			// pixel.
			if (pf.bitsPerPixel == 32) {
				o.write(d[0]);
				o.write(d[1]);
				o.write(d[2]);
			} else {
				pixel(o, d[0] << pf.redShift | d[1] << pf.greenShift | d[2] << pf.blueShift);
			}
		}
	}

	/** A smooth picture as JPEG; it is checked within a tolerance. */
	private void jpeg(int x, int y, int w, int h) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			// Red grows by 10 per column and green by 15 per row, reaching 230 and 225 at 24 by
			// 16, and blue stays at 128.
			px[i] = 0xff000000 | (i % w) * 10 << 16 | (i / w) * 15 << 8 | 128;
			want[(y + i / w) * W + x + i % w] = px[i];
		}
		ByteArrayOutputStream j = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 95, j);
		compactWrite(j.toByteArray());
		rect(x, y, w, h);
		// Remembered so that decode compares this rectangle within a tolerance.
		jpeg = rects.get(rects.size() - 1);
	}
}
