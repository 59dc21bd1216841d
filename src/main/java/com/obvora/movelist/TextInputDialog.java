/*
 * Wraps an Android Dialog holding one text field and a row of buttons, with every view operation
 * posted to the UI handler. The expected order is create, prepare, then addCommand for each
 * command, then open. Because the handler runs posts in order, prepare's task has built buttonRow
 * and dialog before the tasks of addCommand and open use them. Commands are sorted into okCommand
 * or cancelCommand by priority, and each button's listener is handed this dialog.
 */
package com.obvora.movelist;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog with one line of text to edit (mode 1: a password, shown masked) and a button per
 * command: OK for the command with priority 4, Cancel for any other. Views are only touched on
 * the UI thread, so every step is posted through the context's handler.
 */
public final class TextInputDialog {
    /**
     * These fields are package-visible so the click listener classes, which receive this dialog,
     * can reach the listener and the commands.
     */
    ItemClickListener listener;
    Command okCommand, cancelCommand;
    View contentView;
    private final ImageContext context;
    private final String title;
    private final String text;
    private final int maxLength;
    private final int mode;
    private Dialog dialog;
    private EditText editText;
    private LinearLayout buttonRow;

    private TextInputDialog(ImageContext context, String title, String text, int maxLength, int mode) {
	this.context = context;
	this.title = title;
	this.text = text;
	this.maxLength = maxLength;
	this.mode = mode;
    }

    public static TextInputDialog create(ImageContext context, String title, String text, int maxLength, int mode) {
	return new TextInputDialog(context, title, text, maxLength, mode);
    }

    /**
     * Builds the dialog: the title, the text field holding the given text, and an empty button
     * row.
     */
    public final void prepare() {
	// All views are created inside the posted task, so right after prepare returns dialog,
	// editText and buttonRow may still be null.
	context.handler.post(() -> {
	    dialog = new Dialog(context.activity);
	    dialog.setTitle(title);
	    editText = new EditText(context.activity);
	    editText.setSingleLine(true);
	    // The filter stops input at maxLength characters, and setText below is filtered by it too.
	    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
	    if (mode == 1) {
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    }
	    editText.setText(text);
	    buttonRow = new LinearLayout(context.activity);
	    LinearLayout layout = new LinearLayout(context.activity);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.addView(editText);
	    layout.addView(buttonRow);
	    contentView = layout;
	    dialog.setContentView(layout);
	});
    }

    public final void addCommand(final Command command) {
	// A second command of the same kind replaces the first in its field, though both still get a
	// button.
	if (command.getPriority() == 4) {
	    okCommand = command;
	} else {
	    cancelCommand = command;
	}
	context.handler.post(() -> {
	    Button button = new Button(context.activity);
	    button.setText(command.getName());
	    // The comparison runs when the task runs, so it compares against whatever okCommand holds
	    // at that moment.
	    button.setOnClickListener(command == okCommand ? new OkClickListener(this) : new CancelClickListener(this));
	    // Buttons appear in the order addCommand was called.
	    buttonRow.addView(button);
	});
    }

    public final void setCommandListener(ItemClickListener commandListener) {
	listener = commandListener;
    }

    public final void open() {
	context.handler.post(() -> dialog.show());
    }

    /**
     * Read on the UI thread, by the listener of a button.
     */
    public final String getText() {
	// This is not posted, so it needs prepare's task to have run already and must be called on the
	// UI thread.
	return editText.getText().toString();
    }

    public final void dismiss() {
	// The close is posted, so this may be called from any thread.
	context.handler.post(new DismissRunnable(this));
    }

    final void dismissNow() {
	// This closes the dialog immediately, so it has to run on the UI thread.
	dialog.dismiss();
    }
}
