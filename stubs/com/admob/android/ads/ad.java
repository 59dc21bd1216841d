package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK's request settings (the SDK itself is not served by any registry).
 * It keeps the devices that are to get test ads and nothing else.
 */
public final class ad {
	static String[] testDevices = new String[0];

	public static void a(String[] devices) {
		testDevices = devices;
	}
}
