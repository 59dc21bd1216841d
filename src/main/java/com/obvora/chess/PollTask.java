package com.obvora.chess;

import java.util.TimerTask;

/**
 * Flips blinkGhost every 400 ms while the game state is 1 or 2.
 */
final class PollTask extends TimerTask {
    private BoardView owner;

    PollTask(BoardView boardView) {
        this(boardView, (byte) 0);
    }

    private PollTask(BoardView boardView, byte tag) {
        owner = boardView;
    }

    @Override
    public final void run() {
        owner.boardLock.lock();
        int state;
        try {
            state = owner.game.getState();
        } finally {
            owner.boardLock.unlock();
        }
        PollTask nextTask;
        synchronized (this) {
            // Stop when replaced by another task or when the game state no longer needs it
            if (owner.blinkTask != this || (state != 1 && state != 2)) {
                cancel();
                return;
            }
            // A TimerTask can be scheduled only once, so each tick creates a fresh task and
            // registers it as the current one.
            nextTask = new PollTask(owner, (byte) 0);
            owner.blinkTask = nextTask;
            owner.blinkGhost = !owner.blinkGhost;
        }
        // Scheduling happens outside the lock on this task.
        owner.host.timer.schedule(nextTask, 400L);
        owner.view.postInvalidate();
    }
}
