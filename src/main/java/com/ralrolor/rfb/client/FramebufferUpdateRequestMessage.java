/*
 * Written as 10 bytes: the type, the incremental flag, then x, y, width and height as 16-bit
 * values.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Asks for an update of a rectangle: only what changed (incremental) or all of it.
 */
public class FramebufferUpdateRequestMessage implements ClientToServerMessage {

	private final boolean incremental;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public FramebufferUpdateRequestMessage(boolean incremental, int x, int y, int width,
			int height) {
		this.incremental = incremental;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		// The server reads the fields by position, so they must stay in this order.
		transport.writeByte(ClientMessageType.FRAMEBUFFER_UPDATE_REQUEST.id)
			.writeByte(incremental ? 1 : 0)
			.writeInt16(x)
			.writeInt16(y)
			.writeInt16(width)
			.writeInt16(height)
			.flush();
	}
}
