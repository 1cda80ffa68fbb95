/*
 * Holds the wire ids, and byId maps an id back to its constant.
 */
package com.ralrolor.rfb.encoding;

/**
 * Encodings and pseudo-encodings of RFC 6143 and its registry that this client uses.
 */
public enum EncodingType {
	RAW_ENCODING(0),
	COPY_RECT(1),
	HEXTILE(5),
	TIGHT(7),
	ZRLE(16),
	/**
	 * JPEG quality level 0; level n (0 to 9) is sent as this id + n.
	 */
	JPEG_QUALITY_LEVEL_0(-32),
	DESKTOP_SIZE(-223),
	/**
	 * The Cursor pseudo-encoding: a cursor shape with its bitmask.
	 */
	RICH_CURSOR(-239);

	private final int id;

	EncodingType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * @throws IllegalArgumentException when no constant has this id
	 */
	public static EncodingType byId(int id) {
		// Linear search over the constants; only exact ids match.
		for (EncodingType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		// Example: quality level 6 is sent as -26, but byId(-26) throws, since only level 0 has a
		// constant.
		throw new IllegalArgumentException("Unsupported encoding id: " + id);
	}
}
