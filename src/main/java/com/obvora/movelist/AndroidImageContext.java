package com.obvora.movelist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvora.chess.R;
import com.obvora.movelist.BitmapFont;

import java.io.InputStream;
import java.util.Timer;

/**
 * Android-specific implementation of {@link ImageContext}.
 *
 * <p>Uses {@link Bitmap} and {@link BitmapFactory} for bitmap creation and
 * decoding, and loads the fonts from APK resources chosen by screen width.</p>
 */
public final class AndroidImageContext extends ImageContext {

    /** Creates an Android drawing context bound to the given activity. */
    public AndroidImageContext(Activity activity, Timer timer, Size screenSize) {
        super(activity, timer, screenSize);
        // This replaces the fixed 160 set by ImageContext with the device's real density.
        this.densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        int width = screenSize.width;

        // The font is chosen by screen width, with thresholds at 480 and 800. If loading fails,
        // the exception is dropped and baseSet stays null.
        int resourceId = width >= 480 ? (width >= 800 ? R.raw.f0136 : R.raw.f0125) : R.raw.f0119;
        try (InputStream font = activity.getResources().openRawResource(resourceId)) {
            baseSet = BitmapFont.load(font);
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
     * Loads the medium and large fonts from APK resources if they are not loaded yet.
     * On narrow screens the large font is the medium one.
     */
    @Override
    public final void loadResources() {
        // A null mediumSet marks the fonts as not yet loaded; after a successful load, further
        // calls do nothing.
        if (mediumSet == null) {
            int width = screenSize.width;

            try {
                int mediumId = width >= 480 ? (width >= 800 ? R.raw.f0125 : R.raw.f0119) : R.raw.f0115;
                mediumSet = BitmapFont.load(activity.getResources().openRawResource(mediumId));

                int largeId = width >= 480 ? (width >= 800 ? R.raw.f0119 : R.raw.f0115) : mediumId;
                // Below 480, largeSet is the same instance as mediumSet rather than a second load.
                largeSet = width >= 480 ? BitmapFont.load(activity.getResources().openRawResource(largeId)) : mediumSet;
            } catch (Exception e) {}
        }
    }
}
