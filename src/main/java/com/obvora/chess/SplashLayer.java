/*
 * Panel that fills the view with solid green and draws the logo bitmap centred on it.
 */
package com.obvora.chess;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obvora.ui.base.Panel;
import com.obvora.ui.base.PanelView;

public final class SplashLayer extends Panel {

	private final Bitmap logo;
	
    public SplashLayer(PanelView pv, Bitmap logo)
    {
    	super(pv);
        this.logo = logo;
    }
    
    public final void draw(Canvas canvas)
    {
    	int viewWidth = view.getViewWidth();
    	int viewHeight = view.getViewHeight();
    	// Integer halving centres the logo; e.g. a view 480 wide with a logo 300 wide gives x=90,
    	// and a logo larger than the view gets a negative offset.
    	int sx = (viewWidth - logo.getWidth()) / 2;
    	int sy = (viewHeight - logo.getHeight()) / 2;

    	canvas.drawRGB(0, 128, 0);
    	canvas.drawBitmap(logo, sx, sy, null);
    }    
}
