/*
 * Moves an animation point, BoardView.animPos, from a move's start square to its end square in 10
 * frames, in thousandths of a pixel. It updates the point under boardLock and asks the view to
 * redraw after each frame. With delay true it runs one pass at 33 ms per frame. Otherwise it waits
 * 2 seconds, then plays up to three passes at 66 ms per frame, pausing 200 ms at the start square
 * and 2 seconds between passes. At the end it calls onAnimationFinished if the board still refers
 * to this animator.
 */
package com.obvora.chess;

import com.obvora.movelist.Point;
import com.obvora.movelist.Size;

final class MoveAnimator implements Runnable {
    public final MoveRecord move;
    private int frameCount = 10;
    private int repeatCount = 3;
    private boolean delayStart;
    private Point fromPoint;
    private BoardView boardView;
    private Point toPoint;
    private Size step;
    /**
     * Volatile because stop polls it from another thread while run sets it.
     */
    private volatile boolean running = false;
    private boolean active = false;

    public MoveAnimator(BoardView boardView, MoveRecord move, boolean delay) {
        this.boardView = boardView;
        this.move = move;
        delayStart = delay;
        fromPoint = boardView.boardToScreen(move.fromRow, move.fromCol);
        toPoint = boardView.boardToScreen(move.toRow, move.toCol);
        // Per-frame step in thousandths of a pixel
        step = new Size(0, 0);
        // For example, start x 40 and end x 100 give (60 * 1000) / 10 = 6000, which is six pixels
        // per frame.
        step.width = ((toPoint.x - fromPoint.x) * 1000) / frameCount;
        step.height = ((toPoint.y - fromPoint.y) * 1000) / frameCount;
        active = true;
    }

    public final void stop(boolean waitForFinish) {
        if (waitForFinish) {
            // Setting the repeats to zero lets the current pass finish with no further one, and
            // stop then waits, checking every 33 ms, until that pass ends.
            repeatCount = 0;
            while (running) {
                try {
                    Thread.sleep(33L);
                } catch (InterruptedException e) {
                }
            }
        }
        active = false;
    }

    @Override
    public final void run() {
        try {
            int frameDelay = 33;
            if (!delayStart) {
                Thread.sleep(2000L);
                frameDelay = 66;
            }
            while (active && repeatCount > 0) {
                running = true;
                boardView.boardLock.lockExclusive();
                try {
                    boardView.animPos.x = fromPoint.x * 1000;
                    boardView.animPos.y = fromPoint.y * 1000;
                } finally {
                    boardView.boardLock.unlock();
                }
                boardView.view.postInvalidate();
                if (!delayStart) {
                    Thread.sleep(200L);
                }
                long time = System.currentTimeMillis();
                for (int i = 0; i < frameCount && active; i++) {
                    boardView.boardLock.lockExclusive();
                    try {
                        boardView.animPos.x += step.width;
                        boardView.animPos.y += step.height;
                        if (i == frameCount - 1) {
                            boardView.animPos.x = toPoint.x * 1000;
                            boardView.animPos.y = toPoint.y * 1000;
                        }
                    } finally {
                        boardView.boardLock.unlock();
                    }
                    boardView.view.postInvalidate();
                    // Deadlines advance from the pass start, so a slow frame shortens the next
                    // sleep instead of adding drift.
                    time += frameDelay;
                    long elapsed = time - System.currentTimeMillis();
                    if (elapsed > 0) {
                        Thread.sleep(elapsed);
                    } else {
                        Thread.yield();
                    }
                }
                running = false;
                if (delayStart || --repeatCount <= 0) {
                    break;
                }
                Thread.sleep(2000L);
            }
        } catch (InterruptedException e) {
        }
        synchronized (this) {
            if (boardView.moveAnimator == this) {
                boardView.onAnimationFinished();
            }
        }
    }
}
