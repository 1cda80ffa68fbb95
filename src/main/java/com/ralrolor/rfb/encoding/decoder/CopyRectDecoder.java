/*
 * Draws a rectangle by copying pixels already in the framebuffer. It reads two 16-bit source
 * coordinates and leaves the copy to the renderer, which takes the destination and size from the
 * rectangle.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * CopyRect: the rectangle is copied from src-x, src-y of the framebuffer.
 */
public class CopyRectDecoder extends Decoder {

	@Override
	public void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException {
		int srcX = transport.readUInt16();
		int srcY = transport.readUInt16();
		renderer.copyRect(srcX, srcY, rect);
	}
}
