/*
 * Common base for encodings. Protocol picks one subclass instance per rectangle and calls decode,
 * which must read exactly that rectangle's data from the transport.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

/**
 * Reads the data of one rectangle and draws it. A session keeps one instance of each decoder.
 */
public abstract class Decoder {

	public abstract void decode(Transport transport, Renderer renderer,
			FramebufferUpdateRectangle rect) throws TransportException;
}
