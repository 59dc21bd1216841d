/*
 * Supplies bitmaps and bitmap fonts to the shared drawing context on old devices. The constructor
 * loads the base font at once, and loadResources loads the medium font later. Bitmap creation and
 * decoding go straight to the platform calls, with no density scaling.
 */
package com.obvora.lib.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvora.chess.R;
import com.obvora.movelist.BitmapFont;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.Size;

import java.io.InputStream;
import java.util.Timer;

/**
 * The drawing context for SDK versions below 4. Those have no density information and one
 * screen size, 320x480, so the density stays at the baseline and the fonts are fixed.
 */
public final class LegacyImageContext extends ImageContext {

    public LegacyImageContext(Activity activity, Timer timer, Size screenSize) {
        super(activity, timer, screenSize);
        try {
            // Any failure while reading the raw font is swallowed, leaving baseSet as the
            // superclass had it.
            baseSet = BitmapFont.load(activity.getResources().openRawResource(R.raw.f0119));
        } catch (Exception e) {}
    }

    @Override
    public final Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public final Bitmap decodeBitmap(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }

    @Override
    public final Bitmap createBitmapFromPixels(int[] pixels, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(pixels, width, height, config);
    }

    /**
     * The medium font serves as the large one too.
     */
    @Override
    public final void loadResources() {
        // The null check makes repeated calls cheap; after a failed load the field stays null, so
        // the next call tries again.
        if (mediumSet == null) {
            try {
                mediumSet = BitmapFont.load(activity.getResources().openRawResource(R.raw.f0115));
                // This runs only after the medium load has succeeded, so a failed load leaves both
                // fonts unset rather than one of them.
                largeSet = mediumSet;
            } catch (Exception e) {}
        }
    }
}
