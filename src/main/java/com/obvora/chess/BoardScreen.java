package com.obvora.chess;

import android.view.View;

import com.obvora.chess.text.BaseStrings;
import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.ChoiceItem;
import com.obvora.movelist.Command;
import com.obvora.movelist.CounterItem;
import com.obvora.movelist.CycleItem;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.WrappedTextView;
import com.obvora.ui.base.PanelView;

/**
 * Settings screen whose items mirror GameSettings; values are copied back only when a command
 * reaches onItemClick.
 */
public final class BoardScreen extends MoveListView implements ItemClickListener {
    /**
     * Every constructor reassigns these commands, and onItemClick compares them by identity, so
     * only the newest screen's commands match.
     */
    public static Command applyButton = null;
    public static Command cancelButton = null;
    public static Command sideButton = null;
    private static Command undoButton = null;
    private final GameController gameController;
    private final Game clockState;
    private final RecursiveLock updateLock;
    private final CycleItem sideSpinner;
    private final LevelSpinner levelPicker;
    private final CycleItem timeControl;
    private final CycleItem incrementSpinner;
    private final CycleItem ratedToggle;
    private final CycleItem muteToggle;
    private final CycleItem flipToggle;
    private final CounterItem moveLimitSlider;
    private final CycleItem ponderToggle;
    private final ChoiceItem whiteNameField;
    private final ChoiceItem blackNameField;

    public BoardScreen(PanelView view, GameController controller, RecursiveLock lock) {
        super(view, controller.appContext, 2, true);
        gameController = controller;
        clockState = controller.game;
        updateLock = lock;
        BaseStrings strings = controller.appContext.strings;
        applyButton = new Command(strings.labelSave(), 4);
        cancelButton = new Command(strings.labelCancel(), 3);
        sideButton = new Command(strings.labelOk(), 4);
        undoButton = new Command(strings.labelCancel(), 3);
        setTitle(strings.labelOptions());
        String[] sideOptions = {strings.labelAi(), strings.labelTwoPlayer(), strings.labelOnline()};
        String[] colorOptions = {strings.labelWhite(), strings.labelBlack()};
        String[] timeOptions = {strings.labelDefault(), strings.labelStandard()};
        String[] toggleOptions = {strings.labelOn(), strings.labelOff()};
        sideSpinner = new CycleItem(this, strings.labelGame(), sideOptions);
        levelPicker = new LevelSpinner(this, strings.labelLevel());
        // This item holds settings.side, so its choices are the colour labels.
        timeControl = new CycleItem(this, strings.labelColor(), colorOptions);
        incrementSpinner = new CycleItem(this, strings.labelPieceSet(), timeOptions);
        ratedToggle = new CycleItem(this, strings.labelShowMoves(), toggleOptions);
        muteToggle = new CycleItem(this, strings.labelAnimate(), toggleOptions);
        flipToggle = new CycleItem(this, strings.labelSound(), toggleOptions);
        moveLimitSlider = new CounterItem(this, strings.labelVolume(), 1, 10, null);
        ponderToggle = new CycleItem(this, strings.labelVibrate(), toggleOptions);
        whiteNameField = new ChoiceItem(this, 0, strings.labelUsername(), controller.getSettings().nameOne);
        blackNameField = new ChoiceItem(this, 1, strings.labelPassword(), controller.getSettings().nameTwo);
        GameSettings settings = controller.getSettings();
        sideSpinner.index = settings.mode;
        levelPicker.value = settings.number;
        timeControl.index = settings.side;
        incrementSpinner.index = settings.depth;
        // For every on/off item, index 0 means true. onItemClick reads them back with index == 0,
        // so both sides must change together.
        ratedToggle.index = settings.flagE ? 0 : 1;
        muteToggle.index = settings.flagF ? 0 : 1;
        flipToggle.index = settings.flagG ? 0 : 1;
        // The counter range is 1 to 10, and the same value sets the sound volume on apply.
        moveLimitSlider.value = settings.level;
        ponderToggle.index = settings.flagI ? 0 : 1;
        addItem(sideSpinner);
        addItem(levelPicker);
        addItem(timeControl);
        addItem(incrementSpinner);
        addItem(ratedToggle);
        addItem(muteToggle);
        addItem(flipToggle);
        addItem(moveLimitSlider);
        addItem(ponderToggle);
        addItem(whiteNameField);
        addItem(blackNameField);
        setItem(applyButton);
        setItem(cancelButton);
        setListener(this);
    }

    @Override
    public final void onItemClick(Command command, View view) {
        if (command == applyButton) {
            // Item values are read before the lock is taken.
            String whiteName = whiteNameField.getValue();
            String blackName = blackNameField.getValue();
            int sideIndex = sideSpinner.index;
            updateLock.lock();
            try {
                GameSettings settings = gameController.getSettings();
                settings.depth = incrementSpinner.index;
                settings.flagE = ratedToggle.index == 0;
                settings.flagF = muteToggle.index == 0;
                settings.flagG = flipToggle.index == 0;
                settings.level = moveLimitSlider.value;
                // The volume follows the level as soon as it is applied.
                gameController.getSoundEffects().setVolume(settings.level);
                settings.flagI = ponderToggle.index == 0;
                // In state 0, setup values and names are stored directly. Otherwise setup changes
                // need confirmation, and with a connection neither setup nor names change.
                if (clockState.getState() == 0) {
                    settings.mode = sideIndex;
                    settings.number = levelPicker.value;
                    settings.side = timeControl.index;
                    settings.nameOne = whiteName;
                    settings.nameTwo = blackName;
                } else if (!gameController.hasConnection()) {
                    settings.nameOne = whiteName;
                    settings.nameTwo = blackName;
                    // Changing the game setup during a game needs confirmation first
                    if (settings.mode != sideIndex || settings.number != levelPicker.value || settings.side != timeControl.index) {
                        // The text is wrapped 20 pixels narrower than the view.
                        String[] wrapped = WrappedTextView.wrapText(context.strings.optionsWarningText(), context.baseSet, this.view.getViewWidth() - 20);
                        TimedMenu confirmDialog = new TimedMenu(this.view, context, this);
                        confirmDialog.setItem(sideButton);
                        confirmDialog.setItem(undoButton);
                        confirmDialog.addItems(wrapped);
                        confirmDialog.setTitle(context.strings.labelOptions());
                        // Returning still runs the finally block. Per-game options are already
                        // saved, and the choice comes back here as sideButton or undoButton.
                        confirmDialog.show(null, 0L);
                        return;
                    }
                }
            } finally {
                updateLock.unlock();
            }
        } else if (command == sideButton) {
            // On confirmation the controller handles sideButton before the new setup values are
            // stored.
            if (!gameController.hasConnection()) {
                gameController.handleCommand(sideButton);
                GameSettings settings2 = gameController.getSettings();
                settings2.mode = sideSpinner.index;
                settings2.number = levelPicker.value;
                settings2.side = timeControl.index;
            }
            // The controller then receives it as a normal apply.
            command = applyButton;
        } else if (command == undoButton) {
            // When declined, the setup items go back to the stored values and the other options
            // stay as saved in the first pass.
            GameSettings settings3 = gameController.getSettings();
            sideSpinner.index = settings3.mode;
            levelPicker.value = settings3.number;
            timeControl.index = settings3.side;
            command = applyButton;
        }
        gameController.onItemClick(command, view);
    }

    @Override
    public final boolean onBack() {
        view.setBottomBarVisible(false);
        onItemClick(applyButton, view);
        return true;
    }

    @Override
    public final boolean onMenu() {
        view.setBottomBarVisible(!view.isBottomBarVisible());
        return true;
    }

    @Override
    protected final void selectFirstSelectable() {
        // True when there is no connection; the setup and name items are selectable only then.
        boolean connected = !gameController.hasConnection();
        sideSpinner.setSelected(connected);
        levelPicker.setSelected(connected);
        timeControl.setSelected(connected);
        incrementSpinner.setSelected(true);
        ratedToggle.setSelected(true);
        muteToggle.setSelected(true);
        flipToggle.setSelected(true);
        moveLimitSlider.setSelected(true);
        ponderToggle.setSelected(true);
        whiteNameField.setSelected(connected);
        blackNameField.setSelected(connected);
        // Runs after the flags are set so the first selectable item reflects them.
        super.selectFirstSelectable();
    }
}
