package com.obvora.movelist;

import android.view.KeyEvent;
import android.view.View;

import com.obvora.chess.text.BaseStrings;
import com.obvora.ui.base.PanelView;

/**
 * Single-column selectable list that reports the select key, back and menu
 * as commands to an external listener.
 *
 * <p>The select command is replaced by the command of the selected
 * {@link ValueItem} before it is passed on.</p>
 */
public class MoveListPanel extends MoveListView implements ItemClickListener {
    /** Command triggered by the select key. */
    private static Command rootKey;
    /** Command triggered by back and menu. */
    public static Command leafKey;
    /** External listener for the commands. */
    private ItemClickListener listener2;

    /**
     * Constructs the panel.
     *
     * @param panelview        parent panel view
     * @param drawingContext   screen drawing context (provides localized strings)
     */
    public MoveListPanel(PanelView panelview, ImageContext drawingContext) {
        // The panel always has a single column with selection enabled.
        super(panelview, drawingContext, 1, true);
        BaseStrings strings = drawingContext.strings;
        // Both commands are static, so every new panel replaces them. onItemClick compares with
        // rootKey by identity, so a command taken from an earlier panel no longer matches.
        rootKey = new Command(strings.labelOk(), 4);
        leafKey = new Command(strings.labelBack(), 3);
        // The panel registers itself through the base setListener, since the override below stores
        // the external listener instead.
        super.setListener(this);
        listener2 = null;
    }

    /**
     * Passes a command on to the external listener, replacing the select
     * command by the command of the selected item.
     *
     * @param cmd  the command that was triggered
     * @param ui    the source view
     */
    @Override
    public final void onItemClick(Command cmd, View ui) {
        if (cmd == rootKey) {
            if (selectedIndex >= 0) {
                // The cast requires every item in this panel to be a ValueItem.
                cmd = ((ValueItem) itemAt(selectedIndex)).item;
            }
        }
        if (listener2 != null) {
            // The panel's own view is passed on, not the ui argument.
            listener2.onItemClick(cmd, view);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setListener(ItemClickListener itemclicklistener) {
        listener2 = itemclicklistener;
    }

    /**
     * The select key triggers {@link #rootKey}; other keys are handled by the list.
     *
     * @param timedaction key action
     */
    @Override
    protected final void handleKeyEvent(TimedAction timedaction) {
        // The select key never reaches list navigation. It is marked consumed, so onKey returns
        // true, while handled is left false.
        if (timedaction.type == KeyEvent.KEYCODE_DPAD_CENTER) {
            onItemClick(rootKey, view);
            timedaction.consumed = true;
            timedaction.handled = false;
        } else {
            super.handleKeyEvent(timedaction);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onBack() {
        // Back and menu both send leafKey and always report themselves as handled.
        onItemClick(leafKey, view);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onMenu() {
        onItemClick(leafKey, view);
        return true;
    }
}
