/*
 * A FatalException that setup code can tell apart from other refusals by its type.
 */
package com.ralrolor.exceptions;

/**
 * The server rejected the authentication. The message starts with "Auth".
 */
@SuppressWarnings("serial")
public class AuthenticationFailedException extends FatalException {

	public AuthenticationFailedException(String message) {
		super(message);
	}
}
