/*
 * A message-only CommonException subtype, kept separate from the cancellation exceptions in this
 * package.
 */
package com.ralrolor.core.backend;

import com.ralrolor.exceptions.CommonException;

@SuppressWarnings("serial")
public class ConnectionErrorException extends CommonException {
    public ConnectionErrorException(String msg) {
        super(msg);
    }
}
