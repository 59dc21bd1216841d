/*
 * Hosts one main panel and two overlay layers, and sends drawing, size changes, window focus, keys
 * and touches to the topmost panel. It also draws a shared title bar and a bottom bar whose two
 * items come from that panel's center and side commands. setMainPanel and setPanel change the
 * layers under the lock and call the panels' pause and resume hooks after releasing it, then
 * refreshBars rebuilds the bottom-bar state. onDraw reads that state through a non-blocking
 * tryLock. focusedSide and pressed carry the bottom-bar selection from one key or touch event to
 * the next.
 */
package com.obvora.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obvora.movelist.BitmapFont;
import com.obvora.movelist.Command;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.Point;
import com.obvora.graphics.BevelFrame;
import com.obvora.sync.RecursiveLock;

public final class PanelView extends View {
	private ImageContext imageContext;
	private RecursiveLock lock;
	private volatile Panel mainPanel;
	/**
	 * Topmost non-null overlay, or the main panel when both layers are empty; it receives all key
	 * and touch input.
	 */
	private volatile Panel currentPanel;
	private int defaultWidth, defaultHeight;
	/**
	 * Shared by every view and by Panel.getAvailableHeight; each constructor sets it to the font
	 * height plus 4.
	 */
	public static int barHeight;
	private Bitmap barBitmap;
	private Bitmap leftBitmap, rightBitmap;
	private Command leftItem, rightItem;
	private String leftText, rightText;
	private Bitmap leftIcon, rightIcon;
	/**
	 * Overlay layers; index 0 takes input ahead of index 1 and is drawn above it.
	 */
	private volatile Panel[] panels;
	private boolean bottomBarVisible;
	private boolean pressed;
	/**
	 * -1 when no bottom-bar item is highlighted, 0 for the left item, 1 for the right item.
	 */
	private int focusedSide;
	/**
	 * 0 after a key press and 1 after a touch; refreshBars uses it to decide whether the left item
	 * starts highlighted.
	 */
	private int inputMode;
	private long touchTime;
	private Point touchPoint = new Point(-1, -1);
	public PanelView(Context context, ImageContext imageContext) {
		super(context);
		this.imageContext = imageContext;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.defaultWidth = computeWidth();
		this.defaultHeight = computeHeight();
		this.inputMode = 1;
		this.lock = new RecursiveLock();
		this.panels = new Panel[2];
		PanelView.barHeight = this.imageContext.baseSet.getHeight() + 4;
	}
	public Panel getPanel(int index) {
		return panels[index];
	}
	/**
	 * Keeps leftItem and rightItem in step with the current panel's center and side commands. Each
	 * highlight bitmap is rebuilt only when that item's name changes, sized to the text width plus
	 * 6 by barHeight minus 3.
	 */
	public void refreshBars() {
		lock.lockExclusive();
		try {
			Panel panel = currentPanel;
			if (panel == null) {
				leftItem = null;
				rightItem = null;
				leftBitmap = null;
				rightBitmap = null;
			}
			else {
				BitmapFont set = imageContext.baseSet;
				if (panel.centerItem != null && (leftItem == null || !panel.centerItem.getName().equals(leftItem.getName()))) {
					leftItem = panel.centerItem;
					leftBitmap = imageContext.createBitmapFromPixels(BevelFrame.renderInset(set.measureText(leftItem.getName()) + 6, barHeight - 3, -1459617793),
							set.measureText(leftItem.getName()) + 6, barHeight - 3, Bitmap.Config.ARGB_8888);
				}
				else if (panel.centerItem == null) {
					leftBitmap = null;
				}
				if (panel.sideItem != null && (rightItem == null || !panel.sideItem.getName().equals(rightItem.getName()))) {
					rightItem = panel.sideItem;
					rightBitmap = imageContext.createBitmapFromPixels(BevelFrame.renderInset(set.measureText(rightItem.getName()) + 6, barHeight - 3, -1459617793),
							set.measureText(rightItem.getName()) + 6, barHeight - 3, Bitmap.Config.ARGB_8888);
				}
				else if (panel.sideItem == null) {
					rightBitmap = null;
				}
				// With key input the left item starts highlighted so the center key can act on it;
				// with touch input nothing is highlighted until a press.
				focusedSide = inputMode == 0 ? 0 : -1;
				leftItem = panel.centerItem;
				rightItem = panel.sideItem;
			}
		}
		finally {
			lock.unlock();
		}
		postInvalidate();
	}
	/**
	 * Clears both overlays and makes panel both the main and the current panel. Outside the lock,
	 * the old overlays are paused, then the old main panel, and then the new panel is resumed.
	 */
	public void setMainPanel(Panel panel) {
		Panel previousMain;
		Panel[] panels;
		lock.lockExclusive();
		try {
			previousMain = mainPanel;
			if (previousMain == panel) {
				return;
			}
			panels = new Panel[2];
			for (int i = 0; i < 2; i++) {
				panels[i] = this.panels[i];
				this.panels[i] = null;
			}
			mainPanel = currentPanel = panel;
			// Resized before it is resumed; before the first layout pass the sizes come from the
			// stored defaults.
			panel.onResize(getViewWidth(), getViewHeight());
			panel.setActive(true);
		} finally {
			lock.unlock();
		}
		for (int i = 0; i < 2; i++) {
			if (panels[i] != null)
				panels[i].onPause();
		}
		if (previousMain != null) {
			previousMain.onPause();
		}
		if (panel != null) {
			panel.onResume();
		}
		refreshBars();
	}
	/**
	 * Puts panel, or null to empty the layer, into the given layer and recomputes currentPanel as
	 * the lowest-index non-null overlay, else the main panel. The main panel is active only while
	 * both layers are empty.
	 */
	public void setPanel(Panel panel, int layer) {
		Panel previousPanel;
		lock.lockExclusive();
		try {
			previousPanel = panels[layer];
			if (previousPanel == panel) {
				return;
			}
			panels[layer] = panel;
			Panel topPanel = null;
			for (int i = 0; i < 2; i++) {
				if (panels[i] != null) {
					topPanel = panels[i];
					break;
				}
			}
			currentPanel = (topPanel != null) ? topPanel : mainPanel;
			mainPanel.setActive(topPanel == null);
			if (topPanel != null) {
				// Walks down from index 1, deactivating overlays until it reaches the current one;
				// with panels[0] current, the panel in layer 1 is deactivated.
				for (int i = 1; panels[i] != currentPanel; i--) {
					if (panels[i] != null) {
						panels[i].setActive(false);
					}
				}
				currentPanel.setActive(true);
			}
		} finally {
			lock.unlock();
		}
		if (previousPanel != null) {
			previousPanel.onPause();
		}
		if (panel != null) {
			panel.onResume();
		}
		refreshBars();
	}
	public void setSidePanel(Panel sidePanel) {
		setPanel(sidePanel, 1);
	}
	public void setBottomBarVisible(boolean isVisible) {
		bottomBarVisible = isVisible;
		postInvalidate();
	}
	/**
	 * Screen width less 48 density-scaled pixels, clamped: above 720 gives 720, below 432 gives
	 * 284. For a 480-pixel screen at density 1.5, 480 - 72 = 408, which yields 284.
	 */
	public int computeWidth() {
		int width = imageContext.screenSize.width - (int) (48 * imageContext.density);
		return width > 720 ? 720 : width < 432 ? 284 : width;
	}
	public int computeHeight() {
		return imageContext.screenSize.height;
	}
	/**
	 * getWidth is 0 before layout, so the size from construction or from the last onSizeChanged is
	 * used instead.
	 */
	public int getViewWidth() {
		int width = getWidth();
		return width <= 0 ? defaultWidth : width;
	}
	public int getViewHeight() {
		int height = getHeight();
		return height <= 0 ? defaultHeight : height;
	}
	public int getContentHeight() {
		return bottomBarVisible ? getViewHeight() - barHeight : getViewHeight();
	}
	public int getInputMode() {
		return inputMode;
	}
	public boolean isBottomBarVisible() {
		return bottomBarVisible;
	}
	/**
	 * Built only once. onDraw draws barBitmap without a null check, so this method or
	 * onSizeChanged must run before a title or a bottom-bar item is shown.
	 */
	public void createBarBitmap() {
		if (barBitmap == null) {
			barBitmap = imageContext.createBitmapFromPixels(BevelFrame.renderBevel(getViewWidth() - 2, barHeight - 1, -1476395008),
					getViewWidth() - 2, barHeight - 1, Bitmap.Config.ARGB_8888);
		}
	}
	/**
	 * Returns a copy so callers cannot change the stored press position.
	 */
	public Point getTouchPoint() {
		return new Point(touchPoint.x, touchPoint.y);
	}
	public long getTouchTime() {
		return touchTime;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The main panel is drawn first, then layer 1, then layer 0, so layer 0 ends up on top.
		Panel main = mainPanel;
		int width = getViewWidth();
		int height = getViewHeight();
		if (main != null)
			main.draw(canvas);
		for (int i = 1; i >= 0; i--) {
			if (panels[i] != null)
				panels[i].draw(canvas);
		}
		if (bottomBarVisible) {
			// The bar texts are refreshed only when the lock is free; otherwise the last copy is drawn
			try {
				if (lock.tryLock()) {
					if (leftItem != null) {
						leftText = leftItem.getName();
						leftIcon = leftBitmap;
					}
					else {
						leftText = null;
						leftIcon = null;
					}
					if (rightItem != null) {
						rightText = rightItem.getName();
						rightIcon = rightBitmap;
					}
					else {
						rightText = null;
						rightIcon = null;
					}
				}
			}
			finally {
				lock.unlock();
			}
			// The bar background sits barHeight pixels above the bottom edge, and the text is
			// drawn 2 pixels lower.
			int offsetY = height - barHeight;
			if (leftText != null || rightText != null) {
				canvas.drawBitmap(barBitmap, 1, (float) offsetY, null);
			}
			offsetY += 2;
			BitmapFont set = imageContext.baseSet;
			set.setPalette(imageContext.maskPixels);
			if (leftText != null) {
				if (leftIcon != null) {
					// Only the highlighted item gets its inset bitmap behind its text.
					if (focusedSide == 0) {
						canvas.drawBitmap(leftIcon, 2, offsetY - 1, null);
					}
				}
				set.drawText(canvas, leftText, 4, offsetY);
			}
			if (rightText != null) {
				int textWidth = set.measureText(rightText);
				if (rightIcon != null) {
					if (focusedSide == 1) {
						// Right text ends 6 pixels from the edge and its icon starts 2 pixels
						// further left: width 480 and text width 60 put the text at 414 and the
						// icon at 412.
						canvas.drawBitmap(rightIcon, width - 4 - 2 - textWidth - 2, offsetY - 1, null);
					}
				}
				set.drawText(canvas, rightText, width - 4 - 2 - textWidth, offsetY);
			}
		}
		// Read once: null before the first panel is set, and other threads may change it.
		Panel current = currentPanel;
		if (current != null && current.getTitle() != null) {
			canvas.drawBitmap(barBitmap, 1, 1, null);
			BitmapFont set = imageContext.baseSet;
			set.setPalette(imageContext.maskPixels);
			String title = current.getTitle();
			set.drawText(canvas, title, (width - set.measureText(title)) / 2, 3);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Panel panel = currentPanel;
		if (panel != null) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				panel.onMenu();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				panel.onBack();
				return true;
			}
			// Marks key input so the next refreshBars highlights the left item.
			inputMode = 0;
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				ItemClickListener listener = panel.listener;
				// The center key selects in two steps: with nothing highlighted it highlights the
				// left item. The next press hides the bar and then passes the highlighted item to
				// the listener.
				if (bottomBarVisible && listener != null) {
					if (focusedSide == 0) {
						bottomBarVisible = false;
						listener.onItemClick(leftItem, this);
					}
					else if (focusedSide == 1) {
						bottomBarVisible = false;
						listener.onItemClick(rightItem, this);
					}
					else {
						focusedSide = 0;
						postInvalidate();
					}
					return true;
				}
			}
			// Left and right first pick a side when none is highlighted, then switch to the other
			// side. A press toward the side already highlighted falls through to the panel.
			if (bottomBarVisible && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				if (focusedSide == -1) {
					focusedSide = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 1;
					postInvalidate();
					return true;
				}
				if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focusedSide != 0) ||
						(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focusedSide == 0)) {
					// Flips 0 and 1.
					focusedSide ^= 1;
					postInvalidate();
					return true;
				}
			}
			panel.onKey(keyCode);
			return true;
		}
		else {
			return false;
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		Panel panel = currentPanel;
		if (panel != null) {
			panel.onKeyReleased();
		}
		return true;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
		if (w == defaultWidth && h == defaultHeight) {
			return;
		}
		boolean refreshBar = defaultWidth != w ? true : false;
		defaultWidth = w;
		defaultHeight = h;
		if (refreshBar) {
			barBitmap = imageContext.createBitmapFromPixels(BevelFrame.renderBevel(defaultWidth - 2, barHeight - 1, -1476395008),
					defaultWidth - 2, barHeight - 1, Bitmap.Config.ARGB_8888);
		}
		Panel main = mainPanel;
		if (main != null) {
			main.onResize(defaultWidth, defaultHeight);
		}
		for (int i = 1; i >= 0; i--) {
			Panel panel = panels[i];
			if (panel != null) {
				panel.onResize(defaultWidth, defaultHeight);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent msg) {
		inputMode = 1;
		int action = msg.getAction();
		int x = (int) msg.getX();
		int y = (int) msg.getY();
		Panel listener;
		switch (action) {
		case MotionEvent.ACTION_UP:
			listener = currentPanel;
			if (listener != null) {
				if (!pressed) {
					listener.onRelease(x, y);
				}
				else {
					ItemClickListener listener2 = listener.listener;
					// A press that began on the bar clicks the item under the release point. The
					// left item covers its text width plus 8 pixels from the left edge (text width
					// 40 covers x below 48), and the right item covers the same span from the
					// right edge.
					if (listener2 != null & bottomBarVisible && (getViewHeight() - barHeight <= y)) {
						if (leftItem != null && imageContext.baseSet.measureText(leftItem.getName()) + 2 + 6 > x) {
							bottomBarVisible = false;
							listener2.onItemClick(leftItem, this);
						}
						if (rightItem != null && getViewWidth() - imageContext.baseSet.measureText(rightItem.getName()) - 2 - 6 <= x) {
							bottomBarVisible = false;
							listener2.onItemClick(rightItem, this);
						}
					}
				}
				// Cleared on every release so later moves go to the panel again.
				pressed = false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			listener = currentPanel;
			if (listener != null) {
				touchTime = System.currentTimeMillis();
				touchPoint.x = x;
				touchPoint.y = y;
				// A press on the bar only highlights an item; the click comes on release. Where
				// both hit areas overlap, the right item wins because it is tested last.
				if ((getViewHeight() - barHeight <= y && bottomBarVisible)) {
					if (listener.listener != null) {
						if (leftItem != null && imageContext.baseSet.measureText(leftItem.getName()) + 2 + 6 > x) {
							focusedSide = 0;
						}
						if (rightItem != null && getViewWidth() - imageContext.baseSet.measureText(rightItem.getName()) - 2 - 6 <= x) {
							focusedSide = 1;
						}
						pressed = true;
						postInvalidate();
					}
				}
				else {
					listener.onPress(x, y);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			listener = currentPanel;
			if (listener != null) {
				if (pressed) {
					int line = focusedSide;
					if (getViewHeight() - barHeight <= y) {
						if (leftItem != null && imageContext.baseSet.measureText(leftItem.getName()) + 2 + 6 > x) {
							focusedSide = 0;
						}
						else if (rightItem != null && getViewWidth() - imageContext.baseSet.measureText(rightItem.getName()) - 2 - 6 <= x) {
							focusedSide = 1;
						}
						else {
							focusedSide = -1;
						}
					}
					else {
						focusedSide = -1;
					}
					// Repaints only when the highlight moves, since move events arrive often.
					if (line != focusedSide) {
						postInvalidate();
					}
				}
				else {
					listener.onMove(x, y);
				}
			}
			break;
		}
		return true;
	}
	/**
	 * Resumes the main panel, then layer 1, then layer 0, and pauses them in the reverse order.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Panel main = mainPanel;
		if (hasFocus) {
			if (main != null)
				main.onResume();
			for (int i = 1; i >= 0; i--) {
				Panel panel = panels[i];
				if (panel != null) {
					panel.onResume();
				}
			}
		}
		else {
			for (int i = 0; i < 2; i++) {
				Panel panel = panels[i];
				if (panel != null) {
					panel.onPause();
				}
			}
			if (main != null)
				main.onPause();
		}
	}
}
