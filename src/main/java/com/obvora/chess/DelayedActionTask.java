package com.obvora.chess;

import java.util.TimerTask;

/**
 * When the timer fires, removes the game gameId from owner on the Timer thread.
 */
final class DelayedActionTask extends TimerTask {
	private GameListView owner;
	private int gameId;

	public DelayedActionTask(GameListView owner, int id) {
		this.owner = owner;
		gameId = id;
	}

	@Override
	public void run() {
		owner.removeGame(gameId);
	}
}
