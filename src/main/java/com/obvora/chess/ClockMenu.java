/*
 * Shows the win, loss and draw counts and the AI rating for one AI level, plus the player's
 * rating, with a cycle item choosing among levels 1 to 8. When a key or press moves the cycle
 * item, the menu re-reads that level's record through refreshValues. The reset button opens a
 * TimedMenu alert whose confirm resets the statistics under the exclusive game lock; confirm and
 * cancel both reach the controller as closeButton.
 */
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

public final class ClockMenu extends MoveListView implements ItemClickListener {
	
	private final GameController controller;
	
	private final CycleItem levelChoice;
	
	private final ListItem aiRatingRow, playerRatingRow, winsRow, lossesRow, drawsRow;
	
	/**
	 * resetButton and confirmResetButton share a label but are distinct objects. Identity tells
	 * opening the reset alert apart from confirming it.
	 */
	private static Command resetButton, confirmResetButton, cancelButton;
	
	public static Command closeButton;
	
	/**
	 * Zero-based index of the level shown; handleKeyEvent and onPress compare it with
	 * levelChoice.index to detect a change.
	 */
	private int selectedLevel;
	
	/**
	 * Added to every record index and never changed here, so v[0], v[1], v[2] and v[3] feed the
	 * wins, losses, draws and AI rating rows.
	 */
	private int offset = 0;
	
	public ClockMenu(PanelView menuView, GameController listener) {
		super(menuView, listener.appContext, 2, true);
		controller = listener;
		ImageContext g = context;
		BaseStrings lang = g.strings;
		
		resetButton = new Command(lang.labelReset(), 4);
		confirmResetButton = new Command(lang.labelReset(), 4);
		cancelButton = new Command(lang.labelCancel(), 3);
		closeButton = new Command(lang.labelClose(), 3);
		setTitle(context.strings.labelStatistics());
		disableWrap();
		// Settings levels start at 1 and cycle indexes at 0, so level 3 shows as index 2, the
		// label "3".
		selectedLevel = controller.getSettings().level - 1;
		
		String[] levels = new String[] {"1", "2", "3", "4", "5", "6", "7", "8"};
		levelChoice = new CycleItem(this, lang.labelAiLevel(), levels);
		levelChoice.enableArrows();
		aiRatingRow = new ListItem(this, 2);
		aiRatingRow.items[0] = lang.labelAi();
		aiRatingRow.setPalette(g.maskPixels);
		aiRatingRow.setSelected(false);
		playerRatingRow = new ListItem(this, 2);
		playerRatingRow.items[0] = lang.labelPlayer();
		playerRatingRow.setPalette(g.maskPixels);
		playerRatingRow.setSelected(false);
		winsRow = new ListItem(this, 2);
		winsRow.items[0] = lang.labelWins();
		winsRow.setPalette(g.maskPixels);
		winsRow.setSelected(false);
		lossesRow = new ListItem(this, 2);
		lossesRow.items[0] = lang.labelLosses();
		lossesRow.setPalette(g.maskPixels);
		lossesRow.setSelected(false);
		drawsRow = new ListItem(this, 2);
		drawsRow.items[0] = lang.labelDraws();
		drawsRow.setPalette(g.maskPixels);
		drawsRow.setSelected(false);
		
		// Fills the value column before the rows are added, without posting a redraw.
		refreshValues(false);
		
		addItem(levelChoice);
		addItem(aiRatingRow);
		addItem(playerRatingRow);
		addItem(winsRow);
		addItem(lossesRow);
		addItem(drawsRow);
		
		setItem(closeButton);
		setItem(resetButton);
		
		setListener(this);
	}
	
	/**
	 * Copies the record for selectedLevel into column 1 of each row as text while holding the game
	 * lock; with postRedraw, postInvalidate asks the view to repaint, which Android allows from
	 * any thread.
	 */
	private void refreshValues(boolean postRedraw) {
		RecursiveLock lock = controller.getGameLock();
		int[] v;
		v = controller.getStatistics().getRecord(selectedLevel);
		lock.lock();
		try {
			levelChoice.index = selectedLevel;
			aiRatingRow.items[1] = String.valueOf(v[3 + offset]);
			playerRatingRow.items[1] = String.valueOf(controller.getStatistics().getRating());
			winsRow.items[1] = String.valueOf(v[0 + offset]);
			lossesRow.items[1] = String.valueOf(v[1 + offset]);
			drawsRow.items[1] = String.valueOf(v[2 + offset]);
		} finally {
			lock.unlock();
		}
		if (postRedraw) {
			view.postInvalidate();
		}
	}
	
	@Override
	public void onItemClick(Command command, View sender) {
		if (command == resetButton) {
			TimedMenu alert = new TimedMenu(view, context, this);
			alert.setItem(confirmResetButton);
			alert.setItem(cancelButton);
			// This menu is handed to the alert, so the alert's confirm and cancel commands arrive
			// in the else branch below.
			alert.addItems(context.strings.resetStatsLinesOf());
			alert.setTitle(context.strings.labelStatistics());
			alert.show(null, 0);
		} else {
			if (command == confirmResetButton) {
				RecursiveLock lock = controller.getGameLock();
				// Resetting takes the exclusive form of the lock, while refreshValues only takes
				// the plain form.
				lock.lockExclusive();
				try {
					controller.getStatistics().reset();
				} finally {
					lock.unlock();
				}
				refreshValues(true);
				// After a reset or a cancel the controller receives closeButton, so the panel
				// closes.
				command = closeButton;
			} else if (command == cancelButton) {
				// just close the alert
				command = closeButton;
			}
			
			controller.onItemClick(command, sender);
		}
	}
	
	@Override
	protected void handleKeyEvent(TimedAction action) {
		super.handleKeyEvent(action);
		// The base class may have moved the cycle item; the record is only re-read when the index
		// really changed.
		if (levelChoice.index != selectedLevel) {
			selectedLevel = levelChoice.index;
			refreshValues(true);
		}
	}
	
	@Override
	public void onPress(int x, int y) {
		super.onPress(x, y);
		if (levelChoice.index != selectedLevel) {
			selectedLevel = levelChoice.index;
			refreshValues(true);
		}
	}
	
	@Override
	public boolean onBack() {
		// The bottom bar is hidden before closing through the same path as closeButton.
		view.setBottomBarVisible(false);
		onItemClick(closeButton, view);
		return true;
	}
	
	@Override
	public boolean onMenu() {
		// The menu key only toggles the bottom bar and never closes the panel.
		view.setBottomBarVisible(!view.isBottomBarVisible());
		return true;
	}

}
