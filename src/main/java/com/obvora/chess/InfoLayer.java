package com.obvora.chess;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.Command;
import com.obvora.ui.base.PanelView;

public final class InfoLayer extends TimedMenu {

    public InfoLayer(PanelView view, GameController g)
    {
    	super(view, g.appContext, g);
        BaseStrings strings = g.appContext.strings;
        // These statics are replaced by every new InfoLayer, so only the latest instance's
        // commands are reachable through them.
        InfoLayer.primarySprites = new Command(strings.labelReply(), 4);
        InfoLayer.secondarySprites = new Command(strings.labelClose(), 3);
        setItem(InfoLayer.primarySprites);
        setItem(InfoLayer.secondarySprites);
        setListener(this);
    }

    private String text;
    public static Command primarySprites;
    public static Command secondarySprites;
    
    public final void setText(String txt)
    {
        text = txt;
    }
    
    /**
     * Returns null until setText has been called.
     */
    public final String rebuildBitmaps()
    {
        return text;
    }
}
