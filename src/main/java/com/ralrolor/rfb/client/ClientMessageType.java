/*
 * Each constant holds its wire byte.
 */
package com.ralrolor.rfb.client;

/**
 * Message-type bytes of the client-to-server messages (RFC 6143, section 7.5).
 */
public enum ClientMessageType {
	SET_PIXEL_FORMAT(0),
	SET_ENCODINGS(2),
	FRAMEBUFFER_UPDATE_REQUEST(3),
	KEY_EVENT(4),
	POINTER_EVENT(5),
	CLIENT_CUT_TEXT(6);

	public final byte id;

	ClientMessageType(int id) {
		// All ids are between 0 and 6, so the narrowing to a byte keeps them unchanged.
		this.id = (byte) id;
	}
}
