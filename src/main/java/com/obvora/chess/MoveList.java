/*
 * Fixed-capacity holder for up to 218 move records, with a fill count that starts at zero.
 */
package com.obvora.chess;

final class MoveList {

    private Searcher board;
    public final MoveRecord[] moves;
    public int count;

    public MoveList(Searcher s)
    {
        board = s;
        moves = new MoveRecord[2 * 109];
        count = 0;
    }
}
