/*
 * Timed menu that holds a text message and offers Reply and Close commands, with itself registered
 * as the listener.
 */
package com.obvora.chess;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.Command;
import com.obvora.ui.base.PanelView;

public final class InfoLayer extends TimedMenu {

    public InfoLayer(PanelView view, GameController controller)
    {
    	super(view, controller.appContext, controller);
        BaseStrings strings = controller.appContext.strings;
        // The commands live in static fields, so each new InfoLayer replaces the pair that every
        // other instance sees.
        InfoLayer.replyButton = new Command(strings.labelReply(), 4);
        InfoLayer.closeButton = new Command(strings.labelClose(), 3);
        setItem(InfoLayer.replyButton);
        setItem(InfoLayer.closeButton);
        setListener(this);
    }

    private String text;
    public static Command replyButton;
    public static Command closeButton;
    
    public final void setText(String txt)
    {
        text = txt;
    }
    
    public final String getText()
    {
        return text;
    }
}
