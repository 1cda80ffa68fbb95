/*
 * Combines repaint notifications with settings changes; the session calls createRenderer with the
 * size and pixel format it negotiated.
 */
package com.ralrolor.rfb;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.transport.Transport;

/**
 * The view side of a session: it creates the Renderer the protocol draws into and is told what
 * to repaint.
 */
public interface IRepaintController extends IChangeSettingsListener {

	void repaintBitmap(FramebufferUpdateRectangle rect);

	void repaintBitmap(int x, int y, int width, int height);

	void repaintCursor();

	void updateCursorPosition(short x, short y);

	/**
	 * The transport is passed along with the size and pixel format the Renderer is built for.
	 */
	Renderer createRenderer(Transport transport, int width, int height, PixelFormat pixelFormat);

	void setPixelFormat(PixelFormat pixelFormat);
}
