/*
 * Promotion chooser listing queen, rook, bishop and knight, each shown with its picture cut from
 * the board's pieces bitmap in the mover's color. getPieceCode turns the selected row into a piece
 * code, and the center key confirms by sending closeButton to the controller.
 */
package com.obvora.chess;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.Command;
import com.obvora.movelist.ImageTextItem;
import com.obvora.movelist.MoveListView;
import com.obvora.movelist.Rect2;
import com.obvora.movelist.TimedAction;
import com.obvora.ui.base.PanelView;

public final class PromotionMenu extends MoveListView {
	
	private final GameController game;
	
	public static Command closeButton;
	
	public PromotionMenu(PanelView alertView, GameController listener) {
		super(alertView, listener.appContext, 2, true);
		game = listener;
		BaseStrings lang = context.strings;
		
		closeButton = new Command(lang.labelPromote(), 4);
		setTitle("Promote to...");
		
		Bitmap pieces = game.board.getPiecesBitmap();
		Rect2 rect = new Rect2(0, 0, BoardView.squareSize.width, BoardView.squareSize.height);
		// The pieces bitmap holds one row of pictures per color; colorIndex 1 takes the second
		// row.
		if (listener.game.getCurrentPlayer().colorIndex == 1) {
			rect.top += BoardView.squareSize.height;
		}
		ImageTextItem button;
		
		button = new ImageTextItem(this);
		rect.left = BoardView.squareSize.width * 4;
		button.setImage(pieces, rect);
		button.labels[0] = lang.labelQueen();
		addItem(button);
		
		button = new ImageTextItem(this);
		rect.left = BoardView.squareSize.width * 3;
		button.setImage(pieces, rect);
		button.labels[0] = lang.labelRook();
		addItem(button);
		
		button = new ImageTextItem(this);
		rect.left = BoardView.squareSize.width * 2;
		button.setImage(pieces, rect);
		button.labels[0] = lang.labelBishop();
		addItem(button);
		
		button = new ImageTextItem(this);
		rect.left = BoardView.squareSize.width * 1;
		button.setImage(pieces, rect);
		button.labels[0] = lang.labelKnight();
		addItem(button);
		
		setItem(closeButton);
	}
	
	// piece code of the selected promotion choice
	public byte getPieceCode() {
		// Each code is the bitmap column of the row's picture plus one: rook, row 1, drawn from
		// column 3, gives 4; any other index falls back to the queen's 5.
		switch (selectedIndex) {
		case 0:
			return 5;
		case 1:
			return 4;
		case 2:
			return 3;
		case 3:
			return 2;
		default:
			return 5;
		}
	}
	
	@Override
	protected void handleKeyEvent(TimedAction action) {
		// Center sends closeButton without the base class seeing the key; all other keys go to the
		// base class.
		if (action.type == KeyEvent.KEYCODE_DPAD_CENTER) {
			// OK
			game.onItemClick(closeButton, view);
			action.consumed = true;
			action.handled = false;
		} else {
			super.handleKeyEvent(action);
		}
	}

}
