/*
 * Shows a centred menu whose items, select key, back key and quick tap each produce one answer per
 * showing, passed to parentListener. answered and pending, read and changed under the menu's own
 * lock, decide whether input counts. onResume schedules a DelayedTask on the context timer after
 * 300 ms and clears answered, and while that task is set and marked repeating, all input is
 * ignored. showFor sizes and places the menu before handing it to the view.
 */
package com.obvora.chess;

import android.view.KeyEvent;
import android.view.View;

import com.obvora.movelist.Command;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.Point;
import com.obvora.movelist.Rect2;
import com.obvora.movelist.TextItem;
import com.obvora.ui.base.Panel;
import com.obvora.ui.base.PanelView;

public class TimedMenu extends MoveListView implements ItemClickListener {
    /**
     * Set by onResume and cleared to null when an answer is taken.
     */
    DelayedTask pending;
    boolean answered;
    final ItemClickListener parentListener;
    Command defaultItem;
    long timeout;
    /**
     * Alignment given to each TextItem that addItems creates; 2 by default, 1 after alignLeft.
     */
    private int align;

    public TimedMenu(PanelView panelView, ImageContext imageContext, ItemClickListener itemClickListener) {
        super(panelView, imageContext, 1, false);
        this.parentListener = itemClickListener;
        this.defaultItem = null;
        this.timeout = 0;
        this.align = 2;
        // The menu hears its own item clicks so it can filter them before parentListener sees
        // them.
        setListener(this);
    }

    public final void alignLeft() {
        this.align = 1;
    }

    @Override
    public final void onItemClick(Command command, View view) {
        synchronized (this) {
            if ((this.pending == null || !this.pending.repeating) && !this.answered) {
                this.answered = true;
                this.pending = null;
            } else {
                return;
            }
        }
        // Forwards with the menu's view rather than the view that was passed in.
        this.parentListener.onItemClick(command, this.view);
    }

    public final void show(Command command, long timeout) {
        showFor(command, timeout, 1);
    }

    public final void showFor(Command command, long timeout, int layer) {
        this.defaultItem = command;
        this.timeout = timeout;
        this.origin.x = 0;
        this.origin.y = 0;
        this.view.setBottomBarVisible(this.centerItem != null && this.sideItem != null);
        int computeWidth = computeWidth();
        int height = computeHeight();
        if (height > getAvailableHeight()) {
            // With 100 pixels available and rows of 15, the height becomes 15 * (98 / 15) + 2 =
            // 92, which is six rows.
            int rowHeight = computeRowHeight();
            // fit a whole number of rows into the available height
            height = rowHeight * ((getAvailableHeight() - 2) / rowHeight) + 2;
        }
        int left = (this.view.getViewWidth() - computeWidth) / 2;
        // Centred in the available height, then pushed below the title bar when a title is set.
        int top = (getAvailableHeight() - height) / 2 + (this.title == null ? 0 : PanelView.barHeight);
        setColumnWidth(0, measureColumn(0));
        setRowHeight(computeRowHeight());
        setBounds(left, top, computeWidth, height);
        selectFirstSelectable();
        // layer is passed to setPanel; show always uses layer 1.
        this.view.setPanel(this, layer);
    }

    @Override
    public final boolean onKey(int keyCode) {
        // The select key answers with defaultItem, and only once per showing.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            synchronized (this) {
                if (this.pending == null || !this.pending.repeating) {
                    if (!this.answered) {
                        this.answered = true;
                        this.pending = null;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            // With no defaultItem, the key is still used up and the menu counts as answered.
            if (this.defaultItem != null) {
                this.parentListener.onItemClick(this.defaultItem, this.view);
            }
            return true;
        }
        return super.onKey(keyCode);
    }

    @Override
    public final void onResume() {
        // Each resume replaces pending and clears answered, so the menu can answer again.
        this.pending = new DelayedTask(this, true);
        this.context.timer.schedule(this.pending, 300);
        this.answered = false;
    }

    @Override
    public final boolean onBack() {
        // The parent's back handling wins; the answer rules apply only when it declines.
        if (super.onBack()) {
            return true;
        }
        synchronized (this) {
            if (this.pending == null || !this.pending.repeating) {
                if (!this.answered) {
                    this.answered = true;
                    this.pending = null;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        if (this.defaultItem != null) {
            // Back counts as choosing defaultItem. When there is none, it returns false so the
            // caller handles it.
            this.view.setBottomBarVisible(false);
            this.parentListener.onItemClick(this.defaultItem, this.view);
            return true;
        }
        return false;
    }

    @Override
    public final void onRelease(int x, int y) {
        Point touchPoint = this.view.getTouchPoint();
        // a quick tap near the touch-down point acts like the select key
        if (Panel.contains(x, y, new Rect2(touchPoint.x - 10, touchPoint.y - 10, 20, 20))
                && System.currentTimeMillis() - this.view.getTouchTime() < 250) {
            // onKey with the select key returns true, so the tap is consumed here.
            if (!onKey(KeyEvent.KEYCODE_DPAD_CENTER)) {
                super.onRelease(x, y);
            }
        } else {
            super.onRelease(x, y);
        }
    }

    /**
     * Marks the menu answered, so the click its timeout makes is the one answer it gives.
     */
    static void markAnswered(TimedMenu menu) {
        menu.answered = true;
    }

    /**
     * alignLeft must come before this call; items already added keep their alignment.
     */
    public final void addItems(String[] strArr) {
        for (String textItem : strArr) {
            TextItem textItem2 = new TextItem(this, textItem, this.context.baseSet);
            textItem2.setAlign(this.align);
            addItem(textItem2);
        }
    }
}
