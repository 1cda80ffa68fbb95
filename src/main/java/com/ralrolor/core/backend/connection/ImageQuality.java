/*
 * Maps each image quality mode to an id, a colour depth in bits and a JPEG flag, and resolves a
 * stored id back to its mode.
 */
package com.ralrolor.core.backend.connection;

/**
 * Represents several possible image quality modes.
 */
public enum ImageQuality {

    /**
     * Same depth and JPEG flag as MEDIUM_QUALITY; only the id differs.
     */
    AUTO_QUALITY(0x001A, 16, false),
    LOW_QUALITY(0x0006, 6, false),
    MEDIUM_QUALITY(0x0010, 16, false),
    HIGH_QUALITY(0x0018, 24, true),
    ULTRA_QUALITY(0x0019, 24, true);

    private int id;
    private int colorDepth;
    private boolean allowJpeg;

    ImageQuality(int id, int colorDepth, boolean allowJpeg) {

        this.id = id;
        this.colorDepth = colorDepth;
        this.allowJpeg = allowJpeg;
    }

    public int getId() {
        return id;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public boolean isAllowJpeg() {
        return allowJpeg;
    }

    /**
     * The ids all differ, so at most one constant matches: 0x0019 yields ULTRA_QUALITY, while an
     * unknown id such as 7 keeps the AUTO_QUALITY default.
     */
    public static ImageQuality getById(int id) {

        ImageQuality result = AUTO_QUALITY;
        for(ImageQuality item: ImageQuality.values()) {
            if(item.getId()==id)
                result=item;
        }

        return result;
    }

    @Override
    public String toString() {
        return "name: " + name() + "; id: " + id + "; color depth: " + colorDepth + "; allow jpeg: " + allowJpeg;
    }
}
