package com.obvora.movelist;

/**
 * A simple mutable integer 2D point.
 */
public final class Point {
    /** Horizontal coordinate in pixels. */
    public int x;
    /** Vertical coordinate in pixels. */
    public int y;

    /**
     * @param xPos horizontal coordinate in pixels
     * @param yPos vertical coordinate in pixels
     */
    public Point(int xPos, int yPos) {
        // The fields are public and mutable; MoveListView updates its drag anchor in place.
        this.x = xPos;
        this.y = yPos;
    }
}
