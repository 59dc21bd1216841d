/*
 * Holds an 8x8 board as 64 bytes, and each square's byte combines piece bits with flag bits that
 * callers set and clear by mask. Bits under mask 14 hold a type code from 0 to 7, and bits 16, 32,
 * 64 and 128 are flags written by the setters. The stripping methods drop flags according to the
 * type. Several setters take the piece byte from the caller and store a changed copy, ignoring
 * what the square held.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoardState {
    // One byte per square, indexed by (row << 3) + col
    private final byte[] squares = new byte[64];

    public static boolean isAttacked(byte piece) {
        return (piece & 64) != 0;
    }

    public static boolean isEnPassant(byte piece) {
        return (piece & 32) != 0;
    }

    public final byte getSquare(int row, int col) {
        return squares[(row << 3) + col];
    }

    public final void clearQueensideRight(byte piece, int row, int col) {
        // Clears bit 32, the same bit that setEnPassant and isEnPassant use.
        squares[(row << 3) + col] = (byte) (piece & (-33));
    }

    public final void setPieceFlags(byte piece, int row, int col, byte extra) {
        // Keeps bits 128, 64, 8, 4, 2 and 1 of piece and adds extra shifted by 4, so extra 1 gives
        // 16 and extra 3 gives 48.
        squares[(row << 3) + col] = (byte) ((piece & 207) | (extra << 4));
    }

    public final void setEnPassant(byte piece, int row, int col, boolean enPassant) {
        if (enPassant) {
            squares[(row << 3) + col] = (byte) (piece | 32);
        } else {
            squares[(row << 3) + col] = (byte) (piece & (-33));
        }
    }

    public final void setSquare(int row, int col, byte piece) {
        squares[(row << 3) + col] = piece;
    }

    public final void copyTo(BoardState board) {
        System.arraycopy(squares, 0, board.squares, 0, squares.length);
    }

    public final void readFrom(DataInputStream input) throws IOException {
        for (int i = 0; i < squares.length; i++) {
            squares[i] = input.readByte();
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        for (int i = 0; i < squares.length; i++) {
            out.writeByte(squares[i]);
        }
    }

    /**
     * Returns the backing array itself, so writes through it change this board.
     */
    public final byte[] getSquares() {
        return squares;
    }

    public final void clear() {
        for (int i = 0; i < squares.length; i++) {
            squares[i] = 0;
        }
    }

    public final void clearKingsideRight(byte piece, int row, int col) {
        // Clears bit 16, the bit that setPinned sets.
        squares[(row << 3) + col] = (byte) (piece & (-17));
    }

    public final void stripFlags(int row, int col) {
        byte piece = squares[(row << 3) + col];
        // Type 6 keeps bits up to 32, type 1 keeps bit 32 plus the low four bits, and other types
        // keep only the low four; for example 115 has type 1 and becomes 35.
        byte type = (byte) ((piece & 14) >> 1);
        squares[(row << 3) + col] = (byte) (piece & (type == 6 ? 63 : type == 1 ? 47 : 15));
    }

    public final boolean equalsBoard(BoardState other) {
        // Flag bits count too, so two boards with the same pieces but different flags are unequal.
        for (int i = squares.length - 1; i >= 0; i--) {
            if (squares[i] != other.squares[i]) {
                return false;
            }
        }
        return true;
    }

    public final void stripAllFlags() {
        for (int i = squares.length - 1; i >= 0; i--) {
            byte piece = squares[i];
            int type = (piece & 14) >> 1;
            squares[i] = (byte) (piece & (type == 6 ? 63 : type == 1 ? 47 : 15));
        }
    }

    public final void setPinned(byte piece, int row, int col) {
        squares[(row << 3) + col] = (byte) (piece | 16);
    }

    public final void setOnCheckLine(int row, int col) {
        byte piece = squares[(row << 3) + col];
        squares[(row << 3) + col] = (byte) (piece | 128);
    }

    public final void setAttacked(byte piece, int row, int col) {
        squares[(row << 3) + col] = (byte) (piece | 64);
    }
}
