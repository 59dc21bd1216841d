package com.obvora.chess;

/**
 * Static tests on square bytes as BoardState stores them; no instances are made.
 */
public final class PieceUtils {
    private PieceUtils() {
    }

    // True when the piece type bits are all clear
    public static boolean isEmptyPiece(byte piece) {
        return (piece & 14) == 0;
    }
}
