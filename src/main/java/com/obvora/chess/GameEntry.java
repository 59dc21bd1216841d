package com.obvora.chess;

/**
 * One seek or challenge of the online list: who offers it, the time in minutes, the increment in
 * seconds, the colour asked for (result: 0 auto, 1 white, 2 black), whether it is rated
 * (whiteTurn) and whether it is the player's own seek (highlighted).
 */
public final class GameEntry {
    public final int gameId;
    public final String name;
    public final int rating;
    public final int whiteClock;
    public final int blackClock;
    public final int result;
    public final boolean whiteTurn;
    public final boolean highlighted;

    public GameEntry(int id, String name, int rating, int minutes, int increment, int result, boolean rated, boolean own) {
        this.gameId = id;
        this.name = name;
        this.rating = rating;
        this.whiteClock = minutes;
        this.blackClock = increment;
        this.result = result;
        this.whiteTurn = rated;
        this.highlighted = own;
    }
}
