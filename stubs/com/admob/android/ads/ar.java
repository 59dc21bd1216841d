package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK's ad listener (the SDK itself is not served by any registry).
 * The app registers itself through AdView.a(ar); the stand-in calls nothing on it.
 */
public interface ar {
}
