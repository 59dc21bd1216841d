/*
 * List view that shows one text wrapped into left-aligned TextItem rows, each a line in the given
 * font and palette. Rows are built from the view width at construction, and onResize rebuilds them
 * only when that width changes. refresh then lays out one full-width column from the top. draw
 * fills the background with the view colour before drawing the rows.
 */
package com.obvora.movelist;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obvora.ui.base.PanelView;

import java.util.Enumeration;
import java.util.Vector;

public final class WrappedTextView extends MoveListView {
    private final BitmapFont font;
    private final String text;
    private int lastWidth;
    private final int[] palette;
    private Paint paint2;

    public WrappedTextView(PanelView screen, BitmapFont fontIn, String textIn, ImageContext ctxIn, int[] palette) {
	super(screen, ctxIn, 1, false);
	font = fontIn;
	text = textIn;
	this.palette = palette;
	paint2 = new Paint();
	paint2.setStyle(Paint.Style.FILL);
	lastWidth = 0;
	updateVisibleRows();
    }
    
    private void updateVisibleRows() {
	lastWidth = view.getViewWidth();
	String[] arr = wrapText(text, font, lastWidth-4-7);
	for(int i = 0; i < arr.length; ++i) {
	    TextItem txt = new TextItem(this, arr[i], font);
	    // Left-aligned lines
	    txt.setAlign(1);
	    txt.setPalette(palette);
	    addItem(txt);
	}
    }
    
    /**
     * Breaks only at spaces and newlines, with an implied newline at the end; a word wider than w
     * stays whole on its own line. Lines after a wrap start with the separating space: with room
     * for "aa bb" only, "aa bb cc" gives "aa bb" and " cc". Empty text gives one empty line.
     */
    public static String[] wrapText(String text, BitmapFont font, int w) {
	Vector v = new Vector();
	int textLength = text.length();
	char ch;
	int line = 0, word = 0;
	for(int k = 0; k <= textLength; ++k) {
	    ch = (k<textLength)?(text.charAt(k)):('\n');
	    if(ch == ' ' || ch == '\n') {
		if(font.measureRange(text, line, k-line) > w) {
		    if(word == line) {
			word = k;
		    }
		    v.addElement(text.substring(line, word));
		}
		else {
		    word = line;
		}
		if(ch == '\n') {
		    v.addElement(text.substring(word, k));
		    line = k+1;
		    word = k+1;
		}
		else {
		    line = word;
		    word = k;
		}
	    }
	}
	String[] arr = new String[v.size()];
	Enumeration i = v.elements();
	for(int k = 0; i.hasMoreElements(); ++k) {
	    arr[k] = (String)i.nextElement();
	}
	return arr;
    }
    
    @Override
    public final void draw(Canvas g) {
	int w = this.view.getViewWidth();
	int h = this.view.getViewHeight();
	paint2.setColor(this.color);
	g.drawRect(0, 0, w, h, paint2);
	super.draw(g);
    }
    
    @Override
    public final void onResize(int w, int h) {
	if(lastWidth != view.getViewWidth()) {
	    clear();
	    updateVisibleRows();
	    refresh();
	}
    }

    @Override
    public final void refresh() {
	int w = this.view.getViewWidth();
	int h = this.getAvailableHeight();
	topIndex = 0;
	this.setColumnWidth(0, w);
	this.setRowHeight(computeRowHeight());
	// Starts below the title bar when a title is set.
	this.setBounds(0, (this.title == null)?(0):(PanelView.barHeight), w, h);
	this.selectFirstSelectable();
	this.view.setMainPanel(this);
    }
    
}
