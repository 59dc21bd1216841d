/*
 * Holds a position, an inclusive 0..7 bounding box on both axes, a state code and a start time;
 * reset restores the full box, state 0 and the current time.
 */
package com.obvora.chess;

import com.obvora.movelist.Point;

final class SearchState {

    private GameController game;
    public long startTime;
    public Point position;
    public int minX, minY, maxX, maxY;
    public short state;
    public SearchState(GameController g)
    {
        game = g;
        startTime = System.currentTimeMillis();
        position = new Point(0, 0);
        reset();
    }

    public final void reset()
    {
    	minX = 0;
    	maxX = 7;
    	minY = 0;
    	maxY = 7;
        state = 0;
        startTime = System.currentTimeMillis();
    }
}
