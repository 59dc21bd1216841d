package com.obvora.chess;

import android.view.View;

import com.obvora.chess.text.BaseStrings;
import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.Command;
import com.obvora.movelist.CycleItem;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.ListItem;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.TimedAction;
import com.obvora.ui.base.PanelView;

/**
 * Statistics panel: per-level results, with a level selector that reloads the values when it
 * changes.
 */
public final class ClockMenu extends MoveListView implements ItemClickListener {
	
	private final GameController game;
	
	private final CycleItem levelChoice;
	
	private final ListItem scoreSpinner, countSpinner, timeSpinner, incrementSpinner, delaySpinner;
	
	/**
	 * detailsButton and refreshButton share a label but are distinct objects. Identity tells
	 * opening the reset alert apart from confirming it.
	 */
	private static Command detailsButton, refreshButton, confirmButton;
	
	public static Command exitButton;
	
	private int selectedIndex2;
	
	private int offset = 0;
	
	public ClockMenu(PanelView menuView, GameController listener) {
		super(menuView, listener.appContext, 2, true);
		game = listener;
		ImageContext g = context;
		BaseStrings lang = g.strings;
		
		detailsButton = new Command(lang.labelReset(), 4);
		refreshButton = new Command(lang.labelReset(), 4);
		confirmButton = new Command(lang.labelCancel(), 3);
		exitButton = new Command(lang.labelClose(), 3);
		setTitle(context.strings.labelStatistics());
		disableWrap();
		// The settings number is 1-based and the choice index is 0-based, e.g. level 1 gives index
		// 0.
		selectedIndex2 = game.getSettings().level - 1;
		
		String[] choices1 = new String[] {"1", "2", "3", "4", "5", "6", "7", "8"};
		levelChoice = new CycleItem(this, lang.labelAiLevel(), choices1);
		levelChoice.enableArrows();
		scoreSpinner = new ListItem(this, 2);
		scoreSpinner.items[0] = lang.labelAi();
		scoreSpinner.setTabStops(g.maskPixels);
		scoreSpinner.setSelected(false);
		countSpinner = new ListItem(this, 2);
		countSpinner.items[0] = lang.labelPlayer();
		countSpinner.setTabStops(g.maskPixels);
		countSpinner.setSelected(false);
		timeSpinner = new ListItem(this, 2);
		timeSpinner.items[0] = lang.labelWins();
		timeSpinner.setTabStops(g.maskPixels);
		timeSpinner.setSelected(false);
		incrementSpinner = new ListItem(this, 2);
		incrementSpinner.items[0] = lang.labelLosses();
		incrementSpinner.setTabStops(g.maskPixels);
		incrementSpinner.setSelected(false);
		delaySpinner = new ListItem(this, 2);
		delaySpinner.items[0] = lang.labelDraws();
		delaySpinner.setTabStops(g.maskPixels);
		delaySpinner.setSelected(false);
		
		refreshValues(false);
		
		addItem(levelChoice);
		addItem(scoreSpinner);
		addItem(countSpinner);
		addItem(timeSpinner);
		addItem(incrementSpinner);
		addItem(delaySpinner);
		
		setItem(exitButton);
		setItem(detailsButton);
		
		setListener(this);
	}
	
	/**
	 * Array layout: v[0] wins, v[1] losses, v[2] draws, v[3] AI score; offset shifts every index
	 * and stays 0 here. The item texts are written under the game lock.
	 */
	private void refreshValues(boolean postRedraw) {
		RecursiveLock lock = game.getGameLock();
		int[] v;
		v = game.getClock().getRecord(selectedIndex2);
		lock.lock();
		try {
			levelChoice.index = selectedIndex2;
			scoreSpinner.items[1] = String.valueOf(v[3 + offset]);
			countSpinner.items[1] = String.valueOf(game.getClock().getRating());
			timeSpinner.items[1] = String.valueOf(v[0 + offset]);
			incrementSpinner.items[1] = String.valueOf(v[1 + offset]);
			delaySpinner.items[1] = String.valueOf(v[2 + offset]);
		} finally {
			lock.unlock();
		}
		// The constructor passes false; later changes pass true, since postInvalidate may be
		// called from any thread.
		if (postRedraw) {
			view.postInvalidate();
		}
	}
	
	@Override
	public void onItemClick(Command command, View sender) {
		if (command == detailsButton) {
			TimedMenu alert = new TimedMenu(view, context, this);
			alert.setItem(refreshButton);
			alert.setItem(confirmButton);
			alert.addItems(context.strings.resetStatsLinesOf());
			alert.setTitle(context.strings.labelStatistics());
			alert.show(null, 0);
		} else {
			if (command == refreshButton) {
				RecursiveLock lock = game.getGameLock();
				// The reset runs under lockExclusive, while refreshValues reads under lock.
				lock.lockExclusive();
				try {
					game.getClock().reset();
				} finally {
					lock.unlock();
				}
				refreshValues(true);
				// After a reset or a cancel the controller receives exitButton, so the panel
				// closes.
				command = exitButton;
			} else if (command == confirmButton) {
				// just close the alert
				command = exitButton;
			}
			
			game.onItemClick(command, sender);
		}
	}
	
	@Override
	protected void handleKeyEvent(TimedAction action) {
		super.handleKeyEvent(action);
		// super may have cycled the level choice; values are reloaded only when the index actually
		// changed.
		if (levelChoice.index != selectedIndex2) {
			selectedIndex2 = levelChoice.index;
			refreshValues(true);
		}
	}
	
	@Override
	public void onPress(int x, int y) {
		super.onPress(x, y);
		if (levelChoice.index != selectedIndex2) {
			selectedIndex2 = levelChoice.index;
			refreshValues(true);
		}
	}
	
	@Override
	public boolean onBack() {
		// The bottom bar is hidden before closing through the same path as exitButton.
		view.setBottomBarVisible(false);
		onItemClick(exitButton, view);
		return true;
	}
	
	@Override
	public boolean onMenu() {
		// The menu key toggles the bottom bar instead of opening a menu.
		view.setBottomBarVisible(!view.isBottomBarVisible());
		return true;
	}

}
