package com.obvora.chess;

import com.obvora.movelist.Point;

final class GameSnapshot {

	private Game game;
    private final BoardState boardCopy;
    private int savedFlags0;
    private int savedFlags1;
    private int savedFlags2;
    private int savedFlags3;
    private final Point[] savedPoints;

    /**
     * The -1,-1 points are placeholders until the first save().
     */
    public GameSnapshot(Game copyGame)
    {
        game = copyGame;
        boardCopy = new BoardState();
        savedPoints = new Point[] { new Point(-1, -1), new Point(-1, -1) };
    }

    /**
     * Values are copied into this snapshot's own objects, not references to them, so later play
     * cannot alter the saved state.
     */
    public final void save(Game copyGame)
    {
        savedFlags0 = copyGame.state;
        savedFlags1 = copyGame.checkers;
        savedFlags2 = copyGame.turn;
        savedFlags3 = copyGame.enPassantFile;
        copyGame.board.copyTo(boardCopy);
        savedPoints[0].x = copyGame.kingSquares[0].x;
        savedPoints[0].y = copyGame.kingSquares[0].y;
        savedPoints[1].x = copyGame.kingSquares[1].x;
        savedPoints[1].y = copyGame.kingSquares[1].y;
    }

    /**
     * This writes into the game's existing board and king points rather than replacing them, so
     * other holders of those objects see the restored values.
     */
    public final void restore(Game copyGame)
    {
        copyGame.state = savedFlags0;
        copyGame.checkers = savedFlags1;
        copyGame.turn = savedFlags2;
        copyGame.enPassantFile = savedFlags3;
        boardCopy.copyTo(copyGame.board);
        copyGame.kingSquares[0].x = savedPoints[0].x;
        copyGame.kingSquares[0].y = savedPoints[0].y;
        copyGame.kingSquares[1].x = savedPoints[1].x;
        copyGame.kingSquares[1].y = savedPoints[1].y;
    }
}
