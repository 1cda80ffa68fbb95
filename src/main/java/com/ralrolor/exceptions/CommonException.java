/*
 * Every exception in this package extends this class, so a single catch of it covers them all.
 */
package com.ralrolor.exceptions;

/**
 * Base of the checked exceptions of the RFB library. Made from a cause, the message is the
 * cause's toString(), for example "java.net.ConnectException: Connection refused".
 */
@SuppressWarnings("serial")
public class CommonException extends Exception {

	public CommonException(String message) {
		super(message);
	}

	public CommonException(Throwable cause) {
		super(cause);
	}
}
