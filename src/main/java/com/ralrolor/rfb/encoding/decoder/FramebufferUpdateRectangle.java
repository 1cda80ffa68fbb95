/*
 * Mutable rectangle header that Protocol fills, passes to a decoder and then to the repaint
 * controller.
 */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.rfb.encoding.EncodingType;

/**
 * The header of one rectangle of a FramebufferUpdate.
 */
public class FramebufferUpdateRectangle {

	public int x;
	public int y;
	public int width;
	public int height;
	public EncodingType encodingType;
}
