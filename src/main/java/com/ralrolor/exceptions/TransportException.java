/*
 * The branch of CommonException for input and output errors, with ClosedConnectionException
 * beneath it.
 */
package com.ralrolor.exceptions;

/**
 * Reading or writing the socket failed, or the received data is malformed.
 */
@SuppressWarnings("serial")
public class TransportException extends CommonException {

	public TransportException(String message) {
		super(message);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
