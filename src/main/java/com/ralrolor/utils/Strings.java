/*
 * Encodes a string to bytes in a charset the caller chooses.
 */
package com.ralrolor.utils;

import java.nio.charset.Charset;

public class Strings {

	public static byte[] getBytesWithCharset(String text, Charset charset) {
		return text.getBytes(charset);
	}
}
