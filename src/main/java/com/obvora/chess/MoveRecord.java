/*
 * Plain holder for one move: start and end squares, piece, flags and a score. The constructor
 * narrows every value except the score to a byte, so inputs outside -128 to 127 wrap. copyTo
 * overwrites all seven fields of the target.
 */
package com.obvora.chess;

public final class MoveRecord {
    public byte piece;
    public byte flags;
    public byte fromCol;
    public byte fromRow;
    public int score;
    public byte toCol;
    public byte toRow;

    public MoveRecord(int fromRowIdx, int fromColIdx, int toRowIdx, int toColIdx, int piece, int flags, int moveScore) {
        this.fromRow = (byte) fromRowIdx;
        this.fromCol = (byte) fromColIdx;
        this.toRow = (byte) toRowIdx;
        this.toCol = (byte) toColIdx;
        this.piece = (byte) piece;
        this.flags = (byte) flags;
        this.score = moveScore;
    }

    public final void copyTo(MoveRecord target) {
        target.fromRow = this.fromRow;
        target.fromCol = this.fromCol;
        target.toRow = this.toRow;
        target.toCol = this.toCol;
        target.piece = this.piece;
        target.flags = this.flags;
        target.score = this.score;
    }
}
