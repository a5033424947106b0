package com.selnenia.vivabahrain.lib;

/**
 * Width and height in pixels, as requested of the image cache.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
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
