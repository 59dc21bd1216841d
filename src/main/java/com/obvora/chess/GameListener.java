package com.obvora.chess;

/**
 * Receives the board's input in pixels and keys, and whether the board is active. onMenu and onBack
 * return whether they handled the key.
 */
public interface GameListener {
	void onActiveChanged(boolean active);
	void onKey(int keyCode);
	void onPress(int x, int y);
	void onRelease(int x, int y);
	void onMove(int x, int y);
	boolean onMenu();
	boolean onBack();
}
