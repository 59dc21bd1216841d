/*
 * Takes a device list through a and neither reads nor keeps it.
 */
package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK's request settings (the SDK itself is not served by any registry).
 * No ads are fetched, so the devices that are to get test ads change nothing.
 */
public final class ad {
	public static void a(String[] devices) {
	}
}
