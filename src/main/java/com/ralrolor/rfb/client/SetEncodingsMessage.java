/*
 * Written as 4 + 4n bytes: the type, one padding byte, the 16-bit count, then each id as 32 bits.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Lists the encoding ids, most preferred first.
 */
public class SetEncodingsMessage implements ClientToServerMessage {

	private final int[] encodings;

	public SetEncodingsMessage(int[] encodings) {
		this.encodings = encodings;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.SET_ENCODINGS.id)
			.zero(1)
			.writeInt16(encodings.length);
		// Example: three encodings give 4 + 12 = 16 bytes; negative ids such as the
		// pseudo-encodings are written as 32-bit values.
		for (int encoding : encodings) {
			transport.writeInt32(encoding);
		}
		transport.flush();
	}
}
