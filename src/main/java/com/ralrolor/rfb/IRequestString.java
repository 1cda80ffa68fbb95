/*
 * Called from the connection thread, which waits for the answer before it goes on.
 */
package com.ralrolor.rfb;

/**
 * Supplies a string on request, such as the password for VNC Authentication. Called from the
 * connection thread, so it may block until the user has answered.
 */
public interface IRequestString {

	String getResult();
}
