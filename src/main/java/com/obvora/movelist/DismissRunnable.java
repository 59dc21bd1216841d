/*
 * Runs dismissNow() on the given dialog whenever this Runnable is executed.
 */
package com.obvora.movelist;

final class DismissRunnable implements Runnable {
    private TextInputDialog dialog;

    DismissRunnable(TextInputDialog parent) {
	dialog = parent;
    }

    @Override
    public final void run() {
	dialog.dismissNow();
    }

}
