/*
 * Written as 20 bytes: the type, three padding bytes and the 16-byte pixel format.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.transport.Transport;

public class SetPixelFormatMessage implements ClientToServerMessage {

	private final PixelFormat pixelFormat;

	public SetPixelFormatMessage(PixelFormat pixelFormat) {
		this.pixelFormat = pixelFormat;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.SET_PIXEL_FORMAT.id)
			.zero(3);
		// The pixel format writes its own 16 bytes; flushing is left to this message.
		pixelFormat.write(transport);
		transport.flush();
	}
}
