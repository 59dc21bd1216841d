/*
 * A mutable rectangle of ints, with public fields read and written directly.
 */
package com.obvora.movelist;

/**
 * A mutable rectangle: left and top corner, width and height, in pixels.
 */
public final class Rect2 {
    public int left;
    public int top;
    public int width;
    public int height;

    public Rect2(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
