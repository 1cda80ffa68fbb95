/*
 * A Renderer that writes decoded framebuffer rectangles into one backing Bitmap, sized by init.
 * Each draw method first checks the rectangle against the framebuffer size. It then fills an int
 * colour array for the rectangle and writes it with setPixels. getBitmapList cuts the framebuffer
 * into tiles for display, and recycle frees the bitmap through the same route that allocated it.
 */
package com.ralrolor.core.ui.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ralrolor.core.backend.bitmap.BitmapCreator;
import com.ralrolor.core.ui.SoftCursorImpl;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;

import java.util.Arrays;
import java.util.HashSet;

class RendererImpl extends Renderer {

	private Bitmap bitmap;

	public RendererImpl(CursorView cursorView, int width, int height,
			PixelFormat pixelFormat) {
		// init must run first, because it sets the size and the colour decoder that every draw
		// method relies on.
		init(width, height, pixelFormat);
		cursor = new SoftCursorImpl(cursorView);
	}

	@Override
	public void drawJpegImage(byte[] data, int offset, int lenght,
			FramebufferUpdateRectangle rect) {
		checkBounds(rect.x, rect.y, rect.width, rect.height);
		int pixels[] = new int[rect.width * rect.height];
		// Only the top-left rect.width by rect.height area of the decoded image is copied into the
		// framebuffer at rect.x, rect.y.
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, lenght);
		b.getPixels(pixels, 0, rect.width, 0, 0, rect.width, rect.height);
		bitmap.setPixels(pixels, 0, rect.width, rect.x, rect.y, rect.width,
				rect.height);

	}

	@Override
	protected void init(int width, int height, PixelFormat pixelFormat) {
		this.width = width;
		this.height = height;
		initColorDecoder(pixelFormat);
		Log.d("RemoteRipple. BITMAP CANVAS", "Create bitmap (" + width + ", "
				+ height + ").");
		// Bitmap.createBitmap is used from Honeycomb on, and BitmapCreator below it. recycle picks
		// the matching release call by the same check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		else
			bitmap = BitmapCreator.alloc(width, height);

		Log.d("RemoteRipple. BITMAP CANVAS", "Bitmap (" + width + ", " + height
				+ ") is created.");

	}

	@Override
	public void drawBytes(byte[] data, int x, int y, int width, int height) {
		checkBounds(x, y, width, height);
		int pixels[] = new int[width * height];
		int idx = 0;
		// Reads from the start of data, with no offset, stepping by the full pixel size.
		for (int i = 0; i < width * height; i++) {
			pixels[i] = getPixelColor(data, idx);
			idx += colorDecoder.bytesPerPixel;
		}
		bitmap.setPixels(pixels, 0, width, x, y, width, height);
	}

	@Override
	public synchronized int drawCompactBytes(byte[] buffer, int offset, int x,
			int y, int width, int height) {
		checkBounds(x, y, width, height);
		int pixels[] = new int[width * height];
		int idx = offset;
		for (int i = 0; i < width * height; i++) {
			pixels[i] = getCompactPixelColor(buffer, idx);
			idx += colorDecoder.bytesPerCPixel;
		}
		bitmap.setPixels(pixels, 0, width, x, y, width, height);
		// Returns the number of bytes consumed. For example, a 4x2 rectangle with 3-byte compact
		// pixels returns 24.
		return idx - offset;
	}

	@Override
	public synchronized void drawColoredBitmap(int[] colors, int x, int y,
			int width, int height) {
		checkBounds(x, y, width, height);
		int pixels[] = new int[width * height];
		int idx = 0;
		for (int i = 0; i < width * height; i++) {
			pixels[i] = colors[idx++];
		}
		bitmap.setPixels(pixels, 0, width, x, y, width, height);
	}

	@Override
	public synchronized int drawTightBytes(byte[] buffer, int offset, int x,
			int y, int width, int height) {
		checkBounds(x, y, width, height);
		int pixels[] = new int[width * height];
		int idx = offset;
		for (int i = 0; i < width * height; i++) {
			pixels[i] = colorDecoder.getTightColor(buffer, idx);
			idx += colorDecoder.bytesPerPixelTight;
		}
		bitmap.setPixels(pixels, 0, width, x, y, width, height);
		// Like drawCompactBytes, returns the bytes read so the caller can advance in the buffer.
		return idx - offset;
	}

	@Override
	public synchronized void drawUncaliberedRGBLine(byte[] data, int x, int y,
			int width) {
		checkBounds(x, y, width, 1);
		int pixels[] = new int[width];
		// Skips the first three bytes of data. Each component is masked to its maximum and then
		// scaled to 0..255. The & 0xff binds after the division. With redMax 31, a byte of 31
		// gives 31 * 255 / 31 = 255. The top byte of each pixel stays 0.
		int idx = 3;
		int r, g, b;
		for (int i = 0; i < width; i++) {
			r = (colorDecoder.redMax & data[idx++]) * 255
					/ colorDecoder.redMax & 0xff;
			g = (colorDecoder.greenMax & data[idx++]) * 255
					/ colorDecoder.greenMax & 0xff;
			b = (colorDecoder.blueMax & data[idx++]) * 255
					/ colorDecoder.blueMax & 0xff;
			pixels[i] = (r << 16 | g << 8 | b);
		}
		bitmap.setPixels(pixels, 0, width, x, y, width, 1);
	}

	@Override
	public synchronized void drawBytesWithPalette(byte[] bytes,
			FramebufferUpdateRectangle rect, int[] palette, int paletteSize) {
		checkBounds(rect.x, rect.y, rect.width, rect.height);
		int[] colors = new int[rect.width * rect.height];
		if (paletteSize == 2) {
			// two-colour palette: one bit per pixel, rows padded to whole bytes
			int rowSize = (rect.width + 7) / 8;
			int i = 0;
			for (int y = 0; y < rect.height; y++) {
				int x;
				for (x = 0; x < rect.width / 8; x++) {
					byte b = bytes[y * rowSize + x];
					for (int j = 7; j >= 0; j--) {
						colors[i++] = palette[b >> j & 1];
					}
				}
				for (int j = 7; j >= 8 - rect.width % 8; j--) {
					colors[i++] = palette[bytes[y * rowSize + x] >> j & 1];
				}
			}
		} else {
			for (int i = 0, idx = 0; i < rect.width * rect.height; i++) {
				// Otherwise each pixel is one unsigned byte used as an index into the palette.
				colors[i] = palette[bytes[idx++] & 0xff];
			}
		}
		bitmap.setPixels(colors, 0, rect.width, rect.x, rect.y, rect.width,
				rect.height);
	}

	@Override
	public synchronized void copyRect(int srcX, int srcY,
			FramebufferUpdateRectangle destRect) {
		checkBounds(destRect.x, destRect.y, destRect.width, destRect.height);
		// Both source and destination must lie inside the framebuffer. The whole source is read
		// into a buffer before anything is written, so overlapping areas copy correctly.
		checkBounds(srcX, srcY, destRect.width, destRect.height);
		int colorBuf[] = new int[destRect.width * destRect.height];
		bitmap.getPixels(colorBuf, 0, destRect.width, srcX, srcY,
				destRect.width, destRect.height);
		bitmap.setPixels(colorBuf, 0, destRect.width, destRect.x, destRect.y,
				destRect.width, destRect.height);
	}

	@Override
	public void fillRect(int color, FramebufferUpdateRectangle fillRect) {
		fillRect(color, fillRect.x, fillRect.y, fillRect.width, fillRect.height);
	}

	@Override
	public synchronized void fillRect(int color, int x, int y, int width,
			int height) {
		checkBounds(x, y, width, height);
		int pixelBuff[] = new int[width * height]; // TODO improve filling
		Arrays.fill(pixelBuff, color);
		bitmap.setPixels(pixelBuff, 0, width, x, y, width, height);
	}

	public SoftCursorImpl getCursor() {
		return (SoftCursorImpl) cursor;
	}

	private void checkBounds(int x, int y, int width, int height) {
		// Written as x > this.width - width rather than x + width > this.width. Zero-sized
		// rectangles pass.
		if (x < 0 || y < 0 || width < 0 || height < 0
				|| x > this.width - width || y > this.height - height)
			throw new IllegalArgumentException("Rectangle (" + x + ", " + y
					+ ", " + width + ", " + height
					+ ") is out of framebuffer bounds.");
	}

	public HashSet<BitmapContainer> getBitmapList() {
		HashSet<BitmapContainer> bitmaps = new HashSet<BitmapContainer>();
		// split the framebuffer into parts no larger than about 2048 pixels per side
		int countOfBitmapsWidth = bitmap.getWidth() / 2048 + 1;
		int countOfBitmapsHeight = bitmap.getHeight() / 2048 + 1;
		int partBitmapWidth = bitmap.getWidth() / countOfBitmapsWidth;
		int partBitmapHeight = bitmap.getHeight() / countOfBitmapsHeight;

		for (int j = 0; j < countOfBitmapsWidth; j++) {
			for (int k = 0; k < countOfBitmapsHeight; k++) {
				bitmaps.add(new BitmapContainer(Bitmap.createBitmap(bitmap, j
						* partBitmapWidth, k * partBitmapHeight,
						partBitmapWidth, partBitmapHeight), j * partBitmapWidth,
						k * partBitmapHeight));
			}
		}
		return bitmaps;
	}

	/**
	 * Returns the live backing bitmap that the draw methods write into.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		Log.d("RemoteRipple. BITMAP CANVAS", "Recycle bitmap.");
		if (bitmap != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				bitmap.recycle();
			else
				BitmapCreator.free(bitmap);
	}
}
