/*
 * A message-only subtype of CancelConnectionException, so any handler for the parent type also
 * catches it.
 */
package com.ralrolor.core.backend;

@SuppressWarnings("serial")
public class CancelConnectionQuietlyException extends CancelConnectionException {

    public CancelConnectionQuietlyException(String msg) {
        super(msg);
    }
}
