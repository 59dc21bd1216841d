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
	private int textColor = 0xff000000;
	private int backgroundColor = 0xffffffff;
	private String keywords;
	private ar listener;
	private boolean loaded;

	public AdView(Context context) {
		super(context);
	}

	public void a(int color) {
		textColor = color;
	}

	public void b(int color) {
		backgroundColor = color;
	}

	public void a(String words) {
		keywords = words;
	}

	public void a(ar adListener) {
		listener = adListener;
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
