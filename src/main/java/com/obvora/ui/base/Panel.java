/*
 * Base for the screens that PanelView shows. Subclasses implement draw and override the input and
 * lifecycle hooks, whose base versions do nothing or return false. PanelView reads each panel's
 * title, its center and side commands and its click listener to build the title bar and the bottom
 * bar.
 */
package com.obvora.ui.base;

import android.graphics.Canvas;

import com.obvora.movelist.Command;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.Rect2;

public abstract class Panel {
	protected String title = null;
	public final PanelView view;
	protected Command centerItem, sideItem;
	protected ItemClickListener listener;
	private boolean active;
	public Panel(PanelView view) {
		this.view = view;
	}
	/**
	 * The test is half-open: with left 10 and width 5, x 14 is inside and x 15 is not.
	 */
	public static boolean contains(int x, int y, Rect2 rect) {
		return rect.left <= x && rect.top <= y &&
				x < (rect.left + rect.width) && y < (rect.top + rect.height);
	}
	public abstract void draw(Canvas canvas);
	public void onRelease(int x, int y) {
		
	}
	/**
	 * Priorities 1 to 3 fill the side slot and 4 fills the center slot; any other value is
	 * dropped. A new item replaces the previous one in its slot.
	 */
	public final void setItem(Command item) {
		switch (item.getPriority()) {
		case 1:
		case 2:
		case 3:
			sideItem = item;
			break;
		case 4:
			centerItem = item;
			break;
		default:
			break;
		}
	}
	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}
	public final void setTitle(String title) {
		this.title = title;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean onKey(int code) {
		return false;
	}
	public void onResume() {
		
	}
	public void onResize(int newWidth, int newHeight) {
		
	}
	/**
	 * Commands are compared by reference, so an equal but distinct command is not removed.
	 */
	public final void removeItem(Command item) {
		if (item == centerItem) {
			centerItem = null;
		}
		if (item == sideItem) {
			sideItem = null;
		}
	}
	public void onPress(int x, int y) {
		
	}
	public boolean onBack() {
		return false;
	}
	public void onPause() {
		
	}
	public void onMove(int x, int y) {
		
	}
	public final int getAvailableHeight() {
		return title == null ? view.getContentHeight() : view.getContentHeight() - PanelView.barHeight;
	}
	public boolean onMenu() {
		return false;
	}
	public boolean onKeyReleased() {
		return false;
	}
	public final String getTitle() {
		return title;
	}
}
