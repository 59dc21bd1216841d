package com.obvora.movelist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.obvora.chess.R;

public final class CounterItem extends BaseItem {
	private String label;
	private int minValue, maxValue;
	public int value;
	private boolean focused;
	private static Bitmap arrowBitmap = null;
	private final Size arrowSize = new Size(9, 15);
	
	// Replaces the first occurrence of oldSeq in string with newSeq
	private static String replaceOnce(String string, String oldSeq, String newSeq) {
		int index = string.indexOf(oldSeq);
		return index < 0 ? string : string.substring(0, index) + newSeq
				+ string.substring(index + oldSeq.length());
	}
	// "\u0001" in the template marks where the value is inserted
	private String template;
	
	public CounterItem(MoveListView view, String label, int minValue, int maxValue, String template) {
		super(view);
		this.label = label;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = this.minValue;
		this.template = template;
		this.focused = false;
		ImageContext context = view.context;
		if (arrowBitmap == null) {
			arrowBitmap = context.decodeBitmap(context.activity.getResources().openRawResource(R.raw.arrows));
		}
	}
	@Override
	public final int measureWidth() {
		return measureItem(0) + measureItem(1);
	}
	@Override
	public final int measureItem(int index) {
		ImageContext context = this.context.context;
		switch (index) {
		case 0:
			return context.borderWidth * 2 + context.baseSet.measureText(label);
		case 1:
			return context.borderWidth * 4 + (template != null ? Math.max(context.baseSet.measureText(replaceOnce(template, "\u0001", String.valueOf(minValue))),
					context.baseSet.measureText(replaceOnce(template, "\u0001", String.valueOf(maxValue)))) :
						Math.max(context.baseSet.measureText(String.valueOf(minValue)), context.baseSet.measureText(String.valueOf(maxValue))))
					+ arrowSize.width * 2;
		default:
			return 0;
		}
	}
	@Override
	public final void draw(Canvas canvas, int left, int top, int width, int height, int[] columns, boolean focused) {
		ImageContext context = this.context.context;
		BitmapFont font = context.baseSet;
		if (focused) {
			font.setPalette(context.maskPixels);
		}
		else if (super.selected) {
			font.setPalette(context.maskPixels);
		}
		else {
			font.setPalette(context.darkPixels);
		}
		int x = left + context.borderWidth;
		int y = top + (height - font.getHeight()) / 2;
		font.drawText(canvas, label, x, y);
		x += columns[0];
		String text = String.valueOf(value);
		font.drawText(canvas, template != null ? replaceOnce(template, "\u0001", text) : text, x + context.borderWidth + arrowSize.width, y);
		if (focused || this.focused) {
			int offset = (font.getHeight() - arrowSize.height) / 2;
			canvas.save();
			canvas.clipRect(x, y + offset, x + arrowSize.width, y + offset + arrowSize.height);
			canvas.drawBitmap(arrowBitmap, x - arrowSize.width, y + offset, null);
			canvas.restore();
			canvas.save();
			canvas.clipRect(x + columns[1] - context.borderWidth * 2 - arrowSize.width, y + offset, x + columns[1] - context.borderWidth * 2, y + offset + arrowSize.height);
			canvas.drawBitmap(arrowBitmap, x + columns[1] - context.borderWidth * 2 - arrowSize.width, y + offset, null);
			canvas.restore();
		}
	}
	@Override
	public final void onAction(TimedAction action) {
		int changeValue = action.ticks > 0 ? 3 : 1;
		int newValue;
		switch (action.type) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			newValue = value - changeValue;
			if (newValue < minValue) {
				value = minValue;
			}
			else {
				value = newValue;
			}
			action.handled = true;
			action.consumed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			newValue = value + changeValue;
			if (newValue > maxValue) {
				value = maxValue;
			}
			else {
				value = newValue;
			}
			action.handled = true;
			action.consumed = true;
		default:
			break;
		}
	}
	@Override
	public final void onPointer(int x) {
		if (context.getSelectedItem() == this) {
			if (x < context.getColumnWidth(0)) {
				return;
			}
			if (x < context.getColumnWidth(0) + context.getColumnWidth(1) / 2) {
				onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_LEFT));
			}
			else {
				onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_RIGHT));
			}
		}
	}
	@Override
	public final boolean isFocusable() {
		return true;
	}
}
