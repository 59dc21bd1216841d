package com.obvora.chess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.InputStream;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.BaseItem;
import com.obvora.movelist.BitmapFont;
import com.obvora.movelist.Command;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.Size;
import com.obvora.movelist.TimedAction;
import com.obvora.movelist.WrappedTextView;

public final class LevelSpinner extends BaseItem implements ItemClickListener {
	
	private static Bitmap arrowsBitmap = null;
	
	private static Command closeButton;
	
	private final Size cellSize = new Size(9, 15);
	
	private String labelText;
	
	private int minValue, maxValue;
	
	public int value;
	
	private String valueTemplate;
	
	private boolean arrowsVisible;

	public LevelSpinner(MoveListView view, String text) {
		super(view);
		labelText = text;
		minValue = 1;
		maxValue = 8;
		value = minValue;
		valueTemplate = null;
		arrowsVisible = false;
		
		if (arrowsBitmap == null) {
			InputStream stream = view.context.activity.getResources().openRawResource(R.raw.arrows);
			arrowsBitmap = view.context.decodeBitmap(stream);
		}
		BaseStrings lang = view.context.strings;
		closeButton = new Command(lang.labelClose(), 4);
	}
	
	private static String replaceFirst(String text, String search, String replace) {
		String t1, t2;
		int i = text.indexOf(search);
		if (i < 0) {
			return text;
		} else {
			t1 = text.substring(0, i);
			t2 = text.substring(i + search.length());
			return t1 + replace + t2;
		}
	}
	
	@Override
	public int measureWidth() {
		return measureItem(0) + measureItem(1);
	}
	
	@Override
	public int measureItem(int index) {
		ImageContext g = context.context;
		switch (index) {
		case 0:
			return g.baseSet.measureText(labelText) + 2 * g.borderWidth;
		case 1:
			if (valueTemplate != null) {
				return Math.max(g.baseSet.measureText(replaceFirst(valueTemplate, "\u0001", String.valueOf(minValue))), g.baseSet.measureText(replaceFirst(valueTemplate, "\u0001", String.valueOf(maxValue)))) + 4 * g.borderWidth + 2 * cellSize.width;
			} else {
				return Math.max(g.baseSet.measureText(String.valueOf(minValue)), g.baseSet.measureText(String.valueOf(maxValue))) + 4 * g.borderWidth + 2 * cellSize.width;
			}
		default:
			return 0;
		}
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, int[] tabs, boolean focused) {
		int x1;
		String sValue;
		ImageContext g = context.context;
		BitmapFont font = g.baseSet;
		
		if (focused) {
			font.setPalette(g.maskPixels);
		} else if (selected) {
			font.setPalette(g.maskPixels);
		} else {
			font.setPalette(g.darkPixels);
		}
		x1 = x + g.borderWidth;
		y += (height - font.getHeight()) / 2;
		font.drawText(canvas, labelText, x1, y);
		
		x1 += tabs[0];
		sValue = String.valueOf(value);
		if (valueTemplate != null) {
			sValue = replaceFirst(valueTemplate, "\u0001", sValue);
		}
		font.drawText(canvas, sValue, x1 + cellSize.width + g.borderWidth, y);
		
		if (focused || arrowsVisible) {
			y += (font.getHeight() - cellSize.height) / 2;
			canvas.save();
			canvas.clipRect(x1, y, x1 + cellSize.width, y + cellSize.height);
			canvas.drawBitmap(arrowsBitmap, x1 - cellSize.width, y, null);
			canvas.restore();
			
			canvas.save();
			x1 += tabs[1] - 2 * g.borderWidth - cellSize.width;
			canvas.clipRect(x1, y, x1 + cellSize.width, y + cellSize.height);
			canvas.drawBitmap(arrowsBitmap, x1, y, null);
			canvas.restore();
		}
	}
	
	@Override
	public void onItemClick(Command command, View sender) {
		context.view.setSidePanel(context);
	}
	
	@Override
	public void onAction(TimedAction action) {
		int v1;
		
		v1 = value;
		switch (action.type) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			v1--;
			value = v1 < minValue ? minValue : v1;
			action.handled = false;
			action.consumed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			v1++;
			action.handled = false;
			action.consumed = true;
			if (v1 <= 5) {
				value = v1;
			} else {
				// levels above 5 are refused with a warning
				value = 5;
				ImageContext g = context.context;
				String sWarning;
				String[] lines;
				sWarning = GameController.replaceFirst(g.strings.levelLimitText(), "\u0001", String.valueOf(5));
				lines = WrappedTextView.wrapText(sWarning, g.baseSet, context.view.getViewWidth() - 20);
				
				TimedMenu alert = new TimedMenu(context.view, g, this);
				alert.setItem(closeButton);
				alert.addItems(lines);
				alert.setTitle(g.strings.labelOptions());
				alert.show(closeButton, 0);
			}
			break;
		}
	}
	
	@Override
	public boolean isFocusable() {
		return true;
	}
	
	@Override
	public void onPointer(int pointerX) {
		if (context.getSelectedItem() == this) {
			if (pointerX >= context.getColumnWidth(0)) {
				if (pointerX < context.getColumnWidth(0) + context.getColumnWidth(1) / 2) {
					onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_LEFT)); // left
				} else {
					onAction(new TimedAction(context, KeyEvent.KEYCODE_DPAD_RIGHT)); // right
				}
			}
		}
	}
	
}
