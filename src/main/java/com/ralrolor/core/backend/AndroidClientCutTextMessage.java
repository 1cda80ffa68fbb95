/*
 * Encodes clipboard text once, at construction, and sends it as an RFB ClientCutText message: the
 * type byte, three padding bytes, a 32-bit length, then the encoded bytes.
 */
package com.ralrolor.core.backend;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.rfb.client.ClientMessageType;
import com.ralrolor.rfb.client.ClientToServerMessage;
import com.ralrolor.transport.Transport;
import com.ralrolor.utils.Strings;

import java.nio.charset.Charset;

public class AndroidClientCutTextMessage implements ClientToServerMessage {
	private final byte[] bytes;

	public AndroidClientCutTextMessage(String text, Charset charset) {
		// A null charset falls back to the platform default encoding, so the length sent is a byte
		// count, not a character count.
		bytes = (charset != null) ? Strings.getBytesWithCharset(text, charset) : text.getBytes();
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.CLIENT_CUT_TEXT.id)
			.zero(3)
			.writeInt32(bytes.length)
			.write(bytes)
			.flush();
	}

	@Override
	public String toString() {
		return "AndroidClientCutTextMessage: [length: " +bytes.length +", text: ...]";
	}

}
