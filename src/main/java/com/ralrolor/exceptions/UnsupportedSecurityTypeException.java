/*
 * A FatalException, raised while the security type is being negotiated.
 */
package com.ralrolor.exceptions;

/**
 * The server offers no security type this client supports (None or VNC Authentication).
 */
@SuppressWarnings("serial")
public class UnsupportedSecurityTypeException extends FatalException {

	public UnsupportedSecurityTypeException(String message) {
		super(message);
	}
}
