/*
 * Written as 6 bytes: the type, the button mask, then x and y as 16-bit values.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Moves the pointer to x, y with the buttons of buttonMask held (bit 0 left, 1 middle, 2 right,
 * 3 and 4 the wheel).
 */
public class PointerEventMessage implements ClientToServerMessage {

	private final byte buttonMask;
	private final short x;
	private final short y;

	/**
	 * Example: a mask of 1 holds the left button; a press followed by a mask of 0 gives a click.
	 */
	public PointerEventMessage(byte buttonMask, short x, short y) {
		this.buttonMask = buttonMask;
		this.x = x;
		this.y = y;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.POINTER_EVENT.id)
			.writeByte(buttonMask)
			.writeInt16(x)
			.writeInt16(y)
			.flush();
	}
}
