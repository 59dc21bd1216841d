package com.obvora.chess;

import com.admob.android.ads.AdView;

import java.util.TimerTask;

final class LauncherTickTask extends TimerTask {
    private Launcher launcher;

    LauncherTickTask(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        // Loads only when an ad view exists and holds no loaded ad.
        // Read once, because onPause on the UI thread may null the field meanwhile.
        final AdView adView = launcher.adView;
        if (adView == null || adView.isLoaded()) {
            return;
        }
        adView.loadAd();
    }
}
