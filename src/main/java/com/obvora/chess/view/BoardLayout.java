/*
 * Lays out two children at positions computed from screen density. A 320dp square frame is pushed
 * left so only its rightmost 48dp strip lies inside this layout, centred vertically. A PanelView
 * sits at the top, centred in the width to the right of that strip. Each layout pass also records
 * the laid-out size in the shared ImageContext.
 */
package com.obvora.chess.view;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.obvora.movelist.ImageContext;
import com.obvora.ui.base.PanelView;

public final class BoardLayout extends AbsoluteLayout {

	private ImageContext imageContext;
	
	public BoardLayout(Context context, ImageContext imageContext) {
		super(context);
		this.imageContext = imageContext;
	}
	
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// Every layout pass writes the laid-out size into the shared screen size.
		imageContext.screenSize.width = width;
		imageContext.screenSize.height = height;
		int frameSize = (int) (320.0F*imageContext.density);
		int stripHeight = (int) (48.0F*imageContext.density);
		// At density 1.0 the frame spans l-272 to l+48 horizontally, so exactly 48 px of it falls
		// inside the layout.
		getChildAt(0).layout(l - (frameSize - stripHeight), (height - frameSize)/2 + t, l - (frameSize - stripHeight) + frameSize, (height - frameSize)/2 + t + frameSize);
		PanelView panelView = (PanelView) getChildAt(1);
		panelView.layout((width + stripHeight - panelView.computeWidth())/2 + l, t, (width + stripHeight - panelView.computeWidth())/2 + l + panelView.computeWidth(), panelView.computeHeight() + t);
	}
	
}
