/*
 * Thrown with the socket's failure as its cause.
 */
package com.ralrolor.exceptions;

/**
 * The socket to the server could not be opened.
 */
@SuppressWarnings("serial")
public class CouldNotConnectException extends CommonException {

	public CouldNotConnectException(Throwable cause) {
		super(cause);
	}
}
