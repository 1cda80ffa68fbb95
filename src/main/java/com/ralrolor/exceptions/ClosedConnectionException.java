/*
 * A TransportException, so a catch of TransportException also receives a closed connection.
 */
package com.ralrolor.exceptions;

/**
 * The connection was closed: the server ended the stream, or the session cannot go on.
 */
@SuppressWarnings("serial")
public class ClosedConnectionException extends TransportException {

	public ClosedConnectionException(String message) {
		super(message);
	}

	public ClosedConnectionException(Throwable cause) {
		super(cause);
	}
}
