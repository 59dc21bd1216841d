package com.obvora.movelist;

import android.graphics.Canvas;

/**
 * A whole-row line of text in its own font and palette; the palette defaults to maskPixels.
 */
public final class TextItem extends BaseItem {
    private final String text;
    private final BitmapFont font;
    private int[] palette;
    private int align;

    public TextItem(MoveListView p, String labelIn, BitmapFont fontIn) {
	super(p);
	font = fontIn;
	text = labelIn;
	// 2 centers the text, any other value draws it from the left edge
	align = 2;
	palette = p.context.maskPixels;
	setSelected(false);
    }
    
    @Override
    public final int measureWidth() {
	ImageContext ctx = context.context;
	return font.measureText(text) + ctx.borderWidth*2;
    }

    @Override
    public final int measureItem(int n) {
	// The text spans the row, so it claims no column width.
	return 0;
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	font.setPalette(palette);
	y += (h-font.getHeight())/2;
	if(align == 2) {
	    // Centered: a width of 100 with text 40 wide starts at x + 30.
	    x += (w-font.measureText(text))/2;
	    font.drawText(g, text, x, y);
	}
	else {
	    font.drawText(g, text, x, y);
	}
    }
    
    @Override
    public final int measureHeight() {
	// No line-width padding, unlike the default row height.
	return font.getHeight();
    }
    
    public final void setPalette(int[] palette) {
	this.palette = palette;
    }
    
    public final void setAlign(int mode) {
	align = mode;
    }

}
