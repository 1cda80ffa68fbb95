/*
 * The branch of CommonException for setup failures, with subtypes for authentication, protocol
 * version and security type.
 */
package com.ralrolor.exceptions;

/**
 * The session cannot be set up or continued: the handshake was refused, or the server sent
 * something this client does not support.
 */
@SuppressWarnings("serial")
public class FatalException extends CommonException {

	public FatalException(String message) {
		super(message);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}
}
