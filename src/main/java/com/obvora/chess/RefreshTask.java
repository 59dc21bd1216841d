/*
 * Once-a-second clock tick for the GameController. Each run reads the game state under the shared
 * lock and stops unless it is still controller.clockTask and the state is 1, 2 or 13. Otherwise it
 * installs a successor as clockTask and advances the clock under the exclusive lock. If the state
 * then is 9 or 10, it ends the chain and refreshes the UI. If not, it repaints the current turn's
 * clock area (skipped while a move is in progress) and schedules the successor one second later.
 */
package com.obvora.chess;

import com.obvora.movelist.Rect2;

import java.util.TimerTask;

final class RefreshTask extends TimerTask 
{
	private GameController controller;
	
    RefreshTask(GameController controller)
    {
        this.controller = controller;
    }

    public final void run()
    {
    	controller.gameLock.lock();
    	int state = 0;
    	try
    	{
    		state = controller.game.getState();
    	} finally
    	{
    		controller.gameLock.unlock();
    	}
    	
    	RefreshTask nextTask = null;
        synchronized (this)
        { // another RefreshTask superseded this one
        	if (controller.clockTask!=this || !(state>=1&&state<=2 || state==13))
            {
        		// A task that has already been replaced cancels only itself and leaves the newer
        		// clockTask in place.
        		if (controller.clockTask==this)
        			controller.clockTask = null;
        		cancel();
                return;
            }
        	// reschedule before clocks updated
            nextTask = new RefreshTask(controller);
            controller.clockTask = nextTask;
        }
    	
        int oldState = 0;
        int oldTurn = 0;
    	
    	controller.gameLock.lockExclusive();
    	try
    	{
    		controller.game.tickClock();
    		oldState = controller.game.getState();
    		oldTurn = controller.game.getTurn();
    	} finally
    	{
    		controller.gameLock.unlock();
    	}            
        
        if (oldState==9 || oldState==10)
        {
        	synchronized(this)
        	{
	            controller.clockTask = null;
	            cancel();
        	}
            controller.updateUi();
            return;
        }
        if (!controller.board.isMoveInProgress())
        {
            Rect2 rect = controller.board.getClockBounds(oldTurn);
        	controller.panelView.postInvalidate(rect.left,rect.top,rect.left+rect.width,rect.top+rect.height);
        }        
        
        controller.appContext.timer.schedule(nextTask, 1000);
    }
}
