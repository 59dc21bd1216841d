/*
 * Runs a text script against the live app, one command per line. The lines are trimmed, blank
 * lines and # comments are skipped, each remaining line is numbered and echoed, and then it is
 * split into a command word and an argument for step. The helpers inherited from AppHarness do the
 * actual work, and the activity is destroyed once the script ends.
 */
package com.obvora.chess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvora.ui.base.Panel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the app as Android would (Launcher, on a 480x320 landscape screen, with real graphics)
 * and drives it from the script named by -Dscript: one command a line.
 * <pre>
 * wait MS               let the app run
 * until TEXT            let the app run until a message, menu or list shows TEXT, or the main
 *                       panel has it as its title (60 s at most)
 * tap X Y               a touch on the game view
 * drag X1 Y1 X2 Y2      press, move and let go on the game view
 * key NAME              MENU, BACK, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER
 * text WORDS            the text of the open text dialog
 * ok | cancel           a button of the open text dialog
 * shot FILE.png         a screenshot of the whole screen
 * restart               the app is closed (pause, stop, destroy) and started again
 * </pre>
 * Lines that are empty or start with # are skipped.
 */
public class AppRun extends AppHarness {
	@Test
	public void run() throws Exception {
		// new File throws NullPointerException when -Dscript is not set.
		List<String> lines = Files.readAllLines(new File(System.getProperty("script")).toPath());
		// Unlike launch, nothing waits here for loading, so a script usually begins with wait or
		// until.
		app = Robolectric.buildActivity(Launcher.class).setup();
		int number = 0;
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// The step number counts only executed lines, not lines of the file.
			System.out.println("step " + (++number) + ": " + line);
			// The first word is the command and everything after the first space is the argument,
			// so "drag 1 2 3 4" gives "drag" and "1 2 3 4".
			step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
		}
		app.pause().stop().destroy();
	}

	private void step(String command, String argument) throws Exception {
		// An empty argument splits to one empty string, so a number-taking command given no
		// argument fails with NumberFormatException.
		String[] a = argument.split("\\s+");
		switch (command) {
			case "wait":
				idle(Long.parseLong(a[0]));
				break;
			case "until":
				waitFor(() -> {
					// Panel index 1 is the layer over the main panel; the text may match anywhere
					// in it or in the main panel, but the title must match exactly.
					Panel layer = view().getPanel(1);
					return (layer == null ? "" : text(layer)).contains(argument) || text(main()).contains(argument)
							|| argument.equals(main().getTitle());
				}, 60000);
				break;
			case "tap":
				tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
				break;
			case "drag":
				drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				break;
			case "key":
				key(a[0]);
				break;
			case "text":
				((EditText) find(dialog(), EditText.class).get(0)).setText(argument);
				break;
			case "ok":
			case "cancel":
				List<View> buttons = find(dialog(), Button.class);
				// OK is the first button and cancel is the last, so with a single button both
				// commands press it.
				buttons.get(command.equals("ok") ? 0 : buttons.size() - 1).performClick();
				idle(200);
				break;
			case "shot":
				shot(new File(argument));
				break;
			case "restart":
				app.pause().stop().destroy();
				// The new activity is not waited for here either.
				app = Robolectric.buildActivity(Launcher.class).setup();
				break;
			default:
				// Unknown words stop the test instead of being skipped.
				throw new IllegalArgumentException("unknown command: " + command);
		}
	}

	// the activity's window, with an open dialog drawn over its middle
	private void shot(File file) throws Exception {
		View root = app.get().getWindow().getDecorView();
		// The bitmap is the size of the decor view; the dialog lives in its own window, so it is
		// drawn separately.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		View dialog = dialog();
		if (dialog != null) {
			// The offset centres the dialog: a 300-wide dialog on the 480-wide root moves right by
			// 90.
			canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		// A bare file name has no parent, so no directory is created.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
