/*
 * Checked exception for a failed URI parse; its constructors pass a message, a cause, or both to
 * Exception.
 */
package com.ralrolor.core.utils;

public class UriParseException extends Exception {

	public UriParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UriParseException(Throwable throwable) {
		super(throwable);
	}

	public UriParseException(String detailMessage) {
		super(detailMessage);
	}
}
