/*
 * Every message writes its own type byte first and flushes at the end.
 */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * A client-to-server message of RFC 6143, section 7.5. send writes it whole and flushes.
 */
public interface ClientToServerMessage {

	void send(Transport transport) throws TransportException;
}
