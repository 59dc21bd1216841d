/*
 * Settings row that shows a label and an editable text value, and opens a TextInputDialog to
 * change it. A D-pad key or a tap on the value column opens the dialog with OK and Cancel commands
 * and this item as listener. onItemClick then stores the text on OK and refits it. fitValue
 * shortens the shown copy with "..." to a pixel width, or masks it in mode 1, while value keeps
 * the full text.
 */
package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.obvora.chess.R;
import com.obvora.chess.text.BaseStrings;

public final class ChoiceItem extends BaseItem implements ItemClickListener {
    private static Bitmap arrowIcon = null;
    private final Size padding = new Size(9, 15);
    private boolean useSecond = false;
    private static Command okButton, cancelButton;
    private String[] values = new String[2];
    private int maxWidth;
    private int mode;
    private String value;
    private TextInputDialog dialog;
    
    public ChoiceItem(MoveListView p, int viewMode, String labelIn, String valueIn) {
	super(p);
	// useSecond is never changed from false, so values[0] holds the label and values[1] the shown
	// value.
	values[(useSecond)?(1):(0)] = labelIn;
	mode = viewMode;
	value = valueIn;
	maxWidth = 20;
	
	BaseStrings strings = p.context.strings;
	okButton = new Command(strings.labelOk(), 4);
	cancelButton = new Command(strings.labelCancel(), 3);

	if(arrowIcon == null) {
	    arrowIcon = p.context.decodeBitmap(p.context.activity.getResources().openRawResource(R.raw.arrows));
	}
	
	// Fits the value to what is left of the view width after the label column.
	fitValue(p.view.getViewWidth()-measureItem(0)-2-7);
    }
    
    private void fitValue(int width) {
	int k = (useSecond)?(0):(1);
	// Mode 1 is a password field: the value is masked
	if(mode == 1) {
	    if(value.length() == 0) {
		values[k] = "";
	    }
	    else {
		values[k] = "****";
	    }
	}
	else {
	    values[k] = value;
	    int lim = value.length();
	    // Drop one character at a time until the value plus "..." fits in width, or only "..." is
	    // left.
	    while(lim > 0 && measureItem(1) > width) {
		--lim;
		values[k] = value.substring(0, lim) + "...";
	    }
	}
    }

    @Override
    public final int measureWidth() {
	int x = 0;
	for(int i = 0; i < values.length; ++i) {
	    x += measureItem(i);
	}
	return x;
    }

    @Override
    public final int measureItem(int n) {
	int width = 0;
	ImageContext ctx = context.context;
	switch(n) {
	    case 0:
		width = ctx.baseSet.measureText(values[0]) + ctx.borderWidth*2;
		break;
	    case 1:
		width = Math.max(0, ctx.baseSet.measureText(values[1])) + ctx.borderWidth*4 + padding.width*2;
		break;
	}
	return width;
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	ImageContext ctx = context.context;
	BitmapFont fnt = ctx.baseSet;
	// Both branches pick maskPixels when selected and darkPixels otherwise; the cursor only
	// decides whether the arrow is drawn.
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
	x += ctx.borderWidth;
	y += (h-fnt.getHeight())/2;
	fnt.drawText(g, values[0], x, y);
	x += widths[0];
	fnt.drawText(g, values[1], x+padding.width+ctx.borderWidth, y);
	if(isCursor) {
	    g.save();
	    int ay = (fnt.getHeight()-padding.height)/2+y;
	    // The arrow sits at the right end of the value column: widths[1] 100, border 2, padding 9
	    // and x 50 give ax = 137.
	    int ax = widths[1]-2*ctx.borderWidth-padding.width+x;
	    g.clipRect(ax, ay, ax+padding.width, ay+padding.height);
	    g.drawBitmap(arrowIcon, ax, ay, null);
	    g.restore();
	}
    }

    @Override
    public final void onItemClick(Command cmd, View view) {
	if(cmd == okButton) {
	    int width = context.getColumnWidth(1);
	    value = dialog.getText();
	    fitValue(width);
	    context.view.postInvalidate();
	}
	// The dialog reference is dropped on OK and Cancel alike; only OK changes value, refitted to
	// the value column's current width.
	dialog = null;
    }

    @Override
    public final void onAction(TimedAction action) {
	switch(action.type) {
	    // D-pad left, right and center
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    case KeyEvent.KEYCODE_DPAD_CENTER:
		// In mode 1 the dialog starts empty instead of with the stored value.
		dialog = TextInputDialog.create(context.context, values[(useSecond)?(1):(0)], (mode == 1)?(""):(value), maxWidth, mode);
		dialog.prepare();
		dialog.addCommand(okButton);
		dialog.addCommand(cancelButton);
		dialog.setCommandListener(this);
		dialog.open();
		break;
	}
    }
    
    public final String getValue() {
	return value;
    }
    
    @Override
    public final void onPointer(int x) {
	// Only a tap on the value column of the row that is already selected opens the dialog, through
	// a simulated D-pad right.
	if(context.getSelectedItem() == this && x >= context.getColumnWidth(0)) {
	    onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_RIGHT));
	}
    }
    
    @Override
    public final boolean isFocusable() {
	return true;
    }
    
}
