package com.obvora.chess;

import com.obvora.chess.text.BaseStrings;
import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.Command;
import com.obvora.movelist.MoveListPanel;
import com.obvora.movelist.ValueItem;
import com.obvora.ui.base.PanelView;

/**
 * Menu whose items depend on the mode. The Commands are static and replaced on every construction.
 */
public final class MainMenu extends MoveListPanel {
	
	private final GameController game;
	
	private final Game state;
	
	private final ValueItem localGameButton, computerButton, loadButton, undoButton, resignButton, drawButton, hintButton, takebackButton, flipButton, soundButton, themeButton, helpButton;
	
	public static Command localGameItem;
	public static Command computerGameItem;
	public static Command loadItem;
	public static Command undoItem;
	public static Command resignItem;
	public static Command drawItem;
	public static Command hintItem;
	public static Command takebackItem;
	public static Command flipBoardItem;
	public static Command soundItem;
	public static Command themeItem;
	public static Command helpItem;
	
	private int currentMode;
	
	public MainMenu(PanelView menuView, GameController listener) {
		super(menuView, listener.appContext);
		game = listener;
		state = listener.game;
		BaseStrings lang = context.strings;
		
		localGameItem = new Command(lang.labelDraw(), 4);
		computerGameItem = new Command(lang.labelResign(), 4);
		loadItem = new Command(lang.labelSeek() + "...", 4);
		undoItem = new Command(lang.labelMessage(), 4);
		resignItem = new Command(lang.labelOptions() + "...", 4);
		drawItem = new Command(lang.labelStatistics() + "...", 4);
		hintItem = new Command(lang.labelHelp() + "...", 4);
		takebackItem = new Command(lang.labelAbout() + "...", 4);
		flipBoardItem = new Command(lang.labelAbort(), 4);
		soundItem = new Command(lang.labelAdjourn(), 4);
		themeItem = new Command(lang.labelLogout(), 4);
		helpItem = new Command(lang.labelExit(), 4);
		
		localGameButton = new ValueItem(this, localGameItem);
		computerButton = new ValueItem(this, computerGameItem);
		loadButton = new ValueItem(this, loadItem);
		undoButton = new ValueItem(this, undoItem);
		resignButton = new ValueItem(this, resignItem);
		
		drawButton = new ValueItem(this, drawItem);
		hintButton = new ValueItem(this, hintItem);
		takebackButton = new ValueItem(this, takebackItem);
		flipButton = new ValueItem(this, flipBoardItem);
		soundButton = new ValueItem(this, soundItem);
		themeButton = new ValueItem(this, themeItem);
		helpButton = new ValueItem(this, helpItem);
		
		// -1 differs from every mode, so the setMode(1) below is not skipped by its equality
		// check.
		currentMode = -1; // init only, will be set below; mode must differ
		setMode(1);
		
		setListener(game);
	}
	
	@Override
	protected void selectFirstSelectable() {
		// The state is read under the game lock; the selection is applied after unlocking.
		RecursiveLock lock = game.getGameLock();
		int gameState;
		lock.lock();
		try {
			gameState = state.getState();
		} finally {
			lock.unlock();
		}
		// Must run before super, so the first selectable item reflects computerButton's state
		// (state 0 unselected, otherwise selected).
		switch (gameState) {
		case 0:
			computerButton.setSelected(false);
			break;
		default:
			computerButton.setSelected(true);
			break;
		}
		super.selectFirstSelectable();
	}
	
	public void setMode(int level) {
		if (level != currentMode) {
			currentMode = level;
			// Each mode starts from an empty list with no title; only mode 4 sets one.
			clear();
			setTitle((String) null);
			int gameType = game.getSettings().mode;
			switch (level) {
			case 1:
				addItem(resignButton);
				addItem(drawButton);
				addItem(hintButton);
				addItem(takebackButton);
				addItem(helpButton);
				break;
			case 2:
				addItem(computerButton);
				addItem(resignButton);
				// In mode 2, drawButton appears only when the settings mode is 0.
				if (gameType == 0) {
					addItem(drawButton);
				}
				addItem(hintButton);
				addItem(takebackButton);
				addItem(helpButton);
				break;
			case 3:
				addItem(localGameButton);
				addItem(computerButton);
				addItem(undoButton);
				addItem(resignButton);
				addItem(hintButton);
				addItem(takebackButton);
				addItem(flipButton);
				addItem(soundButton);
				// soundButton's selection mirrors an unflipped board.
				soundButton.setSelected(!game.isBoardFlipped());
				addItem(themeButton);
				addItem(helpButton);
				break;
			case 4:
				addItem(loadButton);
				addItem(resignButton);
				addItem(hintButton);
				addItem(takebackButton);
				addItem(themeButton);
				addItem(helpButton);
				setTitle("FICS");
				break;
			}
		}
	}

}
