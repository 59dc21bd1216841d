/*
 * Keeps a games array whose order matches the list rows, so games[i] and itemAt(i) describe the
 * same game. Inserts and removals change both together under the exclusive lock. upsertGame adds
 * or refreshes rows by gameId, scheduleGameRemoval greys a row and deselects it, and removeGame
 * deletes a row only while it is still deselected, so an update that arrives in between keeps the
 * game. A separate name-keyed pending queue feeds takePending, and join and close commands go to
 * the listener.
 */
package com.obvora.chess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.BitmapFont;
import com.obvora.movelist.Command;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.ListItem;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.Rect2;
import com.obvora.movelist.TimedAction;
import com.obvora.ui.base.PanelView;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Game list sorted by name ignoring case, with a header panel below showing the time, increment
 * and colour of the selected game.
 */
public final class GameListView extends MoveListView {
    /**
     * updateLabels recreates these and they are compared by identity, so listeners must read
     * the current fields.
     */
    public static Command closeButton = null;
    public static Command joinButton = null;
    /**
     * Game that was selected just before the last touch press; outside input mode 0, the centre
     * key joins only if the selection still matches it.
     */
    private GameEntry selectedGame;
    /**
     * The player's own seeks use this palette instead of the rated and unrated colours.
     */
    private int[] ownPalette = BitmapFont.buildPalette(-16776961);
    public String label = null;
    private GameEntry[] games;
    /**
     * Pending entries in queue order; takePending reads them from the front.
     */
    private Vector pendingGames;
    private Rect2 headerBounds;
    private MoveListView headerPanel;
    private ListItem labelRow;
    private ListItem valueRow;
    private Paint fillPaint;

    public GameListView(PanelView view, ImageContext imageContext, ItemClickListener listener) {
        super(view, imageContext, 2, true);
        setTitle("FICS");
        games = new GameEntry[0];
        pendingGames = new Vector();
        headerBounds = new Rect2(0, 0, 0, 0);
        headerPanel = new MoveListView(view, imageContext, 3, false);
        headerPanel.setColor(Integer.MIN_VALUE);
        labelRow = new ListItem(headerPanel, 3);
        valueRow = new ListItem(headerPanel, 3);
        valueRow.items[0] = "";
        valueRow.items[1] = "";
        valueRow.items[2] = "";
        updateLabels();
        headerPanel.addItem(labelRow);
        headerPanel.addItem(valueRow);
        setListener(listener);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Linear search by gameId that returns -1 when no entry matches.
     */
    private int indexOfGameId(int id) {
        for (int i = 0; i < games.length; i++) {
            if (id == games[i].gameId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the header row from the selected game, or blanks it when nothing is selected. Colour 0
     * is auto, 1 is white and anything else is black.
     */
    private void updateRowText() {
        BaseStrings strings = context.strings;
        lock.lockExclusive();
        try {
            if (selectedIndex == -1) {
                valueRow.items[0] = "";
                valueRow.items[1] = "";
                valueRow.items[2] = "";
            } else {
                GameEntry entry = games[selectedIndex];
                valueRow.items[0] = String.valueOf(entry.minutes) + strings.labelMinuteShort();
                valueRow.items[1] = String.valueOf(entry.increment) + strings.labelSecondShort();
                valueRow.items[2] = entry.color == 0 ? strings.labelAuto() : entry.color == 1 ? strings.labelWhite() : strings.labelBlack();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void updateLabels() {
        lock.lockExclusive();
        try {
            BaseStrings strings = context.strings;
            // The sample text "88" plus each unit sets the value columns wide enough for two
            // digits, and updateRowText then replaces it with the real values.
            valueRow.items[0] = "88" + strings.labelMinuteShort() + " ";
            valueRow.items[1] = "88" + strings.labelSecondShort() + " ";
            labelRow.items[0] = String.valueOf(strings.labelTime()) + " ";
            labelRow.items[1] = String.valueOf(strings.labelInc()) + " ";
            labelRow.items[2] = strings.labelColor();
            // Widths are measured from the row contents just set, so this step must come after
            // both rows are filled.
            for (int col = 0; col < valueRow.items.length; col++) {
                headerPanel.setColumnWidth(col, headerPanel.measureColumn(col));
            }
            updateRowText();
            // The old commands are removed by reference before new ones with the current labels
            // are added.
            removeItem(joinButton);
            removeItem(closeButton);
            joinButton = new Command(strings.labelJoin(), 4);
            closeButton = new Command(strings.labelClose(), 3);
            setItem(joinButton);
            setItem(closeButton);
        } finally {
            lock.unlock();
        }
        // The redraw is requested after the lock is released.
        view.postInvalidate();
    }

    @Override
    public final void draw(Canvas canvas) {
        int width = view.getViewWidth();
        int height = view.getViewHeight();
        // The whole view is filled with the panel colour first, then the list is drawn, then the
        // header panel on top of it.
        fillPaint.setColor(color);
        canvas.drawRect(0.0f, 0.0f, width, height, fillPaint);
        super.draw(canvas);
        headerPanel.draw(canvas);
    }

    @Override
    protected final void handleKeyEvent(TimedAction action) {
        switch (action.type) {
            // centre key
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // In input mode 0 the centre key joins at once. Otherwise it joins only when the
                // selected game has the same gameId as the one recorded before the last touch
                // press, so a press that selects a new game needs a second centre key on that
                // game.
                if (view.getInputMode() == 0) {
                    listener.onItemClick(joinButton, view);
                    // Setting consumed keeps the base class from also handling the key.
                    action.consumed = true;
                    action.handled = false;
                    break;
                }
                GameEntry current = getSelectedGame();
                if (current != null && selectedGame != null && current.gameId == selectedGame.gameId) {
                    listener.onItemClick(joinButton, view);
                    action.consumed = true;
                    action.handled = false;
                }
                break;
            default:
                break;
        }
        // Unconsumed keys go to the base class, and if that moves the selection the header row is
        // refreshed and redrawn.
        if (!action.consumed) {
            int previous = selectedIndex;
            super.handleKeyEvent(action);
            if (previous != selectedIndex) {
                updateRowText();
                view.postInvalidate();
            }
        }
    }

    public final void upsertGame(GameEntry entry) {
        lock.lockExclusive();
        try {
            int existingIndex = indexOfGameId(entry.gameId);
            if (existingIndex == -1) {
                // Keep the list sorted by name, ignoring case
                String lowerName = entry.name.toLowerCase();
                // The new entry goes before the first name that sorts strictly after it, so equal
                // names keep arrival order; with alice and Carl listed, bob passes alice and stops
                // at carl, giving index 1.
                int insertIndex = games.length;
                int i = 0;
                while (true) {
                    if (i >= games.length) {
                        break;
                    } else if (lowerName.compareTo(games[i].name.toLowerCase()) >= 0) {
                        i++;
                    } else {
                        insertIndex = i;
                        break;
                    }
                }
                GameEntry[] updatedGames = new GameEntry[games.length + 1];
                System.arraycopy(games, 0, updatedGames, 0, insertIndex);
                ListItem row = new ListItem(this, 2);
                row.items[0] = entry.name;
                // A rating of 0 is shown as ++++.
                row.items[1] = entry.rating == 0 ? "++++" : String.valueOf(entry.rating);
                // Rated rows use the light palette and unrated rows the dark one, and the player's
                // own seeks then override either.
                if (entry.rated) {
                    row.setPalette(context.lightPixels);
                } else {
                    row.setPalette(context.darkPixels);
                }
                if (entry.own) {
                    row.setPalette(ownPalette);
                }
                int prevSelected = selectedIndex;
                insertItem(row, insertIndex);
                updatedGames[insertIndex] = entry;
                if (insertIndex < games.length) {
                    System.arraycopy(games, insertIndex, updatedGames, insertIndex + 1, games.length - insertIndex);
                }
                // games must be replaced before updateRowText reads games[selectedIndex].
                games = updatedGames;
                // If inserting the row changed selectedIndex, the header is refreshed to the game
                // now selected.
                if (prevSelected != selectedIndex) {
                    updateRowText();
                }
                // In input mode 0, and only when not scrolling, an empty selection moves to the
                // new row and the selection is scrolled into view.
                if (!isScrolling() && view.getInputMode() == 0) {
                    if (selectedIndex == -1) {
                        selectedIndex = insertIndex;
                        updateRowText();
                    }
                    scrollToItem(selectedIndex);
                }
            } else {
                ListItem item = (ListItem) itemAt(existingIndex);
                // Marking the row selected again revives it if its removal was scheduled, because
                // removeGame skips selected rows.
                item.setSelected(true);
                item.items[0] = entry.name;
                item.items[1] = entry.rating == 0 ? "++++" : String.valueOf(entry.rating);
                if (entry.rated) {
                    item.setPalette(context.lightPixels);
                } else {
                    item.setPalette(context.darkPixels);
                }
                if (entry.own) {
                    item.setPalette(ownPalette);
                }
                games[existingIndex] = entry;
                // Only a change to the selected game needs the header text rebuilt.
                if (existingIndex == selectedIndex) {
                    updateRowText();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public final void queuePending(GameEntry game, boolean addLast) {
        lock.lockExclusive();
        try {
            // An entry already queued under the same name is dropped, so the new one replaces it.
            Enumeration pendingEnum = pendingGames.elements();
            while (pendingEnum.hasMoreElements()) {
                GameEntry pending = (GameEntry) pendingEnum.nextElement();
                if (pending.name.equals(game.name)) {
                    pendingGames.removeElement(pending);
                }
            }
            // With addLast the entry goes to the back; otherwise it goes to the front and is the
            // next one takePending returns.
            if (addLast) {
                pendingGames.addElement(game);
            } else {
                pendingGames.insertElementAt(game, 0);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onResize(int w, int h) {
        // The header panel sits at the bottom of the area below the title bar, one pixel in from
        // the left and two pixels narrower than the view.
        int targetWidth = view.getViewWidth() - 2;
        int targetHeight = headerPanel.computeHeight();
        for (int step = 0; step < valueRow.items.length; step++) {
            headerPanel.setColumnWidth(step, headerPanel.measureColumn(step));
        }
        headerPanel.setRowHeight(headerPanel.computeRowHeight());
        headerBounds.left = 1;
        // For example, bar height 30, available height 400 and header height 40 give top 30 + 400
        // - 41 = 389, and the list above it gets height 359.
        headerBounds.top = (title != null ? PanelView.barHeight : 0) + getAvailableHeight() + (-((targetHeight + 1) + 0));
        headerBounds.width = targetWidth;
        headerBounds.height = targetHeight;
        headerPanel.setBounds(headerBounds.left, headerBounds.top, headerBounds.width, headerBounds.height);
        int w2 = view.getViewWidth();
        int h2 = getAvailableHeight() - (targetHeight + 1);
        int digitSize = context.baseSet.measureText("9999");
        // Column 1 fits a four-digit rating, and column 0 takes the rest of the width less both
        // borders and 11 pixels.
        setColumnWidth(0, ((w2 - (context.borderWidth * 2)) - digitSize) - 11);
        setColumnWidth(1, digitSize);
        setRowHeight(context.baseSet.getHeight() + (context.lineWidth * 2));
        setBounds(0, title != null ? PanelView.barHeight : 0, w2, h2);
        enableBuffer();
        // A resize keeps an existing selection in view and picks the first selectable row only
        // when nothing is selected.
        if (selectedIndex != -1) {
            scrollToItem(selectedIndex);
        } else {
            selectFirstSelectable();
        }
        updateRowText();
        needsRedraw = true;
    }

    @Override
    public final void onPress(int x, int y) {
        // The selection is recorded before the base class handles the press, and the lock is not
        // held during super.onPress.
        lock.lock();
        int previous;
        try {
            previous = selectedIndex;
            selectedGame = getSelectedGame();
        } finally {
            lock.unlock();
        }
        super.onPress(x, y);
        lock.lock();
        try {
            // The header is refreshed only if the press changed the selection.
            if (previous != selectedIndex) {
                updateRowText();
                view.postInvalidate();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onMove(int x, int y) {
        super.onMove(x, y);
        lock.lock();
        try {
            // If the drag cleared the selection while the header still shows values, the header is
            // blanked.
            if (selectedIndex == -1 && !valueRow.items[0].equals("")) {
                updateRowText();
                view.postInvalidate();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean onMenu() {
        // The menu key sends closeButton to the listener.
        listener.onItemClick(closeButton, view);
        return true;
    }

    public final boolean isListed(int id) {
        lock.lock();
        try {
            int index = indexOfGameId(id);
            if (index == -1) {
                return false;
            }
            // A game counts as listed only while its row is selected, so a row deselected by
            // scheduleGameRemoval returns false.
            return itemAt(index).isSelected();
        } finally {
            lock.unlock();
        }
    }

    public final void scheduleGameRemoval(int id) {
        lock.lockExclusive();
        try {
            int index = indexOfGameId(id);
            if (index >= 0) {
                // A null palette and deselection mark the row as leaving, and the timer runs the
                // task after 2000 ms.
                DelayedActionTask removalTask = new DelayedActionTask(this, id);
                ((ListItem) itemAt(index)).setPalette((int[]) null);
                itemAt(index).setSelected(false);
                context.timer.schedule(removalTask, 2000L);
                needsRedraw = true;
            }
        } finally {
            lock.unlock();
        }
    }

    public final void removeGame(int id) {
        boolean redrawNeeded;
        lock.lockExclusive();
        try {
            int index = indexOfGameId(id);
            // A row selected again by upsertGame after its removal was scheduled is kept.
            if (index >= 0 && !itemAt(index).isSelected()) {
                int newSelected = selectedIndex;
                // A removal at or above the selection shifts it up by one: selection 3 with index
                // 1 or 3 gives 2, and selection 0 with index 0 gives -1.
                if (index <= newSelected) {
                    newSelected--;
                }
                removeItem(index);
                GameEntry[] updatedGames = new GameEntry[games.length - 1];
                System.arraycopy(games, 0, updatedGames, 0, index);
                if (index < games.length - 1) {
                    System.arraycopy(games, index + 1, updatedGames, index, (games.length - 1) - index);
                }
                games = updatedGames;
                // While scrolling, the selection and the header are left as they are.
                if (!isScrolling()) {
                    if (newSelected >= 0) {
                        selectedIndex = newSelected;
                        scrollToItem(selectedIndex);
                    } else if (view.getInputMode() == 0) {
                        selectFirstSelectable();
                    }
                    updateRowText();
                }
                redrawNeeded = true;
            } else {
                redrawNeeded = false;
            }
        } finally {
            lock.unlock();
        }
        // The redraw is posted outside the lock, and only when a row was removed.
        if (redrawNeeded) {
            view.postInvalidate();
        }
    }

    @Override
    public final void refresh() {
        int titleOffset;
        int targetWidth = view.getViewWidth() - 2;
        int targetHeight = headerPanel.computeHeight();
        for (int step = 0; step < valueRow.items.length; step++) {
            headerPanel.setColumnWidth(step, headerPanel.measureColumn(step));
        }
        headerPanel.setRowHeight(headerPanel.computeRowHeight());
        headerBounds.left = 1;
        headerBounds.top = (title != null ? PanelView.barHeight : 0) + getAvailableHeight() + (-((targetHeight + 1) + 0));
        headerBounds.width = targetWidth;
        headerBounds.height = targetHeight;
        headerPanel.setBounds(headerBounds.left, headerBounds.top, headerBounds.width, headerBounds.height);
        int w = view.getViewWidth();
        int h = getAvailableHeight() - (targetHeight + 1);
        int digitSize = context.baseSet.measureText("9999");
        setColumnWidth(0, ((w - (context.borderWidth * 2)) - digitSize) - 11);
        setColumnWidth(1, digitSize);
        setRowHeight(context.baseSet.getHeight() + (context.lineWidth * 2));
        if (title != null) {
            titleOffset = PanelView.barHeight;
        } else {
            titleOffset = 0;
        }
        setBounds(0, titleOffset, w, h);
        enableBuffer();
        // Unlike onResize, refresh always restarts from the first selectable row and then makes
        // this the main panel.
        selectFirstSelectable();
        updateRowText();
        view.setMainPanel(this);
    }

    @Override
    public final void clear() {
        lock.lockExclusive();
        try {
            super.clear();
            // The games array and the pending queue are reset together with the base list, so
            // indexes stay matched.
            games = new GameEntry[0];
            pendingGames.removeAllElements();
        } finally {
            lock.unlock();
        }
    }

    public final GameEntry getSelectedGame() {
        lock.lock();
        try {
            if (selectedIndex == -1) {
                return null;
            }
            return this.games[selectedIndex];
        } finally {
            lock.unlock();
        }
    }

    public final GameEntry takePending() {
        lock.lock();
        try {
            // Returns and removes the front entry, or returns null when the queue is empty.
            if (pendingGames.size() != 0) {
                GameEntry first = (GameEntry) pendingGames.elementAt(0);
                pendingGames.removeElementAt(0);
                return first;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }
}
