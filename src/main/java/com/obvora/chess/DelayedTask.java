/*
 * Timer task for a TimedMenu that acts only while it is still the owner's pending task: a
 * repeating task schedules a one-shot follow-up, and otherwise the owner's default item is clicked
 * through its parent listener.
 */
package com.obvora.chess;

import java.util.TimerTask;

final class DelayedTask extends TimerTask {

	private TimedMenu owner;
	public boolean repeating;
	
	public DelayedTask(TimedMenu owner, boolean repeating)
	{
		this.owner = owner;
		this.repeating = repeating;
	}
	
	@Override
	public final void run()
	{ // another delayed task superseded this one
		synchronized(owner)
		{
			if (this != owner.pending)
				return;
			if (!repeating)
				TimedMenu.markAnswered(owner);
			owner.pending = null;
		}
		// E.g. a timeout of 1000 schedules the follow-up 700 ms later, while a timeout of 300 or
		// less skips straight to the default click.
		long nextStep = owner.timeout-300;
		if (repeating && nextStep>0)
		{
			owner.pending = new DelayedTask(owner, false);
			owner.context.timer.schedule(owner.pending, nextStep);
			
		} else if (owner.defaultItem!=null)
		{
			if (owner.timeout>0)
				owner.parentListener.onItemClick(owner.defaultItem, owner.view);
		}
	}

}
