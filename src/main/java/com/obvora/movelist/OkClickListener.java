/*
 * OK-button click handler: passes the dialog's OK command and content view to its listener, then
 * dismisses the dialog.
 */
package com.obvora.movelist;

import android.view.View;

final class OkClickListener implements View.OnClickListener {
    private TextInputDialog dialog;

    OkClickListener(TextInputDialog parent) {
	dialog = parent;
    }

    @Override
    public final void onClick(View view) {
	dialog.listener.onItemClick(dialog.okCommand, dialog.contentView);
	dialog.dismiss();
    }

}
