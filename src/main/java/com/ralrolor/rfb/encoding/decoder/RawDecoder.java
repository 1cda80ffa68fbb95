/*
 * Reads an uncompressed rectangle of pixels in the session pixel format and hands the bytes to the
 * renderer in one call.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Raw: width * height pixels, row by row.
 */
public class RawDecoder extends Decoder {

	@Override
	public void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException {
		// Example: 10x2 at 4 bytes per pixel reads 80 bytes.
		byte[] data = transport.readBytes(rect.width * rect.height
				* renderer.colorDecoder.bytesPerPixel);
		renderer.drawBytes(data, rect.x, rect.y, rect.width, rect.height);
	}
}
