/*
 * Options screen that loads the current GameSettings into list items, then on save copies the
 * items back into those settings under the game lock and passes the command on to the
 * GameController. Presentation options such as pieces, animation, sound and vibration are stored
 * at once. Game mode, level and side are stored directly only while the game state is 0. With
 * another state and no connection, a changed setup opens a confirmation menu whose answer returns
 * to onItemClick as confirmButton or declineButton, and each of those then finishes as a save.
 */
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

public final class BoardScreen extends MoveListView implements ItemClickListener {
    /**
     * Each constructor call replaces these shared commands, and onItemClick tells them apart by
     * identity, so only the instances made by the latest BoardScreen match.
     */
    public static Command saveButton = null;
    public static Command cancelButton = null;
    public static Command confirmButton = null;
    private static Command declineButton = null;
    private final GameController gameController;
    private final Game game;
    private final RecursiveLock gameLock;
    private final CycleItem gameChoice;
    private final LevelSpinner levelPicker;
    private final CycleItem colorChoice;
    private final CycleItem pieceSetChoice;
    private final CycleItem showMovesToggle;
    private final CycleItem animateToggle;
    private final CycleItem soundToggle;
    private final CounterItem volumeSlider;
    private final CycleItem vibrateToggle;
    private final ChoiceItem usernameField;
    private final ChoiceItem passwordField;

    public BoardScreen(PanelView view, GameController controller, RecursiveLock lock) {
        super(view, controller.appContext, 2, true);
        gameController = controller;
        game = controller.game;
        gameLock = lock;
        BaseStrings strings = controller.appContext.strings;
        saveButton = new Command(strings.labelSave(), 4);
        cancelButton = new Command(strings.labelCancel(), 3);
        confirmButton = new Command(strings.labelOk(), 4);
        declineButton = new Command(strings.labelCancel(), 3);
        setTitle(strings.labelOptions());
        // Item indexes follow these array orders: a stored mode, side or piece set indexes
        // straight into gameOptions, colorOptions or pieceSetOptions, while every toggle uses
        // index 0 for on and 1 for off.
        String[] gameOptions = {strings.labelAi(), strings.labelTwoPlayer(), strings.labelOnline()};
        String[] colorOptions = {strings.labelWhite(), strings.labelBlack()};
        String[] pieceSetOptions = {strings.labelDefault(), strings.labelStandard()};
        String[] toggleOptions = {strings.labelOn(), strings.labelOff()};
        gameChoice = new CycleItem(this, strings.labelGame(), gameOptions);
        levelPicker = new LevelSpinner(this, strings.labelLevel());
        colorChoice = new CycleItem(this, strings.labelColor(), colorOptions);
        pieceSetChoice = new CycleItem(this, strings.labelPieceSet(), pieceSetOptions);
        showMovesToggle = new CycleItem(this, strings.labelShowMoves(), toggleOptions);
        animateToggle = new CycleItem(this, strings.labelAnimate(), toggleOptions);
        soundToggle = new CycleItem(this, strings.labelSound(), toggleOptions);
        // The volume counter spans 1 to 10.
        volumeSlider = new CounterItem(this, strings.labelVolume(), 1, 10, null);
        vibrateToggle = new CycleItem(this, strings.labelVibrate(), toggleOptions);
        usernameField = new ChoiceItem(this, 0, strings.labelUsername(), controller.getSettings().username);
        passwordField = new ChoiceItem(this, 1, strings.labelPassword(), controller.getSettings().password);
        GameSettings settings = controller.getSettings();
        gameChoice.index = settings.mode;
        levelPicker.value = settings.level;
        colorChoice.index = settings.side;
        pieceSetChoice.index = settings.pieceSet;
        // Booleans map onto the toggle order above: true becomes index 0 (on) and false becomes
        // index 1 (off).
        showMovesToggle.index = settings.showMoves ? 0 : 1;
        animateToggle.index = settings.animateMoves ? 0 : 1;
        soundToggle.index = settings.sound ? 0 : 1;
        volumeSlider.value = settings.volume;
        vibrateToggle.index = settings.vibrate ? 0 : 1;
        addItem(gameChoice);
        addItem(levelPicker);
        addItem(colorChoice);
        addItem(pieceSetChoice);
        addItem(showMovesToggle);
        addItem(animateToggle);
        addItem(soundToggle);
        addItem(volumeSlider);
        addItem(vibrateToggle);
        addItem(usernameField);
        addItem(passwordField);
        setItem(saveButton);
        setItem(cancelButton);
        // Clicks come to this screen's onItemClick first, which then forwards them to the
        // controller.
        setListener(this);
    }

    @Override
    public final void onItemClick(Command command, View view) {
        // The item values are read before the lock is taken, and the lock covers every write to
        // the shared settings object below.
        if (command == saveButton) {
            String username = usernameField.getValue();
            String password = passwordField.getValue();
            int mode = gameChoice.index;
            gameLock.lock();
            try {
                GameSettings settings = gameController.getSettings();
                settings.pieceSet = pieceSetChoice.index;
                settings.showMoves = showMovesToggle.index == 0;
                settings.animateMoves = animateToggle.index == 0;
                settings.sound = soundToggle.index == 0;
                settings.volume = volumeSlider.value;
                // The volume takes effect as soon as it is applied.
                gameController.getSoundEffects().setVolume(settings.volume);
                settings.vibrate = vibrateToggle.index == 0;
                // State 0 lets the whole setup, including the login, be stored directly; with
                // another state and a connection, only the presentation options above are stored.
                if (game.getState() == 0) {
                    settings.mode = mode;
                    settings.level = levelPicker.value;
                    settings.side = colorChoice.index;
                    settings.username = username;
                    settings.password = password;
                } else if (!gameController.hasConnection()) {
                    settings.username = username;
                    settings.password = password;
                    // Changing the game setup during a game needs confirmation first
                    if (settings.mode != mode || settings.level != levelPicker.value || settings.side != colorChoice.index) {
                        // The warning text is wrapped to the view width minus 20 pixels, in the
                        // base font.
                        String[] wrapped = WrappedTextView.wrapText(context.strings.optionsWarningText(), context.baseSet, this.view.getViewWidth() - 20);
                        TimedMenu confirmDialog = new TimedMenu(this.view, context, this);
                        confirmDialog.setItem(confirmButton);
                        confirmDialog.setItem(declineButton);
                        confirmDialog.addItems(wrapped);
                        confirmDialog.setTitle(context.strings.labelOptions());
                        // Returning still runs the finally block. Per-game options are already
                        // saved, and the choice comes back here as confirmButton or declineButton.
                        confirmDialog.show(null, 0L);
                        return;
                    }
                }
            } finally {
                gameLock.unlock();
            }
        } else if (command == confirmButton) {
            // On confirmation the controller handles confirmButton before the new setup values are
            // stored.
            if (!gameController.hasConnection()) {
                gameController.handleCommand(confirmButton);
                GameSettings settings2 = gameController.getSettings();
                settings2.mode = gameChoice.index;
                settings2.level = levelPicker.value;
                settings2.side = colorChoice.index;
            }
            // Rewriting the command to saveButton means the controller then receives a plain save,
            // not the confirmation itself.
            command = saveButton;
        } else if (command == declineButton) {
            // Decline rolls the three setup items back to the stored values, so the screen no
            // longer shows the rejected change.
            GameSettings settings3 = gameController.getSettings();
            gameChoice.index = settings3.mode;
            levelPicker.value = settings3.level;
            colorChoice.index = settings3.side;
            command = saveButton;
        }
        // Cancel and any other command reach the controller unchanged, with no settings written.
        gameController.onItemClick(command, view);
    }

    @Override
    public final boolean onBack() {
        view.setBottomBarVisible(false);
        // Back hides the bottom bar and then behaves like Save, including the possible
        // confirmation menu; returning true marks the key as handled.
        onItemClick(saveButton, view);
        return true;
    }

    @Override
    public final boolean onMenu() {
        // The menu key shows or hides the bottom bar.
        view.setBottomBarVisible(!view.isBottomBarVisible());
        return true;
    }

    @Override
    protected final void selectFirstSelectable() {
        // Setup and login items get the offline flag, so they are marked only when there is no
        // connection, while presentation items are always marked true; the base class then picks
        // the first selectable item.
        boolean offline = !gameController.hasConnection();
        gameChoice.setSelected(offline);
        levelPicker.setSelected(offline);
        colorChoice.setSelected(offline);
        pieceSetChoice.setSelected(true);
        showMovesToggle.setSelected(true);
        animateToggle.setSelected(true);
        soundToggle.setSelected(true);
        volumeSlider.setSelected(true);
        vibrateToggle.setSelected(true);
        usernameField.setSelected(offline);
        passwordField.setSelected(offline);
        super.selectFirstSelectable();
    }
}
