/*
 * Row of text cells, one per column, with the count fixed at construction and the cells filled
 * through the public items array. Each cell measures as its text plus a border on each side. draw
 * lays the cells out left to right using the widths the caller passes.
 */
package com.obvora.movelist;

import android.graphics.Canvas;

public final class ListItem extends BaseItem {
    public final String[] items;
    private int[] palette;
    
    public ListItem(MoveListView p, int columns) {
	super(p);
	items = new String[columns];
	palette = null;
    }
    
    @Override
    public final int measureWidth() {
	int x = 0;
	for(int i = 0; i < items.length; ++i) {
	    x += measureItem(i);
	}
	return x;
    }

    @Override
    public final int measureItem(int n) {
	ImageContext ctx = context.context;
	return ctx.baseSet.measureText(items[n]) + ctx.borderWidth*2;
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	ImageContext ctx = context.context;
	BitmapFont fnt = ctx.baseSet;
	// Both branches give maskPixels when selected and darkPixels otherwise, so the cursor does not
	// change the colour; the shared font's palette is set on every draw.
	if(isCursor) {
	    if(this.selected) {
		fnt.setPalette(ctx.maskPixels);
	    }
	    else {
		fnt.setPalette(ctx.darkPixels);
	    }
	}
	else {
	    if(this.selected) {
		fnt.setPalette(ctx.maskPixels);
	    }
	    else {
		fnt.setPalette(ctx.darkPixels);
	    }
	}
	// When set, palette replaces the selection palette as the font palette.
	if(palette != null) {
	    fnt.setPalette(palette);
	}
	x += ctx.borderWidth;
	y += (h-fnt.getHeight())/2;
	for(int i = 0; i < items.length; ++i) {
	    fnt.drawText(g, items[i], x, y);
	    x += widths[i];
	}
    }
    
    public final void setPalette(int[] palette) {
	this.palette = palette;
    }
    
}
