/*
 * Converts a typed code point to the keysym sent in key events. The four control characters are
 * checked before the Latin-1 ranges.
 */
package com.ralrolor.utils;

/**
 * Maps typed characters to X keysyms for KeyEvent messages.
 */
public class Keymap {

	/**
	 * Printable Latin-1 characters are their own keysyms; Enter, BackSpace, Tab and Escape map to
	 * their function keysyms; any other code point c to the Unicode keysym 0x01000000 + c.
	 */
	public static int unicode2keysym(int unicode) {
		switch (unicode) {
		case '\n':
		case '\r':
			return 0xff0d; // Return
		case '\b':
			return 0xff08; // BackSpace
		case '\t':
			return 0xff09; // Tab
		case 0x1b:
			return 0xff1b; // Escape
		}
		// Code points 0x7f to 0x9f fall outside both ranges, so they take the Unicode form; for
		// example, '€' (0x20ac) becomes 0x010020ac.
		if (unicode >= 0x20 && unicode <= 0x7e || unicode >= 0xa0 && unicode <= 0xff) {
			return unicode;
		}
		return 0x01000000 + unicode;
	}
}
