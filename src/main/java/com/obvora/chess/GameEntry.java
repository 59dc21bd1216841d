/*
 * A plain holder for one entry of the online seek list. Every field is final and set once in the
 * constructor, and nothing is validated.
 */
package com.obvora.chess;

/**
 * One seek or challenge of the online list: who offers it, the time in minutes, the increment in
 * seconds, the colour asked for (0 auto, 1 white, 2 black), whether it is rated and whether it is
 * the player's own seek.
 */
public final class GameEntry {
    public final int gameId;
    public final String name;
    public final int rating;
    public final int minutes;
    public final int increment;
    public final int color;
    public final boolean rated;
    public final boolean own;

    /**
     * The id argument is stored as gameId; the other arguments go into the fields of the same
     * name, unchanged.
     */
    public GameEntry(int id, String name, int rating, int minutes, int increment, int color, boolean rated, boolean own) {
        this.gameId = id;
        this.name = name;
        this.rating = rating;
        this.minutes = minutes;
        this.increment = increment;
        this.color = color;
        this.rated = rated;
        this.own = own;
    }
}
