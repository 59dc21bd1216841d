/*
 * Row with a bitmap region in column 0 and the labels after it. The image column is the region
 * width plus borders. The row is as tall as the larger of the font and the image, plus the line
 * width above and below.
 */
package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class ImageTextItem extends BaseItem {
    public final String[] labels = new String[1];
    private int[] palette = null;
    private Bitmap image = null;
    private Rect2 imageRect = new Rect2(0,0,0,0);

    public ImageTextItem(MoveListView p) {
	super(p);
    }

    @Override
    public final int measureWidth() {
	int x = 0;
	for(int i = 0; i < labels.length+1; ++i) {
	    x += measureItem(i);
	}
	return x;
    }

    @Override
    public final int measureItem(int n) {
	ImageContext ctx = context.context;
	if(n == 0) {
	    return ctx.borderWidth*2 + imageRect.width;
	}
	else {
	    return ctx.baseSet.measureText(labels[n-1]) + ctx.borderWidth*2;
	}
    }
    
    /**
     * Copies the rectangle's fields instead of keeping the caller's Rect2, so later changes to it
     * do not move the image.
     */
    public final void setImage(Bitmap imageIn, Rect2 rect) {
	image = imageIn;
	imageRect.left = rect.left;
	imageRect.top = rect.top;
	imageRect.width = rect.width;
	imageRect.height = rect.height;
    }

    @Override
    public final void draw(Canvas g, int x, int y, int w, int h, int[] widths, boolean isCursor) {
	ImageContext ctx = context.context;
	BitmapFont fnt = ctx.baseSet;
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
	if(palette != null) {
	    fnt.setPalette(palette);
	}
	x += ctx.borderWidth;
	int dstX = x;
	y += (h-fnt.getHeight())/2;
	// Centres the image on the text line: a 20-pixel image with a 12-pixel font starts 4 pixels
	// above the text top.
	int dstY = y + (fnt.getHeight()-imageRect.height)/2;
	g.save();
	g.clipRect(dstX, dstY, dstX+imageRect.width, dstY+imageRect.height);
	// The whole bitmap is drawn offset by the region's left and top inside a clip of the region's
	// size, so only that region shows, at dstX, dstY.
	g.drawBitmap(image, dstX-imageRect.left, dstY-imageRect.top, null);
	g.restore();
	x += widths[0];
	for(int i = 0; i < labels.length; ++i) {
	    fnt.drawText(g, labels[i], x, y);
	    x += widths[i+1];
	}
    }
    
    @Override
    public final int measureHeight() {
	ImageContext ctx = context.context;
	return Math.max(ctx.baseSet.getHeight(), imageRect.height) + ctx.lineWidth*2;
    }

}
