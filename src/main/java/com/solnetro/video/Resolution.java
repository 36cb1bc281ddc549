/*
 * Fixed video frame sizes in pixels, width then height; THUMBNAIL is one tenth of HD1080 in each
 * dimension.
 */
package com.solnetro.video;

public enum Resolution {
    THUMBNAIL(192, 108),
    HD1080(1920, 1080);

    private final int width;
    private final int height;

    Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
