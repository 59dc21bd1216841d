package com.obvora.chess;

import com.obvora.movelist.Rect2;

import java.util.TimerTask;

final class RefreshTask extends TimerTask 
{
	private GameController game;
	
    RefreshTask(GameController game)
    {
        this.game = game;
    }

    /**
     * Each run ticks the clock once, then schedules its own successor one second later.
     */
    public final void run()
    {
    	game.gameLock.lock();
    	int state = 0;
    	try
    	{
    		state = game.game.getState();
    	} finally
    	{
    		game.gameLock.unlock();
    	}
    	
    	RefreshTask retryTask = null;
        synchronized (this)
        { // another RefreshTask superseded this one
        	// The chain keeps going only while the state is 1, 2 or 13.
        	if (game.pendingRetry!=this || !(state>=1&&state<=2 || state==13))
            {
        		if (game.pendingRetry==this)
        			game.pendingRetry = null;
        		cancel();
                return;
            }
        	// reschedule before clocks updated
            retryTask = new RefreshTask(game);
            game.pendingRetry = retryTask;
        }
    	
        int oldState = 0;
        int oldTurn = 0;
    	
    	// An exclusive lock is taken because tickClock changes the game.
    	game.gameLock.lockExclusive();
    	try
    	{
    		game.game.tickClock();
    		oldState = game.game.getState();
    		oldTurn = game.game.getTurn();
    	} finally
    	{
    		game.gameLock.unlock();
    	}            
        
        // States 9 and 10 end the chain and need a full UI refresh.
        if (oldState==9 || oldState==10)
        {
        	synchronized(this)
        	{
	            game.pendingRetry = null;
	            cancel();
        	}
            game.updateUi();
            return;
        }
        // Only the clock area of the side to move is repainted, and not during a move animation.
        if (!game.board.isMoveInProgress())
        {
            Rect2 rect = game.board.getClockBounds(oldTurn);
        	game.boardView.postInvalidate(rect.left,rect.top,rect.left+rect.width,rect.top+rect.height);
        }        
        
        game.appContext.timer.schedule(retryTask, 1000);
    }
}
