/*
 * One-column row showing the name of a Command. The column measures as the name's text width plus
 * a border on each side, and any higher column measures zero.
 */
package com.obvora.movelist;

import android.graphics.Canvas;

public final class ValueItem extends BaseItem {
    public final Command item;

    public ValueItem(MoveListView p, Command obj) {
	super(p);
	item = obj;
    }
    
    @Override
    public final int measureWidth() {
	return measureItem(0);
    }

    @Override
    public final int measureItem(int n) {
	if(n > 0) {
	    return 0;
	}
	else {
	    ImageContext ctx = context.context;
	    return ctx.baseSet.measureText(item.getName()) + ctx.borderWidth*2;
	}
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	ImageContext ctx = context.context;
	BitmapFont fnt = ctx.baseSet;
	// Under the cursor the text always uses maskPixels; otherwise selection chooses between
	// maskPixels and darkPixels.
	if(isCursor) {
	    fnt.setPalette(ctx.maskPixels);
	}
	else {
	    if(this.selected) {
		fnt.setPalette(ctx.maskPixels);
	    }
	    else {
		fnt.setPalette(ctx.darkPixels);
	    }
	}
	x += ctx.borderWidth;
	y += (h-fnt.getHeight())/2;
	fnt.drawText(g, item.getName(), x, y);
    }

}
