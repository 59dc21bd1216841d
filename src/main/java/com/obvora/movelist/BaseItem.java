package com.obvora.movelist;

import android.graphics.Canvas;

/**
 * Defines a custom view item.
 */
public abstract class BaseItem {
    protected final MoveListView context;
    protected boolean selected;
    
    /**
     * Constructs a list item.
     */
    protected BaseItem(MoveListView context) {
	this.context = context;
	// Items start selected. TextItem turns this off.
	selected = true;
    }
    
    /**
     * The total width of the row.
     */
    public abstract int measureWidth();
    
    /**
     * Width of a column segment.
     */
    public abstract int measureItem(int n);

    /**
     * Draw item in column segment.
     */
    public abstract void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor);
    
    /**
     * By default an item ignores actions and taps.
     */
    public void onAction(TimedAction event) {}
    
    public final void setSelected(boolean b) {
	selected = b;
    }
    
    public void onPointer(int x) {}
    
    public boolean isFocusable() {
	return false;
    }
    
    public int measureHeight() {
	ImageContext ctx = context.context;
	// Font height plus a line width above and below.
	return ctx.baseSet.getHeight() + ctx.lineWidth*2;
    }
    
    public final boolean isSelected() {
	return selected;
    }
    
}
