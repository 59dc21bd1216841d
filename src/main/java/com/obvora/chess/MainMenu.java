/*
 * Main menu panel whose buttons depend on a mode from 1 to 4; setMode clears and refills the list
 * only when the mode changes. Each button wraps a public static Command, and clicks go straight to
 * the controller, which is set as listener. Before the first item is chosen, selectFirstSelectable
 * reads the game state under the game lock and sets whether resign can be selected.
 */
package com.obvora.chess;

import com.obvora.chess.text.BaseStrings;
import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.Command;
import com.obvora.movelist.MoveListPanel;
import com.obvora.movelist.ValueItem;
import com.obvora.ui.base.PanelView;

public final class MainMenu extends MoveListPanel {
	
	private final GameController controller;
	
	private final Game game;
	
	private final ValueItem drawButton, resignButton, seekButton, messageButton, optionsButton, statisticsButton, helpButton, aboutButton, abortButton, adjournButton, logoutButton, exitButton;
	
	/**
	 * Public and static, so other classes can reach them without a menu reference; each MainMenu
	 * construction replaces all twelve with new objects.
	 */
	public static Command drawItem;
	public static Command resignItem;
	public static Command seekItem;
	public static Command messageItem;
	public static Command optionsItem;
	public static Command statisticsItem;
	public static Command helpItem;
	public static Command aboutItem;
	public static Command abortItem;
	public static Command adjournItem;
	public static Command logoutItem;
	public static Command exitItem;
	
	private int currentMode;
	
	public MainMenu(PanelView menuView, GameController listener) {
		super(menuView, listener.appContext);
		controller = listener;
		game = listener.game;
		BaseStrings lang = context.strings;
		
		drawItem = new Command(lang.labelDraw(), 4);
		resignItem = new Command(lang.labelResign(), 4);
		seekItem = new Command(lang.labelSeek() + "...", 4);
		messageItem = new Command(lang.labelMessage(), 4);
		optionsItem = new Command(lang.labelOptions() + "...", 4);
		statisticsItem = new Command(lang.labelStatistics() + "...", 4);
		helpItem = new Command(lang.labelHelp() + "...", 4);
		aboutItem = new Command(lang.labelAbout() + "...", 4);
		abortItem = new Command(lang.labelAbort(), 4);
		adjournItem = new Command(lang.labelAdjourn(), 4);
		logoutItem = new Command(lang.labelLogout(), 4);
		exitItem = new Command(lang.labelExit(), 4);
		
		drawButton = new ValueItem(this, drawItem);
		resignButton = new ValueItem(this, resignItem);
		seekButton = new ValueItem(this, seekItem);
		messageButton = new ValueItem(this, messageItem);
		optionsButton = new ValueItem(this, optionsItem);
		
		statisticsButton = new ValueItem(this, statisticsItem);
		helpButton = new ValueItem(this, helpItem);
		aboutButton = new ValueItem(this, aboutItem);
		abortButton = new ValueItem(this, abortItem);
		adjournButton = new ValueItem(this, adjournItem);
		logoutButton = new ValueItem(this, logoutItem);
		exitButton = new ValueItem(this, exitItem);
		
		currentMode = -1; // init only, will be set below; mode must differ
		setMode(1);
		
		// Clicks go to the controller directly rather than through a handler in this panel.
		setListener(controller);
	}
	
	@Override
	protected void selectFirstSelectable() {
		// The lock is held only for the state read and released before the items are changed.
		RecursiveLock lock = controller.getGameLock();
		int gameState;
		lock.lock();
		try {
			gameState = game.getState();
		} finally {
			lock.unlock();
		}
		// Must run before super, so the first selectable item reflects resignButton's state
		// (state 0 unselected, otherwise selected).
		switch (gameState) {
		case 0:
			resignButton.setSelected(false);
			break;
		default:
			resignButton.setSelected(true);
			break;
		}
		super.selectFirstSelectable();
	}
	
	/**
	 * Clears and refills the list, and resets the title to null, only when mode differs from
	 * currentMode; repeating the current mode keeps everything. A mode outside 1 to 4 is still
	 * recorded but leaves the list empty.
	 */
	public void setMode(int mode) {
		if (mode != currentMode) {
			currentMode = mode;
			clear();
			setTitle((String) null);
			// Read once per rebuild, so a later change to the settings mode only shows after
			// setMode switches to another mode and back.
			int gameType = controller.getSettings().mode;
			switch (mode) {
			case 1:
				addItem(optionsButton);
				addItem(statisticsButton);
				addItem(helpButton);
				addItem(aboutButton);
				addItem(exitButton);
				break;
			case 2:
				addItem(resignButton);
				addItem(optionsButton);
				// In mode 2, statisticsButton appears only when the settings mode is 0.
				if (gameType == 0) {
					addItem(statisticsButton);
				}
				addItem(helpButton);
				addItem(aboutButton);
				addItem(exitButton);
				break;
			// Mode 3 is the only one with draw, message, abort and adjourn buttons.
			case 3:
				addItem(drawButton);
				addItem(resignButton);
				addItem(messageButton);
				addItem(optionsButton);
				addItem(helpButton);
				addItem(aboutButton);
				addItem(abortButton);
				addItem(adjournButton);
				// Adjourn can be chosen only when no guest plays.
				adjournButton.setSelected(!controller.isGuestGame());
				addItem(logoutButton);
				addItem(exitButton);
				break;
			case 4:
				addItem(seekButton);
				addItem(optionsButton);
				addItem(helpButton);
				addItem(aboutButton);
				addItem(logoutButton);
				addItem(exitButton);
				// Mode 4 is the only mode that sets a title.
				setTitle("FICS");
				break;
			}
		}
	}

}
