package com.obvora.chess;

import android.view.View;

import com.obvora.chess.text.BaseStrings;
import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.Command;
import com.obvora.movelist.CounterItem;
import com.obvora.movelist.CycleItem;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.MoveListView;
import com.obvora.ui.base.PanelView;

/**
 * Settings panel that edits copies of the GameSettings fields; they are written back only when
 * applyButton is clicked.
 */
public final class SettingsMenu extends MoveListView implements ItemClickListener {
	
	private final GameController game;
	
	private final RecursiveLock lock2;
	
	private final CounterItem firstSlider, secondSlider;
	
	private final CycleItem firstChoice, secondChoice;
	
	/**
	 * Static and replaced on every construction, so the identity checks in onItemClick only match
	 * the buttons of the newest instance.
	 */
	public static Command applyButton, backButton;
	
	public SettingsMenu(PanelView menuView, GameController listener, RecursiveLock lock, boolean random) {
		super(menuView, listener.appContext, 2, true);
		game = listener;
		lock2 = lock;
		BaseStrings lang = listener.appContext.strings;
		
		applyButton = new Command(lang.labelSeek(), 4);
		backButton = new Command(lang.labelCancel(), 3);
		setTitle(lang.labelFindOpponent());
		
		String[] choices1 = new String[] {lang.labelWhite(), lang.labelBlack(), lang.labelAuto()};
		String[] choices2 = new String[] {lang.labelYes(), lang.labelNo()};
		firstSlider = new CounterItem(this, lang.labelTime(), 1, 60, lang.labelMinutes());
		secondSlider = new CounterItem(this, lang.labelIncrement(), 0, 90, lang.labelSeconds());
		firstChoice = new CycleItem(this, lang.labelColor(), choices1);
		secondChoice = new CycleItem(this, lang.labelRatedGame(), choices2);
		
		GameSettings config = game.getSettings();
		firstSlider.value = config.timeLimit;
		secondSlider.value = config.increment;
		firstChoice.index = config.altSide;
		// A true flagN maps to index 0, the first choice (labelYes).
		secondChoice.index = config.flagN ? 0 : 1;
		
		addItem(firstSlider);
		addItem(secondSlider);
		addItem(firstChoice);
		addItem(secondChoice);
		
		// In random mode, the rated choice is forced to index 1 whatever was saved, so flagN
		// becomes false on apply.
		if (random) {
			secondChoice.index = 1;
			secondChoice.setSelected(false);
		}
		
		setItem(applyButton);
		setItem(backButton);
		
		setListener(this);
	}

	@Override
	public void onItemClick(Command command, View sender) {
		// Settings are written only for applyButton, under lock2; every command, including
		// backButton, is then passed on to the game.
		if (command == applyButton) {
			lock2.lock();
			try {
				GameSettings config = game.getSettings();
				config.timeLimit = firstSlider.value;
				config.increment = secondSlider.value;
				config.altSide = firstChoice.index;
				config.flagN = (secondChoice.index == 0);
			} finally {
				lock2.unlock();
			}
		}
		game.onItemClick(command, sender);
	}

}
