/*
 * Mutable integer width and height pair, used here for item padding.
 */
package com.obvora.movelist;

public final class Size {
    public int width;
    public int height;
    public Size(int x, int y) {
	width = x;
	height = y;
    }
}
