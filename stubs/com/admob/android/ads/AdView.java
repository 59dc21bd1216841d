/*
 * Paints the whole view in the colour last given to b once loadAd has run, which attaching it
 * triggers.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's AdView (the SDK itself is not served by any registry): no network
 * and no ads. Once loaded, which it does as soon as it is shown, it fills its area with its
 * background colour, so a plain solid strip marks where the ad would be.
 */
public class AdView extends View {
	private int backgroundColor = 0xffffffff;
	private boolean loaded;

	public AdView(Context context) {
		super(context);
	}

	/** The text colour: the strip shows no text. */
	public void a(int color) {
	}

	public void b(int color) {
		backgroundColor = color;
	}

	/** The keywords an ad is chosen by: no ad is fetched. */
	public void a(String words) {
	}

	/** The listener of ad events: the strip sends none. */
	public void a(ar adListener) {
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd() {
		loaded = true;
		postInvalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		loadAd();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (loaded) {
			canvas.drawColor(backgroundColor);
		}
	}
}
