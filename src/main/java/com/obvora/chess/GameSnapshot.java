/*
 * Keeps one saved copy of a Game's state, checkers, turn, en-passant file, board and both king
 * squares, so a caller can save before a trial change and restore afterwards. The board copy and
 * the two points are allocated once and overwritten in place by each save, so restore brings back
 * the values of the most recent save.
 */
package com.obvora.chess;

import com.obvora.movelist.Point;

final class GameSnapshot {

	private Game game;
    private final BoardState boardCopy;
    private int savedState;
    private int savedCheckers;
    private int savedTurn;
    private int savedEnPassantFile;
    private final Point[] savedPoints;

    public GameSnapshot(Game copyGame)
    {
        game = copyGame;
        boardCopy = new BoardState();
        savedPoints = new Point[] { new Point(-1, -1), new Point(-1, -1) };
    }

    public final void save(Game copyGame)
    {
        savedState = copyGame.state;
        savedCheckers = copyGame.checkers;
        savedTurn = copyGame.turn;
        savedEnPassantFile = copyGame.enPassantFile;
        copyGame.board.copyTo(boardCopy);
        // King coordinates are copied field by field into the snapshot's own points, so later
        // changes to the game's king points leave the snapshot untouched.
        savedPoints[0].x = copyGame.kingSquares[0].x;
        savedPoints[0].y = copyGame.kingSquares[0].y;
        savedPoints[1].x = copyGame.kingSquares[1].x;
        savedPoints[1].y = copyGame.kingSquares[1].y;
    }

    public final void restore(Game copyGame)
    {
        copyGame.state = savedState;
        copyGame.checkers = savedCheckers;
        copyGame.turn = savedTurn;
        copyGame.enPassantFile = savedEnPassantFile;
        boardCopy.copyTo(copyGame.board);
        copyGame.kingSquares[0].x = savedPoints[0].x;
        copyGame.kingSquares[0].y = savedPoints[0].y;
        copyGame.kingSquares[1].x = savedPoints[1].x;
        copyGame.kingSquares[1].y = savedPoints[1].y;
    }
}
