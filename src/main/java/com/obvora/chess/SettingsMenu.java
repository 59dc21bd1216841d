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
 * seekButton is clicked.
 */
public final class SettingsMenu extends MoveListView implements ItemClickListener {
	
	private final GameController controller;
	
	private final RecursiveLock gameLock;
	
	private final CounterItem minutesSlider, incrementSlider;
	
	private final CycleItem colorChoice, ratedChoice;
	
	/**
	 * Static and replaced on every construction, so the identity checks in onItemClick only match
	 * the buttons of the newest instance.
	 */
	public static Command seekButton, cancelButton;
	
	public SettingsMenu(PanelView menuView, GameController listener, RecursiveLock lock, boolean guest) {
		super(menuView, listener.appContext, 2, true);
		controller = listener;
		gameLock = lock;
		BaseStrings lang = listener.appContext.strings;
		
		seekButton = new Command(lang.labelSeek(), 4);
		cancelButton = new Command(lang.labelCancel(), 3);
		setTitle(lang.labelFindOpponent());
		
		String[] colorOptions = new String[] {lang.labelWhite(), lang.labelBlack(), lang.labelAuto()};
		String[] yesNo = new String[] {lang.labelYes(), lang.labelNo()};
		minutesSlider = new CounterItem(this, lang.labelTime(), 1, 60, lang.labelMinutes());
		incrementSlider = new CounterItem(this, lang.labelIncrement(), 0, 90, lang.labelSeconds());
		colorChoice = new CycleItem(this, lang.labelColor(), colorOptions);
		ratedChoice = new CycleItem(this, lang.labelRatedGame(), yesNo);
		
		GameSettings config = controller.getSettings();
		minutesSlider.value = config.seekMinutes;
		incrementSlider.value = config.seekIncrement;
		colorChoice.index = config.seekColor;
		// seekRated true maps to index 0, the first choice (labelYes).
		ratedChoice.index = config.seekRated ? 0 : 1;
		
		addItem(minutesSlider);
		addItem(incrementSlider);
		addItem(colorChoice);
		addItem(ratedChoice);
		
		// In guest mode, the rated choice is forced to index 1 whatever was saved, so seekRated
		// becomes false on apply.
		if (guest) {
			ratedChoice.index = 1;
			ratedChoice.setSelected(false);
		}
		
		setItem(seekButton);
		setItem(cancelButton);
		
		setListener(this);
	}

	@Override
	public void onItemClick(Command command, View sender) {
		// Settings are written only for seekButton, under gameLock; every command, including
		// cancelButton, is then passed on to the controller.
		if (command == seekButton) {
			gameLock.lock();
			try {
				GameSettings config = controller.getSettings();
				config.seekMinutes = minutesSlider.value;
				config.seekIncrement = incrementSlider.value;
				config.seekColor = colorChoice.index;
				config.seekRated = (ratedChoice.index == 0);
			} finally {
				gameLock.unlock();
			}
		}
		controller.onItemClick(command, sender);
	}

}
