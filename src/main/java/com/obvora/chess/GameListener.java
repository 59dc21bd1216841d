package com.obvora.chess;

/**
 * Receives game events. canUndo and canRedo are polled rather than notified.
 */
public interface GameListener {
	void onBusyChanged(boolean busy);
	void onTurnChanged(int player);
	void onPieceMoved(int row, int col);
	void onPieceSelected(int row, int col);
	void onSquareTouched(int row, int col);
	boolean canUndo();
	boolean canRedo();
}
