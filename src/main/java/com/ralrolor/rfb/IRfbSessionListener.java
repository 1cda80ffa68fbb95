/*
 * Receives the reason for a stop the session did not ask for.
 */
package com.ralrolor.rfb;

/**
 * Told when a session ends by itself, with the reason as a message.
 */
public interface IRfbSessionListener {

	void rfbSessionStopped(String reason);
}
