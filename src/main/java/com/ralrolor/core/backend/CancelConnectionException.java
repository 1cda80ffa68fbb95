/*
 * A CommonException subtype that holds only a message; its quiet variant extends it, so a handler
 * for this type catches both.
 */
package com.ralrolor.core.backend;

import com.ralrolor.exceptions.CommonException;

@SuppressWarnings("serial")
public class CancelConnectionException extends CommonException {
    public CancelConnectionException(String msg) {
        super(msg);
    }
}
