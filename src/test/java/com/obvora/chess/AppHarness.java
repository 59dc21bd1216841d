/*
 * A base for Robolectric tests that start the real Launcher activity and drive it through its game
 * view. launch and started wait for the loading thread and the splash; idle and waitFor advance
 * the main looper alongside real time; and tap, drag, key and answer feed input with pauses
 * between steps. Private app state is read through reflection (get, find, text), and marked counts
 * drawn pixels. Subclasses assign app, and close destroys it after each test unless the test has
 * already done so.
 */
package com.obvora.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obvora.movelist.ListItem;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.ValueItem;
import com.obvora.ui.base.Panel;
import com.obvora.ui.base.PanelView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (Launcher, a 480x320 landscape screen, real graphics) and works
 * it as a user would: touches and keys on the game view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
	protected ActivityController<Launcher> app;

	@After
	public void close() {
		// The isDestroyed check stops a second destroy when a test has already torn the activity
		// down.
		if (app != null && !app.get().isDestroyed()) {
			app.pause().stop().destroy();
		}
	}

	protected void launch() throws Exception {
		// setup takes the activity through create, start, resume and visible, but the loading
		// thread may still be running afterwards.
		app = Robolectric.buildActivity(Launcher.class).setup();
		started();
	}

	/**
	 * Waits until the loading thread has put up the board, and what it shows over it.
	 */
	protected void started() throws Exception {
		// controller is read reflectively because it is not public. The wait ends once it exists
		// and the splash is gone, and the 300 ms idle lets whatever is posted over the board
		// appear.
		waitFor(() -> get(app.get(), "controller") != null && !(main() instanceof SplashLayer), 10000);
		idle(300);
	}

	/**
	 * The first start: the licence is accepted with the left end of the bottom bar.
	 */
	protected void launchAccepted() throws Exception {
		launch();
		answer(true);
	}

	protected void restart() throws Exception {
		app.pause().stop().destroy();
		launch();
	}

	protected GameController controller() {
		return (GameController) get(app.get(), "controller");
	}

	protected Game game() {
		return controller().game;
	}

	protected PanelView view() {
		// This returns the first PanelView found depth-first in the window's view tree.
		return (PanelView) find(app.get().getWindow().getDecorView(), PanelView.class).get(0);
	}

	protected Panel main() {
		return (Panel) get(view(), "mainPanel");
	}

	/**
	 * The lines a message or menu shows, joined by spaces.
	 */
	protected static String text(Panel panel) {
		StringBuilder text = new StringBuilder();
		// Only a MoveListView holds items, so any other panel, such as the board, reads as empty.
		if (!(panel instanceof MoveListView)) {
			return "";
		}
		for (Object item : (Vector<?>) get(panel, "items")) {
			String type = item.getClass().getSimpleName();
			// Each item type gives its text differently: the text field, the name of the wrapped
			// item, or the list's strings joined by spaces. Any other type adds nothing.
			Object line = type.equals("TextItem") ? get(item, "text") : type.equals("ValueItem") ? ((ValueItem) item).item.getName()
					: type.equals("ListItem") ? String.join(" ", ((ListItem) item).items) : "";
			text.append(line + " ");
		}
		// Runs of whitespace from the separators collapse to one space, so "Check! " becomes
		// "Check!".
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	// the main looper runs what the app posts while real time passes for its threads
	protected static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// idleFor moves the shadow clock forward 10 ms and runs the posts now due, and the
			// sleep lets the app's real threads progress. The do-loop means even idle(0) makes one
			// step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each 20 ms idle, so a condition that is already true
		// returns without idling at all.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited " + millis + " ms in vain");
			}
			idle(20);
		}
	}

	protected void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Both the down time and the event time are set to now, with no meta state, and the event
		// is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	protected void tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The pause between press and release lets the app see them as separate steps.
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(200);
	}

	/**
	 * Answers the prompt on the screen with the left (yes) or right (no) end of the bottom bar,
	 * once it takes answers: a prompt ignores input for its first 300 ms.
	 */
	protected void answer(boolean yes) throws InterruptedException {
		idle(400);
		// The bar sits at y 310 on the 480-wide screen, so x 20 is its left end and x 460 its
		// right end.
		tap(yes ? 20 : 460, 310);
	}

	protected void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Eight moves, 30 ms apart, reach the target in equal steps; for example, at i 4 the point
		// is halfway.
		for (int i = 1; i <= 8; i++) {
			idle(30);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		idle(200);
	}

	protected void key(String name) throws InterruptedException {
		// The name is turned into a key code by prefixing KEYCODE_, so "DPAD_UP" gives the up key.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(200);
	}

	/**
	 * A game of two players started with a tap on the board, and these moves dragged in turn.
	 */
	protected void twoPlayers(String... moves) throws InterruptedException {
		// The mode is changed before the tap so that the game the tap starts uses it.
		controller().getSettings().mode = 1;
		tap(200, 150);
		for (String move : moves) {
			move(move);
		}
	}

	/**
	 * A move such as e2e4 dragged on the board, seen from White's side.
	 */
	protected void move(String move) throws InterruptedException {
		drag(px(move, 0), py(move, 1), px(move, 2), py(move, 3));
	}

	protected static int px(String squares, int i) {
		// Files are 41 px wide, and the +20 aims near the middle, so file e gives 4*41+20 = 184.
		return (squares.charAt(i) - 'a') * 41 + 20;
	}

	protected static int py(String squares, int i) {
		// Rank 8 is at the top and ranks are 40 px high, so rank 2 gives 6*40+20 = 260.
		return ('8' - squares.charAt(i)) * 40 + 20;
	}

	/**
	 * The pixels of the drawn game view, in the rectangle from left, top to right, bottom, that
	 * differ from the plain colour.
	 */
	protected int marked(int left, int top, int right, int bottom, int plain) {
		// The bitmap is 432x320, so the rectangle must lie inside it or getPixel throws
		// IllegalArgumentException.
		Bitmap screen = Bitmap.createBitmap(432, 320, Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(screen));
		int marked = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				// The comparison is an exact ARGB match, alpha included.
				marked += screen.getPixel(x, y) == plain ? 0 : 1;
			}
		}
		return marked;
	}

	/**
	 * The open text dialog's window, or null.
	 */
	protected static View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog counts, and only while it is showing.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/**
	 * Types into the open text dialog and presses OK.
	 */
	protected static void enter(String text) throws InterruptedException {
		((EditText) find(dialog(), EditText.class).get(0)).setText(text);
		// The first Button in tree order is OK only when the OK command was added before the
		// others.
		find(dialog(), Button.class).get(0).performClick();
		idle(200);
	}

	/**
	 * The search is depth-first, with each parent listed before its children.
	 */
	protected static List<View> find(View view, Class<?> type) {
		List<View> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	protected static Object get(Object object, String name) {
		// getDeclaredField sees only one class, so the loop climbs through the superclasses until
		// one of them declares the name.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// a field of a superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached when no class in the chain declares the field.
		throw new AssertionError("no field " + name);
	}
}
