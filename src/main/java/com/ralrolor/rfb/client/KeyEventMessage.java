/*
 * Written as 8 bytes: the type, the down flag, two zero padding bytes and the 32-bit keysym.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Presses (down) or releases the key of an X keysym.
 */
public class KeyEventMessage implements ClientToServerMessage {

	private final int keysym;
	private final boolean down;

	public KeyEventMessage(int keysym, boolean down) {
		this.keysym = keysym;
		this.down = down;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.KEY_EVENT.id)
			.writeByte(down ? 1 : 0)
			.zero(2)
			.writeInt32(keysym)
			.flush();
	}
}
