/*
 * Key event that a Timer can re-run. While it is still the owner's pending event, each run clears
 * consumed, counts a tick and dispatches it again; otherwise it cancels itself.
 */
package com.obvora.movelist;

import java.util.TimerTask;

public final class TimedAction extends TimerTask {
    private final MoveListView owner;
    public final int type;
    public boolean consumed;
    public boolean handled;
    public int ticks;

    public TimedAction(MoveListView panel, int buttonValue) {
	super();
	owner = panel;
	type = buttonValue;
	consumed = false;
	handled = false;
	ticks = 0;
    }

    @Override
    public final void run() {
	if(this == owner.pendingEvent) {
	    consumed = false;
	    ++ticks;
	    owner.handleKeyEvent(this);
	}
	else {
	    this.cancel();
	}
    }
    
}
