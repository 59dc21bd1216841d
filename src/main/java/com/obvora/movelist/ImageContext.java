package com.obvora.movelist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.BitmapFont;

import java.io.InputStream;
import java.util.Timer;

/**
 * Holds the drawing context shared across all UI panels: fonts, palettes,
 * localized strings, and access to the Activity, a Handler and the Timer.
 *
 * <p>Concrete subclasses implement the bitmap creation methods and resource
 * loading for their platform.</p>
 */
public abstract class ImageContext {
    private int lightColor;
    private int clearColor;
    private int grayColor;
    private int dimColor;
    private int shadowColor;
    private int brightColor;
    private int accentColor;
    private int tintColor;

    /** Current screen dimensions. */
    public final Size screenSize;
    /** Font loaded in the constructor. */
    public BitmapFont baseSet;
    /** Medium font, loaded by {@link #loadResources()}. */
    public BitmapFont mediumSet;
    /** Large font, loaded by {@link #loadResources()}. */
    public BitmapFont largeSet;
    /** Localized string resources. */
    public BaseStrings strings;
    /** Palette built from 0xFFFFFF80. */
    public final int[] maskPixels = BitmapFont.buildPalette(0xFFFFFF80);
    /** Palette built from 0xFF969696. */
    public final int[] darkPixels = BitmapFont.buildPalette(0xFF969696);
    /** Palette built from opaque white. */
    public final int[] lightPixels = BitmapFont.buildPalette(0xFFFFFFFF);
    /** The default palette (alias for maskPixels). */
    public final int[] defaultMask = maskPixels;
    /** Display density scale factor. */
    public float density;
    /**
     * 168 is the same alpha, 0xA8, as MoveListView's default base color.
     */
    private int overlayAlpha;
    /** Screen density in DPI. */
    public int densityDpi;
    /** Border width. */
    public int borderWidth;
    /** Line width. */
    public int lineWidth;
    private boolean initialized;
    /** The Activity that owns this context. */
    public final Activity activity;
    /** Handler created on the constructing thread. */
    public final Handler handler;
    /** The thread that created this context. */
    public final Thread uiThread;
    /** Application timer. */
    public final Timer timer;

    /**
     * Creates a drawing context.
     *
     * @param activity  the host activity
     * @param timer     the application timer
     * @param screenSize  the screen size spec
     */
    public ImageContext(Activity activity, final Timer timer, Size screenSize) {
        this.overlayAlpha = 168;
        this.borderWidth = 4;
        this.lineWidth = 2;
        this.lightColor = 0xFFFFFF;
        this.clearColor = 0;
        this.grayColor = 0xAAAAAA;
        this.dimColor = 0xAF808080;
        this.shadowColor = 0xAF000000;
        this.brightColor = 0xFFFFFF;
        this.accentColor = 0x8080FF;
        this.tintColor = 0x7F7F7F7F;
        this.activity = activity;
        // new Handler() binds to the Looper of the constructing thread, so this context must be
        // built on a thread that has one, normally the UI thread.
        this.handler = new Handler();
        // uiThread records the same thread the handler is bound to.
        this.uiThread = Thread.currentThread();
        this.timer = timer;
        this.screenSize = screenSize;
        // density scales pixel distances, such as the 10 dp tap slop in MoveListView.
        this.density = activity.getResources().getDisplayMetrics().density;
        // 160 is Android's baseline density. AndroidImageContext replaces it with the device
        // value.
        this.densityDpi = 160;
        this.initialized = false;
    }

    /**
     * Creates a blank bitmap.
     *
     * @param width  bitmap width in pixels
     * @param height bitmap height in pixels
     * @param config the bitmap configuration
     * @return a new empty bitmap
     */
    public abstract Bitmap createBitmap(int width, int height, Bitmap.Config config);

    /**
     * Decodes a bitmap from an input stream.
     *
     * @param stream the stream containing the encoded image
     * @return the decoded bitmap
     */
    public abstract Bitmap decodeBitmap(InputStream stream);

    /**
     * Creates a bitmap from a pixel array.
     *
     * @param pixels the ARGB pixel data
     * @param width  bitmap width in pixels
     * @param height bitmap height in pixels
     * @param config the bitmap configuration
     * @return the new bitmap
     */
    public abstract Bitmap createBitmapFromPixels(int[] pixels, int width, int height, Bitmap.Config config);

    /**
     * Loads the remaining fonts for the current device, based on
     * {@code screenSize.width}.
     */
    public abstract void loadResources();
}
