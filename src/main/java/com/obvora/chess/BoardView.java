/*
 * Draws a chess board panel with its clocks, player names and a count column, and passes the
 * panel's input events on to a GameListener. Board, move marks, cursor, pieces and counts are
 * composed into a full-screen offscreen bitmap only when needsRedraw is set. Each draw copies that
 * bitmap, then overlays the moving piece, the held piece with its preview and guides, the clocks
 * and the splash. Positions are shared with worker threads (the MoveAnimator thread, the caller of
 * animateMove, the blink timer) through boardLock, while moveAnimator and the blink fields use
 * this object's monitor; positions are kept in pixels times 1000. A layout tier chosen from the
 * view width fixes square size and image set, and every square passes through mirrorSquare so side
 * 1 sees the board turned round.
 */
package com.obvora.chess;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obvora.sync.RecursiveLock;
import com.obvora.movelist.BitmapFont;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.Point;
import com.obvora.movelist.Rect2;
import com.obvora.movelist.Size;
import com.obvora.ui.base.Panel;
import com.obvora.ui.base.PanelView;

import java.util.TimerTask;

public final class BoardView
	extends Panel
{
	private Paint paint;
	/**
	 * Full-screen layer holding board, marks, cursor, pieces and the count column; draw rebuilds
	 * it only when needsRedraw is set, and copies it to the screen on every frame.
	 */
	private Bitmap offscreenBitmap;
	private Bitmap boardBitmap;
	private Bitmap splashBitmap;
	private Bitmap piecesBitmap;
	private Bitmap markBitmap;
	private Bitmap cursorBitmap;
	/**
	 * Same grid as piecesBitmap, used for the blinking held piece, the hover preview and the
	 * moving piece; setPieceStyle swaps both sheets together so the cell lookup matches.
	 */
	private Bitmap ghostPiecesBitmap;
	/**
	 * Guide strips drawn across the row and column under the held piece when the view's input mode
	 * is 1.
	 */
	private Bitmap horzBitmap;
	private Bitmap vertBitmap;
	
	final ImageContext host;
	final Game game;
	private final GameSettings settings;
	private final Size screenSize;
	/**
	 * Guards the positions and flags shared with animation, blink and input threads; draw only
	 * tries it and otherwise reuses its last snapshots.
	 */
	final RecursiveLock boardLock;
	private GameListener listener;
	
	// Animation and drag positions are kept in pixels * 1000
	final Point animPos;
	/**
	 * Held-piece position in whole pixels, copied from dragPos by draw while it holds boardLock,
	 * so frames drawn without the lock reuse it.
	 */
	private final Point renderedPos;
	/**
	 * Square shown as a ghost preview under the held piece; null when no preview is drawn.
	 */
	private Point hoverSquare;
	private boolean drawGhost;
	/**
	 * Together with animMove and markerActive, a snapshot of the running animator taken under
	 * boardLock; markerActive keeps its last value on frames drawn without the lock.
	 */
	private final Point animDisplayPos;
	private final MoveRecord animMove;
	private boolean markerActive;
	
	private Canvas offscreenCanvas;
	/**
	 * Side shown at the bottom: 0 leaves squares as they are, 1 flips both axes through
	 * mirrorSquare, and any nonzero value loads the _b board image.
	 */
	private int activeSide;
	/**
	 * 0, 1 or 2 as chosen by loadLayout from the view width; it selects sizes and the image set.
	 */
	private int layoutTier;
	/**
	 * Top-left of the 720x480, 432x320 or 284x240 layout, centred on the screen; negative when the
	 * screen is narrower or shorter than the layout.
	 */
	private int boardX;
	private int boardY;
	
	/**
	 * Static, so these sizes are shared by every instance and hold whatever the last loadLayout
	 * set.
	 */
	private static int boardWidth;
	private static int boardHeight;
	private static int viewWidth;
	private static int viewHeight;
	private int scaleFactor;
	
	public static Size squareSize;
	/**
	 * Two pixels larger than a square each way, so cursor and guide images are shifted by one
	 * pixel to centre them on a square.
	 */
	private static Size cursorSize;
	
	private int pieceStyle;
	/**
	 * Set by beginDrag; while true, the hover preview is kept even when the pointed square equals
	 * selectedSquare.
	 */
	private boolean touchDown;
	/**
	 * Piece byte held by the player, copied from game.getHeldPiece in draw.
	 */
	private byte selectedPiece;
	private boolean heldPieceVisible;
	private final Point dragPos;
	/**
	 * Board square last passed to selectSquare, unmirrored; getSelectedSquare hands out this same
	 * object.
	 */
	private final Point selectedSquare;
	/**
	 * Moves of the selected square, filled by selectSquare in state 1 and drawn as marks.
	 */
	private final MoveBuffer scratchMoves;
	private boolean marksHidden;
	boolean blinkGhost;
	private boolean inputBlocked;
	/**
	 * True while animateMove steps; it stops the held piece from blinking through the ghost sheet.
	 */
	private boolean stepping;
	private boolean needsRedraw;
	TimerTask blinkTask;
	/**
	 * Current animator, replaced and cleared under this object's monitor, while its position lives
	 * in animPos under boardLock.
	 */
	MoveAnimator moveAnimator;
	/**
	 * True from entry to exit of animateMove, including its early return; read without locking.
	 */
	private boolean moveInProgress;
	
	public BoardView(final PanelView view, final Game game, final ImageContext host, final GameSettings localSettings, final Bitmap splashBmp, final RecursiveLock boardLock2) {
		super(view);
		
		this.game = game;
		this.host = host;
		settings = localSettings;
		splashBitmap = splashBmp;
		boardLock = boardLock2;
		// screenSize must exist before loadLayout, which writes the view size into it; host is
		// assigned earlier because loadLayout decodes every image through it.
		screenSize = new Size(0, 0);
		loadLayout();
		scratchMoves = new MoveBuffer();
		activeSide = 0;
		pieceStyle = 0;
		moveInProgress = false;
		marksHidden = false;
		inputBlocked = false;
		stepping = false;
		dragPos = new Point(0, 0);
		selectedSquare = new Point(0, 0);
		blinkTask = null;
		moveAnimator = null;
		animPos = new Point(0, 0);
		renderedPos = new Point(0, 0);
		hoverSquare = null;
		animDisplayPos = new Point(0, 0);
		animMove = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
		paint = new Paint();
		needsRedraw = true;
	}
	
	@Override
	public final void onPress(final int x, final int y) {
		// Listener is read once into a local so a setListener(null) from another thread cannot
		// land between the check and the call.
		GameListener current = listener;
		if (current != null)
			current.onPress(x, y);
	}
	
	// Pieces sheet: column by piece type, row by colour
	private void drawPiece(final Canvas canvas, final byte p, final int x, final int y) {
		// Bits 1 to 3 give the type, so type t is column t-1, and bit 0 the colour row: at tier 2,
		// piece 5 has type 2 and colour 1, so cell (60,60); the sheet is drawn shifted by that
		// amount and clipped to one square.
		int spriteX = (((p & 0xe) >> 1) - 1) * squareSize.width;
		int spriteY = (p & 1) * squareSize.height;
		
		canvas.save();
		canvas.clipRect(x, y, x + squareSize.width, y + squareSize.height);
		canvas.drawBitmap(piecesBitmap, x - spriteX, y - spriteY, null);
		canvas.restore();
	}
	
	/**
	 * Same cell lookup as drawPiece, but from the ghost sheet.
	 */
	private void drawGhostPiece(final Canvas canvas, final byte p, final int x, final int y) {
		int spriteX = (((p & 0xe) >> 1) - 1) * squareSize.width;
		int spriteY = (p & 1) * squareSize.height;
		
		canvas.save();
		canvas.clipRect(x, y, x + squareSize.width, y + squareSize.height);
		canvas.drawBitmap(ghostPiecesBitmap, x - spriteX, y - spriteY, null);
		canvas.restore();
	}
	
	/**
	 * Turns seconds into MM:SS with each part padded below 10: 125 gives "02:05"; minutes are not
	 * capped, so 6000 gives "100:00".
	 */
	private static String formatTime(final int timeRemain) {
		String timeText = (timeRemain / 60 < 10 ? "0" : "") + timeRemain / 60 + ":" + (timeRemain % 60 < 10 ? "0" : "") + timeRemain % 60;
		return timeText;
	}
	
	/**
	 * Mirrors for the active side, then scales from the board origin: tier 2 on an 800x480 screen
	 * has boardX 40 and boardY 0, so square (2,3) maps to (160,180) for side 0, and, mirrored to
	 * (5,4), to (340,240) for side 1.
	 */
	final Point boardToScreen(final int squareX, final int squareY) {
		Point point = mirrorSquare(squareX, squareY);
		point.x = boardX + 0 + squareSize.width * point.x;
		point.y = boardY + 0 + squareSize.height * point.y;
		return point;
	}
	
	/**
	 * Inverse of boardToScreen: integer division finds the screen cell and mirrorSquare turns it
	 * back into a board square, as mirroring twice is the identity. With boardX 40, pixel
	 * (175,190) gives cell (2,3). Points outside the 8x8 area return GameController.noSquare
	 * itself, not a new Point.
	 */
	public final Point pixelToSquare(final int x, final int y) {
		Point square = GameController.noSquare;
		Rect2 rect = new Rect2(boardX + 0, boardY + 0, squareSize.width * 8, squareSize.height * 8);
		if (contains(x, y, rect)) {
			square = new Point(0, 0);
			square.x = (x - rect.left) / squareSize.width;
			square.y = (y - rect.top) / squareSize.height;
			square = mirrorSquare(square.x, square.y);
		}
		return square;
	}
	
	public final int getActiveSide() {
		return activeSide;
	}
	
	public final boolean isMoveInProgress() {
		return moveInProgress;
	}
	
	/**
	 * Picks the tier from the view width alone (720 and up is tier 2, 432 and up tier 1, anything
	 * else tier 0); the height only affects centring. Called by the constructor and by onResize,
	 * it replaces the offscreen bitmap and decodes the tier's image set.
	 */
	private void loadLayout() {
		screenSize.width = view.getViewWidth();
		screenSize.height = view.getViewHeight();
		int sw = screenSize.width;
		int sh = screenSize.height;
		scaleFactor = 1;
		if (sw >= 720) {
			layoutTier = 2;
			boardWidth = 480;
			boardHeight = 480;
			viewWidth = 720;
			viewHeight = 480;
			squareSize = new Size(60, 60);
			cursorSize = new Size(62, 62);
			boardX = (sw - viewWidth) / 2;
			boardY = (sh - viewHeight) / 2;
		} else if (sw >= 432) {
			layoutTier = 1;
			boardWidth = 328;
			boardHeight = 320;
			viewWidth = 432;
			viewHeight = 320;
			squareSize = new Size(41, 40);
			cursorSize = new Size(43, 42);
			boardX = (sw - viewWidth) / 2;
			boardY = (sh - viewHeight) / 2;
		} else {
			layoutTier = 0;
			boardWidth = 240;
			boardHeight = 240;
			viewWidth = 284;
			viewHeight = 240;
			squareSize = new Size(30, 30);
			cursorSize = new Size(32, 32);
			boardX = (sw - viewWidth) / 2;
			boardY = (sh - viewHeight) / 2;
		}

		// The layer covers the whole screen, not just the board, so draw can copy it at (0,0).
		offscreenBitmap = host.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBitmap);

		Resources res = host.activity.getResources();
		if (layoutTier == 2) {
			boardBitmap = host.decodeBitmap(res.openRawResource(R.raw.board480_w));
			piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480));
			markBitmap = host.decodeBitmap(res.openRawResource(R.raw.mark480));
			cursorBitmap = host.decodeBitmap(res.openRawResource(R.raw.cursor480));
			ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480t));
			horzBitmap = host.decodeBitmap(res.openRawResource(R.raw.horz480));
			vertBitmap = host.decodeBitmap(res.openRawResource(R.raw.vert480));
		} else if (layoutTier == 1) {
			boardBitmap = host.decodeBitmap(res.openRawResource(R.raw.board320_w));
			piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320));
			markBitmap = host.decodeBitmap(res.openRawResource(R.raw.mark320));
			cursorBitmap = host.decodeBitmap(res.openRawResource(R.raw.cursor320));
			ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320t));
			horzBitmap = host.decodeBitmap(res.openRawResource(R.raw.horz320));
			vertBitmap = host.decodeBitmap(res.openRawResource(R.raw.vert320));
		} else {
			boardBitmap = host.decodeBitmap(res.openRawResource(R.raw.board240_w));
			piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240));
			markBitmap = host.decodeBitmap(res.openRawResource(R.raw.mark240));
			cursorBitmap = host.decodeBitmap(res.openRawResource(R.raw.cursor240));
			ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240t));
			horzBitmap = host.decodeBitmap(res.openRawResource(R.raw.horz240));
			vertBitmap = host.decodeBitmap(res.openRawResource(R.raw.vert240));
		}

	}
	
	public final Bitmap getPiecesBitmap() {
		return piecesBitmap;
	}
	
	/**
	 * Returns null when animations are off, otherwise the started thread so the caller may wait on
	 * it; fromPos picks the from or the to square as the start. animPos is set before the thread
	 * starts, so the animator and the first frame see a valid position.
	 */
	public final Thread startMoveAnimation(final MoveRecord move, final boolean fromPos) {
		Thread animatorThread = null;
		if (!settings.animateMoves)
			return animatorThread;
		Point pixelPos = fromPos ? boardToScreen(move.fromRow, move.fromCol) : boardToScreen(move.toRow, move.toCol);
		boardLock.lockExclusive();
		try {
			animPos.x = pixelPos.x * 1000;
			animPos.y = pixelPos.y * 1000;
		} finally {
			boardLock.unlock();
		}

		// moveAnimator is replaced under the monitor that cancelAnimation and onAnimationFinished
		// also use.
		synchronized (this) {
			moveAnimator = new MoveAnimator(this, move, fromPos);
			animatorThread = new Thread(moveAnimator);
			animatorThread.start();
		}
		return animatorThread;
	}
	
	public final void setListener(final GameListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final boolean onMenu() {
		GameListener current = listener;
		return current != null && current.onMenu();
	}
	
	@Override
	public final boolean onBack() {
		GameListener current = listener;
		return current != null && current.onBack();
	}
	
	@Override
	public final void onMove(final int x, final int y) {
		GameListener current = listener;
		if (current != null)
			current.onMove(x, y);
	}
	
	@Override
	public final void onRelease(final int x, final int y) {
		GameListener current = listener;
		if (current != null)
			current.onRelease(x, y);
	}
	
	/**
	 * Works only in state 2: places dragPos half a square up and left of the touch point so the
	 * held piece is centred under it, stops blinking, and posts the invalidate after releasing the
	 * lock.
	 */
	public final void beginDrag(final int x, final int y) {
		boolean needsPost = false;
		boardLock.lockExclusive();
		try {
			int gameState = game.getState();
			if (gameState == 2) {
				dragPos.x = (x - squareSize.width / 2) * 1000;
				dragPos.y = (y - squareSize.height / 2) * 1000;
				blinkGhost = false;
				blinkTask = null;
				touchDown = true;
				needsPost = true;
			}
		} finally {
			boardLock.unlock();
		}
		if (needsPost) {
			view.postInvalidate();
		}
	}
	
	@Override
	public final boolean onKey(final int keyCode) {
		// Reports the key as consumed even when no listener is set.
		GameListener current = listener;
		if (current != null)
			current.onKey(keyCode);
		return true;
	}
	
	public final void startBlink() {
		boardLock.lock();
		try {
			// Blinking starts only in state 2 and only when the current player's kind is 0. The
			// task fires after 400 ms.
			if (game.getState() != 2)
				return;
			PlayerSetup curPlayer = game.getCurrentPlayer();
			if (curPlayer.kind != 0)
				return;
		} finally {
			boardLock.unlock();
		}
		
		PollTask blinkRunnable;
		synchronized (this) {
			blinkRunnable = new PollTask(this);
			// The task is stored so that stopBlink can clear it, together with blinkGhost,
			// under the same monitor.
			blinkTask = blinkRunnable;
			blinkGhost = false;
		}
		host.timer.schedule(blinkRunnable, 400L);
	}
	
	public final void stopBlink() {
		synchronized (this) {
			blinkTask = null;
			blinkGhost = false;
		}
	}
	
	/**
	 * Hidden marks drop the cursor and, in state 1, the move marks; in state 2 the move marks stay
	 * visible.
	 */
	public final void setMarksHidden(final boolean hidden) {
		boardLock.lockExclusive();
		try {
			marksHidden = hidden;
		} finally {
			boardLock.unlock();
		}
	}
	
	/**
	 * Read by draw to hide the move marks and the hover preview.
	 */
	public final void setInputBlocked(final boolean blocked) {
		inputBlocked = blocked;
	}
	
	/**
	 * Only the board image changes with the side: _w for 0, _b otherwise. The old bitmap is
	 * released and a collection requested before decoding; exceptions while loading are caught and
	 * ignored, and activeSide is updated in every case.
	 */
	public final void setSide(final int side) {
		if (activeSide != side) {
			boardBitmap = null;
			System.gc();
			try {
				Resources r = host.activity.getResources();
				if (side == 0) {
					if (layoutTier == 2)
						boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board480_w));
					else if (layoutTier == 1)
						boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board320_w));
					else
						boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board240_w));
				} else if (layoutTier == 2)
					boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board480_b));
				else if (layoutTier == 1)
					boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board320_b));
				else
					boardBitmap = host.decodeBitmap(r.openRawResource(R.raw.board240_b));
			} catch (Exception e) { }
		}
		activeSide = side;
	}
	
	/**
	 * Runs on the caller's thread and blocks for about 330 ms, moving dragPos from the from square
	 * to the to square in 10 steps, one every 33 ms. Only states 2 and 14 are animated; other
	 * states return at once with moveInProgress cleared.
	 */
	public final void animateMove(final int fromRow, final int fromCol, final int toRow, final int toCol) {
		moveInProgress = true;
		boardLock.lock();
		Size step = null;
		try {
			int gameState = game.getState();
			if (gameState != 2 && gameState != 14) {
				moveInProgress = false;
				return;
			}
			step = new Size(0, 0);
			Point p1 = boardToScreen(fromRow, fromCol);
			Point p2 = boardToScreen(toRow, toCol);
			// Step per frame in pixels times 1000: at tier 2 from (0,0) to (3,0) on side 0 is 180
			// px, so 18000 per step and exactly 180 px after ten steps.
			step.width = (p2.x - p1.x) * 1000 / 10;
			step.height = (p2.y - p1.y) * 1000 / 10;
			dragPos.x = p1.x * 1000;
			dragPos.y = p1.y * 1000;
		} finally {
			boardLock.unlock();
		}
		
		long ts = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			boardLock.lockExclusive();
			try {
				dragPos.x += step.width;
				dragPos.y += step.height;
				stepping = true;
			} finally {
				boardLock.unlock();
			}
			view.postInvalidate();
			// Deadlines advance from the start time rather than from each wake-up, so a late frame
			// shortens the next sleep; when already behind, the thread only yields. Interrupts are
			// ignored and the loop goes on.
			ts += 33;
			long timeout = ts - System.currentTimeMillis();
			try {
				if (timeout > 0L) {
					Thread.sleep(timeout);
				} else {
					Thread.yield();
				}
			} catch (InterruptedException ie) { }
		}
		
		boardLock.lockExclusive();
		try {
			// Snaps dragPos and selectedSquare onto the target; selectSquare takes boardLock again
			// while it is held here, so this nesting relies on the lock allowing re-entry.
			// Clearing stepping lets the held piece blink again.
			selectSquare(toRow, toCol);
			stepping = false;
		} finally {
			boardLock.unlock();
		}
		moveInProgress = false;
	}
	
	/**
	 * Side 0 leaves the square unchanged; side 1 turns each coordinate c into |c - 7|, so (2,3)
	 * becomes (5,4), and applying it twice gives back the original.
	 */
	public final Point mirrorSquare(final int squareX, final int squareY) {
		return new Point(Math.abs(squareX - activeSide * 7), Math.abs(squareY - activeSide * 7));
	}
	
	public final Point flipSquare(final int squareX, final int squareY) {
		return this.mirrorSquare(squareX, squareY);
	}
	
	/**
	 * Bounds of a side's clock text, laid out as draw lays it: the active side's clock sits in the
	 * lower block of the right-hand panel, the other at boardY + 10. The width is the text width
	 * plus 4, centred in viewWidth - boardWidth - 10 (230 px at tier 2); the height is the baseSet
	 * font height.
	 */
	public final Rect2 getClockBounds(final int clockSide) {
		Rect2 rect = new Rect2(0, 0, 0, host.baseSet.getHeight());
		int clockX;
		int areaWidth = viewWidth - boardWidth - 10;
		if (clockSide == activeSide) {
			clockX = boardX + boardWidth + 5;
			int baseY = boardY + boardHeight - 10 - host.baseSet.getHeight() - host.largeSet.getHeight();
			// Tier 0 draws no names, so the clock moves down into the name line, matching the
			// shift in draw.
			if (layoutTier == 0)
				baseY += host.largeSet.getHeight();
			rect.width = host.baseSet.measureText(formatTime(game.getClock(activeSide))) + 4;
			rect.left = (areaWidth - rect.width) / 2 + clockX;
			rect.top = baseY;
		} else {
			clockX = boardX + boardWidth + 5;
			int baseY = boardY + 10;
			rect.width = host.baseSet.measureText(formatTime(game.getClock(activeSide ^ 1))) + 4;
			rect.left = (areaWidth - rect.width) / 2 + clockX;
			rect.top = baseY;
		}
		return rect;
	}
	
	@Override
	public final void onPause() {
		// Unlike the other handlers, the listener is used without a null check, so one must be set
		// before pause or resume.
		listener.onActiveChanged(false);
	}
	
	@Override
	public final void onResume() {
		listener.onActiveChanged(true);
	}
	
	/**
	 * Called by the animator that is still current when it ends: it is dropped and the board is
	 * drawn without it.
	 */
	final void onAnimationFinished() {
		synchronized (this) {
			moveAnimator = null;
		}
		requestRedraw();
	}
	
	/**
	 * Reads the animator under the monitor but stops it outside, then clears the field only if it
	 * still holds that animator, so one started by startMoveAnimation in between is kept.
	 */
	public final void cancelAnimation(final boolean skipToEnd) {
		MoveAnimator animator;
		synchronized (this) {
			animator = moveAnimator;
		}
		if (animator != null) {
			animator.stop(skipToEnd);
		}
		synchronized (this) {
			if (moveAnimator == animator) {
				moveAnimator = null;
			}
		}
	}
	
	/**
	 * In state 1 the square's moves are generated into scratchMoves and control falls through,
	 * with no break, to the shared case that records the square and snaps dragPos onto it. States
	 * 2, 13 and 14 only record and snap; any other state changes nothing.
	 */
	public final void selectSquare(final int squareX, final int squareY) {
		boardLock.lockExclusive();
		try {
			switch (game.getState()) {
				case 1: {
					game.generateMoves(squareX, squareY, scratchMoves, true);
				}
				case 2:
				case 13:
				case 14: {
					selectedSquare.x = squareX;
					selectedSquare.y = squareY;
					Point pos = boardToScreen(squareX, squareY);
					dragPos.x = pos.x * 1000;
					dragPos.y = pos.y * 1000;
					break;
				}
				default: {
					return;
				}
			}
		} finally {
			boardLock.unlock();
		}
	}
	
	@Override
	public final void onResize(final int newWidth, final int newHeight) {
		// Layout and images are rebuilt only when the size really changes, since loadLayout
		// decodes every image.
		if (screenSize.width != newWidth || screenSize.height != newHeight) {
			loadLayout();
			requestRedraw();
		}
	}
	
	/**
	 * Style 0 loads the default sheets and any other value the _1 sheets, at the current tier;
	 * normal and ghost sheets are replaced together.
	 */
	public final void setPieceStyle(final int pieceStyle2) {
		if (pieceStyle != pieceStyle2) {
			pieceStyle = pieceStyle2;
			Resources res = host.activity.getResources();
			if (pieceStyle == 0) {
				if (layoutTier == 2) {
					piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480));
					ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480t));
				} else if (layoutTier == 1) {
					piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320));
					ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320t));
				} else {
					piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240));
					ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240t));
				}
			} else if (layoutTier == 2) {
				piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480_1));
				ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces480t_1));
			} else if (layoutTier == 1) {
				piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320_1));
				ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces320t_1));
			} else {
				piecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240_1));
				ghostPiecesBitmap = host.decodeBitmap(res.openRawResource(R.raw.pieces240t_1));
			}
		}
	}
	
	/**
	 * The flag is set under boardLock, like every field draw reads, and the invalidate is posted
	 * after release.
	 */
	public final void requestRedraw() {
		boardLock.lockExclusive();
		try {
			needsRedraw = true;
		} finally {
			boardLock.unlock();
		}
		view.postInvalidate();
	}
	
	/**
	 * Returns the live field, not a copy, so later writes by selectSquare show through it.
	 */
	public final Point getSelectedSquare() {
		boardLock.lock();
		try {
			return selectedSquare;
		} finally {
			boardLock.unlock();
		}
	}
	
	/**
	 * Uses tryLock so the UI thread does not wait on animation or game threads. Without the lock
	 * the offscreen layer is not rebuilt and the animation and held-piece snapshots of the last
	 * locked frame are reused, while the clocks are still drawn; the lock is released only if it
	 * was taken.
	 */
	@Override
	public final void draw(final Canvas canvas) {
		boolean hasLock = boardLock.tryLock();
		try {
			int gameState = game.getState();
			// needsRedraw is tested only with the lock, so a pending rebuild waits for a frame
			// that gets it.
			if (hasLock && needsRedraw) {
				needsRedraw = false;
				Canvas offscreen = offscreenCanvas;
				Bitmap content = boardBitmap;
				offscreen.drawBitmap(content, boardX, boardY, null);
				// Move marks and the cursor appear only in states 1 and 2, and only when the
				// current player's kind is 0.
				if (gameState == 1 || gameState == 2) {
					PlayerSetup curPlayer = game.getCurrentPlayer();
					if (curPlayer.kind == 0) {
						if ((!marksHidden || gameState == 2) && !inputBlocked && settings.showMoves) {
							MoveBuffer moveList;
							int stateCapture = game.getState();
							MoveRecord temp = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
							// State 1 marks the targets of the selected square from scratchMoves,
							// skipping the selected square itself; state 2 marks the game's
							// pending moves.
							if (game.getState() == 1)
								moveList = scratchMoves;
							else
								moveList = game.getPendingMoves();
							int moveCount = moveList.getSize();
							for (int mi = 0; mi < moveCount; mi++) {
								moveList.getMove(mi, temp);
								if (stateCapture == 2 || (temp.toRow != selectedSquare.x || temp.toCol != selectedSquare.y)) {
									Point drawPos = boardToScreen(temp.toRow, temp.toCol);
									offscreen.drawBitmap(markBitmap, drawPos.x, drawPos.y, null);
								}
							}
						}
						if (!marksHidden) {
							if (gameState == 1) {
								Point curPos = boardToScreen(selectedSquare.x, selectedSquare.y);
								// The cursor is 2 px larger each way, so it starts 1 px up and
								// left of the square: (62-60)/2 at tier 2.
								int offX = (cursorSize.width - squareSize.width) / 2;
								int offY = (cursorSize.height - squareSize.height) / 2;
								offscreen.save();
								offscreen.clipRect(curPos.x - offX, curPos.y - offY, curPos.x - offX + cursorSize.width, curPos.y - offY + cursorSize.height);
								offscreen.drawBitmap(cursorBitmap, curPos.x - offX, curPos.y - offY, null);
								offscreen.restore();
							}
						}
					}
				}
				
				// Every non-empty square is drawn with the same sheet lookup as drawPiece.
				for (int col = 0; col < 8; col++) {
					for (int row = 0; row < 8; row++) {
						byte piece = game.getBoard().getSquare(col, row);
						if (!PieceUtils.isEmptyPiece(piece)) {
							Point drawPos = boardToScreen(col, row);
							int srcX = (((piece & 0xe) >> 1) - 1) * squareSize.width;
							int srcY = (piece & 1) * squareSize.height;
							offscreen.save();
							offscreen.clipRect(drawPos.x, drawPos.y, drawPos.x + squareSize.width, drawPos.y + squareSize.height);
							offscreen.drawBitmap(piecesBitmap, drawPos.x - srcX, drawPos.y - srcY, null);
							offscreen.restore();
						}
					}
				}
				
				// Captured pieces column: one colour stacked from the bottom, the other from the top
				int labelX = boardX + viewWidth - squareSize.width + (layoutTier > 0 ? -10 : 0);
				// Five square heights are centred vertically: at tier 2 startY is (480-300)/2 = 90
				// and labelX is boardX + 650.
				int startY = (viewHeight - squareSize.height * 5) / 2;
				BitmapFont font = host.largeSet;
				font.setPalette(host.lightPixels);
				int[] counts = game.getPieceCounts();
				int whiteRow = 0;
				int blackRow = 0;
				// Index k is the piece type from 1: a positive count draws colour bit 1 stacked
				// upward from the bottom, a negative count colour bit 0 stacked downward from the
				// top, zero nothing. whiteRow grows before use and blackRow after, so at tier 2
				// the first lower piece is at boardY + 330 and the first upper one at boardY + 90;
				// counts beyond one are printed left of the sprite.
				for (int k = 1; k < counts.length; k++) {
					if (counts[k] > 0) {
						whiteRow++;
						int whiteY = boardY + boardHeight - startY - squareSize.height * whiteRow;
						byte piece = (byte) (k << 1 | 1);
						drawPiece(offscreen, piece, labelX, whiteY);
						if (counts[k] > 1) {
							String countText = String.valueOf(Math.abs(counts[k]));
							font.drawText(offscreen, countText, labelX - font.measureText(countText), whiteY + squareSize.height - font.getHeight());
						}
					} else if (counts[k] < 0) {
						int blackY = boardY + startY + squareSize.height * blackRow;
						byte piece = (byte) (k << 1 | 0);
						drawPiece(offscreen, piece, labelX, blackY);
						blackRow++;
						if (counts[k] < -1) {
							String countText = String.valueOf(Math.abs(counts[k]));
							font.drawText(offscreen, countText, labelX - font.measureText(countText), blackY + squareSize.height - font.getHeight());
						}
					}
				}
			}
			
			// The offscreen layer is copied every frame, with or without the lock.
			canvas.drawBitmap(offscreenBitmap, 0.0f, 0.0f, null);
			if (hasLock) {
				// The animator's move and position are copied only under the lock; animPos is
				// divided by 1000 into pixels.
				MoveAnimator animator = moveAnimator;
				if (animator == null) {
					markerActive = false;
				} else {
					MoveRecord moveRecord = animator.move;
					animMove.piece = moveRecord.piece;
					animMove.fromRow = moveRecord.fromRow;
					animMove.fromCol = moveRecord.fromCol;
					animMove.toRow = moveRecord.toRow;
					animMove.toCol = moveRecord.toCol;
					int animX = animPos.x;
					int animY = animPos.y;
					
					animDisplayPos.x = animX / 1000;
					animDisplayPos.y = animY / 1000;
					markerActive = true;
				}
			}
			if (markerActive) {
				byte piece = animMove.piece;
				int x = animDisplayPos.x;
				int y = animDisplayPos.y;
				Point targetPos = boardToScreen(animMove.toRow, animMove.toCol);
				// Once the moving piece sits on its target nothing extra is drawn. Otherwise the
				// target square is repainted from the board image, the moving piece drawn from the
				// ghost sheet at its current place, and then the piece the board now holds on the
				// target drawn on top.
				if (x != targetPos.x || y != targetPos.y) {
					canvas.save();
					canvas.clipRect(targetPos.x, targetPos.y, targetPos.x + squareSize.width, targetPos.y + squareSize.height);
					canvas.drawBitmap(boardBitmap, boardX, boardY, null);
					canvas.restore();
					drawGhostPiece(canvas, piece, x, y);
					piece = game.getBoard().getSquare(animMove.toRow, animMove.toCol);
					int srcX = (((piece & 0xe) >> 1) - 1) * squareSize.width;
					int srcY = (piece & 1) * squareSize.height;
					canvas.save();
					canvas.clipRect(targetPos.x, targetPos.y, targetPos.x + squareSize.width, targetPos.y + squareSize.height);
					canvas.drawBitmap(piecesBitmap, targetPos.x - srcX, targetPos.y - srcY, null);
					canvas.restore();
				}
			}
			
			if (hasLock) {
				int curState = game.getState();
				// The held piece shows only in states 2 and 14; the hover preview is set only in
				// state 2 with input not blocked, and only when game.getSelected differs from
				// selectedSquare or a touch is down.
				if (curState == 2 || curState == 14) {
					selectedPiece = game.getHeldPiece();
					hoverSquare = null;
					if (game.getState() != 14 && !inputBlocked) {
						Point snapPos = game.getSelected();
						if (snapPos.x != selectedSquare.x || snapPos.y != selectedSquare.y || touchDown) {
							hoverSquare = new Point(snapPos.x, snapPos.y);
						}
					}
					renderedPos.x = dragPos.x / 1000;
					renderedPos.y = dragPos.y / 1000;
					drawGhost = blinkGhost && !stepping;
					heldPieceVisible = true;
				} else {
					heldPieceVisible = false;
				}
			}
			if (heldPieceVisible) {
				byte heldPiece = selectedPiece;
				int spriteX = (((heldPiece & 0xe) >> 1) - 1) * squareSize.width;
				int spriteY = (heldPiece & 1) * squareSize.height;
				Point hoverSq = hoverSquare;
				if (hoverSq != null) {
					Point hoverPos = boardToScreen(hoverSq.x, hoverSq.y);
					// The preview is skipped when the held piece already sits exactly on the hover
					// square.
					if (hoverPos.x != renderedPos.x || hoverPos.y != renderedPos.y) {
						drawGhostPiece(canvas, heldPiece, hoverPos.x, hoverPos.y);
					}
					// In input mode 1, guides pass through the square under the held piece's
					// centre. mirrorSquare(0,0) is mirrored back by boardToScreen, so the
					// horizontal strip starts at the leftmost screen column and the vertical one
					// at the top row for either side; both shift by half the size difference to
					// centre the wider strips.
					if (view.getInputMode() == 1) {
						Point squareFromPixel = pixelToSquare(renderedPos.x + squareSize.width / 2, renderedPos.y + squareSize.height / 2);
						Point hoverEdge = mirrorSquare(0, 0);
						Point rowPos = boardToScreen(hoverEdge.x, squareFromPixel.y);
						canvas.drawBitmap(horzBitmap, rowPos.x, rowPos.y - (cursorSize.height - squareSize.height) / 2, null);
						Point colPos = boardToScreen(squareFromPixel.x, hoverEdge.y);
						canvas.drawBitmap(vertBitmap, colPos.x - (cursorSize.width - squareSize.width) / 2, colPos.y, null);
					}
				}
				Point drawPos = renderedPos;
				if (drawGhost) {
					drawGhostPiece(canvas, heldPiece, drawPos.x, drawPos.y);
				} else {
					canvas.save();
					canvas.clipRect(drawPos.x, drawPos.y, drawPos.x + squareSize.width, drawPos.y + squareSize.height);
					canvas.drawBitmap(piecesBitmap, drawPos.x - spriteX, drawPos.y - spriteY, null);
					canvas.restore();
				}
			}
			
			BitmapFont labelFont = host.largeSet;
			labelFont.setPalette(host.lightPixels);
			BitmapFont sizeLabelFont;
			// Tier 0 uses the large font for the clock, higher tiers the base font.
			if (layoutTier > 0) {
				BitmapFont font = host.baseSet;
				sizeLabelFont = font;
			} else {
				sizeLabelFont = host.largeSet;
			}
			sizeLabelFont.setPalette(host.lightPixels);
			
			// The right-hand panel starts 5 px right of the board and is viewWidth - boardWidth -
			// 10 wide, 230 px at tier 2; the lower block holds the active side's clock and name.
			int labelX = boardX + boardWidth + 5;
			int timeY = boardY + boardHeight - 10 - labelFont.getHeight() - sizeLabelFont.getHeight();
			int clockW = viewWidth - boardWidth - 10;
			int clockH = labelFont.getHeight() + sizeLabelFont.getHeight();
			
			canvas.save();
			// The clip starts 2 px left of the panel and covers one line of each font, so an
			// overlong name is cut at the panel edge.
			canvas.clipRect(labelX - 2, timeY, labelX + clockW, timeY + clockH);
			if (layoutTier == 0)
				timeY += sizeLabelFont.getHeight();
			
			String timerStr = formatTime(game.getClock(activeSide));
			sizeLabelFont.drawText(canvas, timerStr, (clockW - sizeLabelFont.measureText(timerStr)) / 2 + labelX, timeY);
			int nameY = timeY + sizeLabelFont.getHeight();
			String roleText = game.getPlayer(activeSide).playerName;
			// Names appear only at tiers 1 and 2; a name wider than the panel is left-aligned and
			// clipped, otherwise centred.
			if (layoutTier > 0) {
				if (labelFont.measureText(roleText) > clockW) {
					labelFont.drawText(canvas, roleText, labelX, nameY);
				} else {
					labelFont.drawText(canvas, roleText, (clockW - labelFont.measureText(roleText)) / 2 + labelX, nameY);
				}
			}
			canvas.restore();
			
			// The upper block at boardY + 10 does the same for the other side, activeSide ^ 1.
			timeY = boardY + 10;
			canvas.save();
			canvas.clipRect(labelX - 2, timeY, labelX + clockW, timeY + clockH);
			timerStr = formatTime(game.getClock(activeSide ^ 1));
			sizeLabelFont.drawText(canvas, timerStr, (clockW - sizeLabelFont.measureText(timerStr)) / 2 + labelX, timeY);
			int topNameY = timeY + sizeLabelFont.getHeight();
			roleText = game.getPlayer(activeSide ^ 1).playerName;
			if (layoutTier > 0) {
				if (labelFont.measureText(roleText) > clockW) {
					labelFont.drawText(canvas, roleText, labelX, topNameY);
				} else {
					labelFont.drawText(canvas, roleText, labelX + (clockW - labelFont.measureText(roleText)) / 2, topNameY);
				}
			}
			canvas.restore();
			
			// State 0 draws the splash image centred on the whole view, over everything else.
			if (gameState == 0) {
				int fullW = view.getViewWidth();
				int fullH = view.getViewHeight();
				int splashX = (fullW - splashBitmap.getWidth()) / 2;
				int splashY = (fullH - splashBitmap.getHeight()) / 2;
				canvas.drawBitmap(splashBitmap, splashX, splashY, null);
			}
		} finally {
			if (hasLock)
				boardLock.unlock();
		}
	}
}
