package com.obvora.chess;

import java.util.TimerTask;

/**
 * When the timer fires, removes the game identified by argument from owner on the Timer thread.
 */
final class DelayedActionTask extends TimerTask {
	private GameListView owner;
	private int argument;

	public DelayedActionTask(GameListView owner2, int arg) {
		owner = owner2;
		argument = arg;
	}

	@Override
	public void run() {
		owner.removeGame(argument);
	}
}
