/*
 * Cancel-button click handler: passes the dialog's cancel command and content view to its
 * listener, then dismisses the dialog.
 */
package com.obvora.movelist;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private TextInputDialog dialog;

    CancelClickListener(TextInputDialog parent) {
	dialog = parent;
    }

    @Override
    public final void onClick(View view) {
	dialog.listener.onItemClick(dialog.cancelCommand, dialog.contentView);
	dialog.dismiss();
    }

}
