/*
 * A FatalException, with the server's version problem as its message.
 */
package com.ralrolor.exceptions;

/**
 * The server speaks no RFB version this client supports (3.3, 3.7 or 3.8).
 */
@SuppressWarnings("serial")
public class UnsupportedProtocolVersionException extends FatalException {

	public UnsupportedProtocolVersionException(String message) {
		super(message);
	}
}
