package com.obvora.chess;

import java.util.TimerTask;

final class LauncherTickTask extends TimerTask {
    private Launcher launcher;

    LauncherTickTask(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        // Loads only when an ad view exists and holds no loaded ad.
        if (launcher.adView == null || launcher.adView.isLoaded()) {
            return;
        }
        launcher.adView.loadAd();
    }
}
