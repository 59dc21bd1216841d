/*
 * Settings row that shows a label and one of a fixed set of option strings, stepped through by
 * D-pad or taps; the public index names the shown option. The value column is sized for the widest
 * option, so it keeps its width as the option changes. Arrows are drawn at both ends of the value
 * column under the cursor, or always once enableArrows is called.
 */
package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.obvora.chess.R;

public final class CycleItem extends BaseItem {
    private static Bitmap arrowIcon = null;
    private final Size padding = new Size(9, 15);
    private String text;
    private String[] options;
    private boolean arrowsEnabled;
    public int index;
    
    public CycleItem(MoveListView p, String labelIn, String[] values) {
	super(p);
	text = labelIn;
	options = values;
	index = 0;
	arrowsEnabled = false;
	if(arrowIcon == null) {
	    arrowIcon = p.context.decodeBitmap(p.context.activity.getResources().openRawResource(R.raw.arrows));
	}
    }

    @Override
    public final int measureWidth() {
	return measureItem(0)+measureItem(1);
    }

    @Override
    public final int measureItem(int n) {
	int width = 0;
	ImageContext ctx = context.context;
	switch(n) {
	    case 0:
		width = ctx.baseSet.measureText(text) + ctx.borderWidth*2;
		break;
	    // Widest option plus four borders and two paddings: widest 40 with border 2 gives 40+8+18
	    // = 66.
	    case 1:
		for(int i = 0; i < options.length; ++i) {
		    width = Math.max(width, ctx.baseSet.measureText(options[i]));
		}
		width += ctx.borderWidth*4 + padding.width*2;
		break;
	}
	return width;
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	ImageContext ctx = context.context;
	BitmapFont fnt = ctx.baseSet;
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
	fnt.drawText(g, this.text, x, y);
	x += widths[0];
	fnt.drawText(g, options[index], x+padding.width+ctx.borderWidth, y);
	if(isCursor || arrowsEnabled) {
	    g.save();
	    int ay = (fnt.getHeight()-padding.height)/2+y;
	    g.clipRect(x, ay, x+padding.width, ay+padding.height);
	    // Because of how each draw is offset against its clip, the left arrow shows bitmap columns
	    // padding.width to 2*padding.width and the right arrow shows columns 0 to padding.width.
	    g.drawBitmap(arrowIcon, x-padding.width, ay, null);
	    g.restore();
	    g.save();
	    int ax = widths[1]-2*ctx.borderWidth-padding.width+x;
	    g.clipRect(ax, ay, ax+padding.width, ay+padding.height);
	    g.drawBitmap(arrowIcon, ax, ay, null);
	    g.restore();
	}
    }
    
    @Override
    public final void onAction(TimedAction event) {
	switch(event.type) {
	    // D-pad right and center
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    case KeyEvent.KEYCODE_DPAD_CENTER:
		// Steps wrap around: with three options, right from index 2 goes to 0 and left from 0 goes
		// to 2; both flags mark the key as handled.
		++index;
		if(index >= options.length) {
		    index = 0;
		}
		event.consumed = true;
		event.handled = true;
		break;
	    // D-pad left
	    case KeyEvent.KEYCODE_DPAD_LEFT:
		--index;
		if(index < 0) {
		    index = options.length-1;
		}
		event.consumed = true;
		event.handled = true;
		break;
	}
    }
    
    @Override
    public final void onPointer(int x) {
	if(context.getSelectedItem() == this && x >= context.getColumnWidth(0)) {
	    // The left half of the value column steps back and the right half steps forward; with
	    // column widths 60 and 100 the split is at x = 110.
	    if(x < context.getColumnWidth(0)+(context.getColumnWidth(1)/2)) {
		onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_LEFT));
	    }
	    else {
		onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_RIGHT));
	    }
	}
    }
    
    @Override
    public final boolean isFocusable() {
	return true;
    }
    
    public final void enableArrows() {
	arrowsEnabled = true;
    }
    
}
