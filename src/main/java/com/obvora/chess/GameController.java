package com.obvora.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.obvora.chess.text.BaseStrings;
import com.obvora.movelist.Command;
import com.obvora.movelist.ImageContext;
import com.obvora.movelist.ItemClickListener;
import com.obvora.movelist.Point;
import com.obvora.movelist.TextInputDialog;
import com.obvora.movelist.WrappedTextView;
import com.obvora.sync.RecursiveLock;
import com.obvora.ui.base.PanelView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The app's controller. It owns the game, the board, the engine and the panels, turns touches and
 * keys into moves, plays the engine's replies, shows the results, and keeps the game, the
 * settings and the statistics in the app's private storage between starts.
 */
public final class GameController implements GameListener, ItemClickListener, DataListener {
	/**
	 * What BoardView.pixelToSquare returns outside the board.
	 */
	static final Point noSquare = new Point(-1, -1);

	private static final String STATE_FILE = "state";

	final ImageContext appContext;
	final Game game;
	final BoardView board;
	final PanelView panelView;
	final RecursiveLock gameLock;
	RefreshTask clockTask;
	SendMoveTask sendMoveTask;
	Connection connection;

	private final GameSettings settings;
	private final EloRating rating;
	private final SoundPlayer sounds;
	private final Searcher searcher;
	private final SearchState gesture;
	private boolean eulaAccepted;
	// the unfinished game read at start, until the player chooses to continue it or not
	private byte[] savedGame;
	private PromotionMenu promotionMenu;
	private Point promotionSquare;
	private TimedMenu checkMenu;
	private final Command okCommand, endCommand, checkCommand, yesCommand, noCommand, continueCommand, freshCommand,
			acceptCommand, declineCommand, backCommand, closeCommand, loginCommand, cancelCommand, registerCommand,
			unseekCommand, answerYesCommand, answerNoCommand, drawCommand, takebackCommand, sendCommand, dismissCommand;
	// online: the seek list, whether the player is a guest, the move sent until the server echoes
	// it, the seek joined and the challenge being answered
	private GameListView gameList;
	private boolean guest;
	private MoveRecord sentMove;
	private GameEntry joined;
	private GameEntry challenge;
	// what Accept or Decline answers (1 draw, 2 take-back, 3 abort, 4 adjourn, 5 challenge, 6
	// resume), the half moves a take-back asks for, the chat being written and the one last shown
	private int answering;
	private int takebackHalfMoves;
	private TextInputDialog chat;
	private InfoLayer chatShown;

	public GameController(ImageContext context, PanelView view, Bitmap logo, Bundle savedState) {
		appContext = context;
		panelView = view;
		gameLock = new RecursiveLock();
		game = new Game();
		GameSettings storedSettings = new GameSettings();
		EloRating storedRating = new EloRating();
		try {
			readState(storedSettings, storedRating);
		} catch (Exception e) {
			// a missing or unreadable file: everything starts afresh
			storedSettings = new GameSettings();
			storedRating = new EloRating();
			eulaAccepted = false;
			savedGame = null;
		}
		settings = storedSettings;
		rating = storedRating;
		sounds = new SoundPlayer(context.activity, settings);
		gesture = new SearchState(this);
		board = new BoardView(view, game, context, settings, logo, gameLock);
		board.setListener((GameListener) this);
		searcher = new Searcher(this);
		settings.apply(this, gameLock);
		BaseStrings strings = context.strings;
		okCommand = new Command(strings.labelOk(), 4);
		endCommand = new Command(strings.labelOk(), 4);
		checkCommand = new Command(strings.labelOk(), 4);
		yesCommand = new Command(strings.labelYes(), 4);
		noCommand = new Command(strings.labelNo(), 3);
		continueCommand = new Command(strings.labelYes(), 4);
		freshCommand = new Command(strings.labelNo(), 3);
		acceptCommand = new Command(strings.labelAccept(), 4);
		declineCommand = new Command(strings.labelDecline(), 3);
		backCommand = new Command(strings.labelBack(), 3);
		closeCommand = new Command(strings.labelClose(), 3);
		loginCommand = new Command(strings.labelOk(), 4);
		cancelCommand = new Command(strings.labelCancel(), 3);
		registerCommand = new Command(strings.labelRegister(), 4);
		unseekCommand = new Command(strings.labelCancel(), 3);
		answerYesCommand = new Command(strings.labelAccept(), 4);
		answerNoCommand = new Command(strings.labelDecline(), 3);
		drawCommand = new Command(strings.labelYes(), 4);
		takebackCommand = new Command(strings.labelYes(), 4);
		sendCommand = new Command(strings.labelSend(), 4);
		dismissCommand = new Command(strings.labelCancel(), 3);
		view.createBarBitmap();
	}

	/**
	 * Replaces the first occurrence of search in text.
	 */
	static String replaceFirst(String text, String search, String replace) {
		int i = text.indexOf(search);
		return i < 0 ? text : text.substring(0, i) + replace + text.substring(i + search.length());
	}

	/**
	 * Shows the board, then the licence on the very first start, or the offer to continue an
	 * unfinished game.
	 */
	public final void start() {
		panelView.setMainPanel(board);
		if (!eulaAccepted) {
			panelView.setBottomBarVisible(true);
			WrappedTextView eula = new WrappedTextView(panelView, appContext.baseSet, appContext.strings.eulaText(), appContext, appContext.maskPixels);
			eula.setItem(acceptCommand);
			eula.setItem(declineCommand);
			eula.setListener(this);
			eula.refresh();
		} else {
			offerContinue();
		}
	}

	private void offerContinue() {
		if (savedGame != null) {
			prompt(appContext.strings.continuePromptLinesOf(), continueCommand, freshCommand);
		}
		board.requestRedraw();
	}

	/**
	 * Reads what saveState writes: the licence flag, the settings, the statistics and, for an
	 * unfinished game, the game.
	 */
	private void readState(GameSettings s, EloRating r) throws IOException {
		DataInputStream in = new DataInputStream(appContext.activity.openFileInput(STATE_FILE));
		try {
			eulaAccepted = in.readBoolean();
			s.mode = in.readInt();
			s.level = in.readInt();
			s.side = in.readInt();
			s.pieceSet = in.readInt();
			s.showMoves = in.readBoolean();
			s.animateMoves = in.readBoolean();
			s.sound = in.readBoolean();
			s.volume = in.readInt();
			s.vibrate = in.readBoolean();
			s.language = in.readUTF();
			s.seekColor = in.readInt();
			s.seekMinutes = in.readInt();
			s.seekIncrement = in.readInt();
			s.seekRated = in.readBoolean();
			s.username = in.readUTF();
			s.password = in.readUTF();
			r.readState(in);
			if (in.readBoolean()) {
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					rest.write(buffer, 0, n);
				}
				savedGame = rest.toByteArray();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the licence flag, the settings, the statistics and an unfinished local game to the
	 * app's private storage. A piece held in the hand goes back to its square first.
	 */
	public final void saveState() {
		searcher.stop();
		try {
			DataOutputStream out = new DataOutputStream(appContext.activity.openFileOutput(STATE_FILE, Context.MODE_PRIVATE));
			try {
				gameLock.lockExclusive();
				try {
					out.writeBoolean(eulaAccepted);
					out.writeInt(settings.mode);
					out.writeInt(settings.level);
					out.writeInt(settings.side);
					out.writeInt(settings.pieceSet);
					out.writeBoolean(settings.showMoves);
					out.writeBoolean(settings.animateMoves);
					out.writeBoolean(settings.sound);
					out.writeInt(settings.volume);
					out.writeBoolean(settings.vibrate);
					out.writeUTF(settings.language);
					out.writeInt(settings.seekColor);
					out.writeInt(settings.seekMinutes);
					out.writeInt(settings.seekIncrement);
					out.writeBoolean(settings.seekRated);
					out.writeUTF(settings.username);
					out.writeUTF(settings.password);
					rating.writeState(out);
					putBack();
					boolean unfinished = inProgress() && !hasConnection();
					out.writeBoolean(unfinished);
					if (unfinished) {
						game.save(out);
					}
				} finally {
					gameLock.unlock();
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Brings back the saved game: position, history, names and clocks; the last move is shown
	 * again, and the engine moves if it is its turn.
	 */
	private void continueGame() {
		gameLock.lockExclusive();
		try {
			game.load(new DataInputStream(new ByteArrayInputStream(savedGame)), false);
			settings.apply(this, gameLock);
			game.advanceState();
			rating.allowUpdate();
			board.selectSquare(4, board.getActiveSide() == 0 ? 6 : 1);
		} catch (IOException e) {
			game.reset();
		} finally {
			gameLock.unlock();
		}
		savedGame = null;
		MoveRecord last = game.getCurrentMove();
		if (last != null) {
			board.startMoveAnimation(last, false);
		}
		startClock();
		nextTurn();
	}

	public final void redrawAll() {
		board.requestRedraw();
		panelView.postInvalidate();
		nextTurn();
	}

	public final void stopSession() {
		disconnect();
		searcher.stop();
		appContext.timer.cancel();
		sounds.release();
	}

	public final GameSettings getSettings() {
		return settings;
	}

	public final SoundPlayer getSoundEffects() {
		return sounds;
	}

	public final EloRating getStatistics() {
		return rating;
	}

	final Searcher getSearcher() {
		return searcher;
	}

	public final RecursiveLock getGameLock() {
		return gameLock;
	}

	public final boolean hasConnection() {
		return connection != null;
	}

	/**
	 * True when the online game cannot be adjourned: a guest plays it.
	 */
	public final boolean isGuestGame() {
		return game.getPlayer(0).playerName.startsWith("Guest") || game.getPlayer(1).playerName.startsWith("Guest");
	}

	// a game is on the board: from the first move until it ends
	private boolean inProgress() {
		int state = game.getState();
		return state == 1 || state == 2 || state == 13 || state == 14;
	}

	// the board cleared: no game, the logo over it
	private void resetGame() {
		gameLock.lockExclusive();
		try {
			game.reset();
		} finally {
			gameLock.unlock();
		}
	}

	// a piece held in the hand goes back to its square
	private void putBack() {
		if (game.getState() == 2) {
			Point from = game.getSelected();
			game.dropPiece(from.x, from.y, false);
		}
	}

	private boolean humanToMove() {
		int state = game.getState();
		return (state == 1 || state == 2) && game.getCurrentPlayer().kind == 0;
	}

	/**
	 * Starts a game from the settings; the logo goes, the clocks run.
	 */
	private void newGame() {
		if (settings.mode == 2) {
			if (connection == null) {
				connect();
			}
			return;
		}
		searcher.stop();
		gameLock.lockExclusive();
		try {
			game.reset();
			settings.apply(this, gameLock);
			game.restart();
			rating.allowUpdate();
			int side = board.getActiveSide();
			board.selectSquare(4, side == 0 ? 6 : 1);
		} finally {
			gameLock.unlock();
		}
		sounds.playStart();
		startClock();
		nextTurn();
	}

	private void startClock() {
		clockTask = new RefreshTask(this);
		appContext.timer.schedule(clockTask, 1000);
	}

	// lets the engine move when it is its turn
	private void nextTurn() {
		boolean engine = game.getState() == 1 && game.getCurrentPlayer().kind == 1;
		board.setInputBlocked(game.getCurrentPlayer().kind != 0);
		board.requestRedraw();
		if (engine) {
			searcher.start(game, gameLock);
		}
	}

	/**
	 * The engine's move, on its thread: the piece is lifted, carried and put down as a player
	 * would, and the castling rook follows.
	 */
	final void playMove(MoveRecord move) {
		if (game.getState() != 1 || game.getCurrentPlayer().kind != 1) {
			return;
		}
		if (playOnBoard(move, settings.animateMoves) && afterMove(true)) {
			nextTurn();
		}
	}

	/**
	 * Plays a move through the board: pick up, carry (animated when asked), drop, and the rook's
	 * second step of a castling. False when the piece could not be picked up.
	 */
	private boolean playOnBoard(MoveRecord move, boolean animate) {
		gameLock.lockExclusive();
		try {
			game.clickSquare(move.fromRow, move.fromCol, false);
			if (game.getState() != 2) {
				return false;
			}
		} finally {
			gameLock.unlock();
		}
		if (animate) {
			board.animateMove(move.fromRow, move.fromCol, move.toRow, move.toCol);
		}
		gameLock.lockExclusive();
		try {
			game.dropPiece(move.toRow, move.toCol, false);
			if (game.getState() != 13) {
				return true;
			}
			move = rookStep(false);
		} finally {
			gameLock.unlock();
		}
		if (animate) {
			board.animateMove(move.fromRow, move.fromCol, move.toRow, move.toCol);
		}
		gameLock.lockExclusive();
		try {
			game.dropPiece(move.toRow, move.toCol, false);
		} finally {
			gameLock.unlock();
		}
		return true;
	}

	/**
	 * The castling rook's second step, which the king's move (or its taking back) left queued in
	 * state 13: the rook is lifted, and its move returned for the drop.
	 */
	private MoveRecord rookStep(boolean back) {
		MoveRecord rook = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
		game.getPendingMoves().getMove(0, rook);
		game.clickSquare(rook.fromRow, rook.fromCol, back);
		return rook;
	}

	/**
	 * After a finished move: its sound, a vibration for the other side's move, and the turn
	 * passed on with the check shown, or the end of the game. True when the game goes on.
	 */
	private boolean afterMove(boolean opponent) {
		if (opponent && settings.vibrate) {
			((Vibrator) appContext.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		}
		int state = game.getState();
		if (state != 3 && state != 12) {
			updateUi();
			return false;
		}
		gameLock.lockExclusive();
		try {
			game.advanceState();
		} finally {
			gameLock.unlock();
		}
		if (state == 3) {
			sounds.playCheck();
			checkMenu = message(appContext.strings.checkLinesOf(), checkCommand, 1500);
		} else {
			sounds.playMove();
		}
		return true;
	}

	/**
	 * Shows the end of the game the state tells of, with its sound, and records the result
	 * against the engine's level.
	 */
	final void updateUi() {
		BaseStrings strings = appContext.strings;
		String[] lines;
		PlayerSetup winner = null;
		gameLock.lock();
		try {
			PlayerSetup current = game.getCurrentPlayer();
			PlayerSetup other = game.getOpponent();
			switch (game.getState()) {
				case 4:
					lines = strings.checkmateLinesOf();
					winner = current;
					break;
				case 5:
					lines = strings.fiftyMoveDrawLinesOf();
					break;
				case 6:
					lines = strings.repetitionDrawLinesOf();
					break;
				case 7:
					lines = strings.stalemateLinesOf();
					break;
				case 8:
					lines = strings.insufficientMaterialLinesOf();
					break;
				case 9:
					lines = strings.timeDrawLinesOf();
					break;
				case 10:
					lines = strings.timeForfeitLinesOf();
					winner = other;
					break;
				case 15:
					lines = strings.drawAgreedLinesOf();
					break;
				case 16:
					lines = strings.resignedLinesOf();
					winner = other;
					break;
				default:
					board.requestRedraw();
					return;
			}
			lines = names(lines, current, other);
		} finally {
			gameLock.unlock();
		}
		record(winner);
		if (winner == null) {
			sounds.playDraw();
		} else {
			sounds.playCheck();
		}
		board.requestRedraw();
		message(lines, endCommand, 0);
	}

	// the lines with /1 and /2 replaced by the names
	private static String[] names(String[] lines, PlayerSetup first, PlayerSetup second) {
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = replaceFirst(replaceFirst(lines[i], "/1", first.playerName), "/2", second.playerName);
		}
		return result;
	}

	// a result against the engine counts for the player's statistics at its level; null is a draw
	private void record(PlayerSetup winner) {
		if (game.getPlayer(0).kind != 1 && game.getPlayer(1).kind != 1) {
			return;
		}
		int level = settings.level - 1;
		if (winner == null) {
			rating.recordDraw(level);
		} else if (winner.kind == 1) {
			rating.recordLoss(level);
		} else {
			rating.recordWin(level);
		}
	}

	/**
	 * The player to move gives up; against the engine that is always the player.
	 */
	private void forfeit() {
		searcher.stop();
		gameLock.lockExclusive();
		try {
			PlayerSetup player = game.getCurrentPlayer();
			game.forfeit(player.kind == 0 ? player : game.getOpponent());
		} finally {
			gameLock.unlock();
		}
	}

	/**
	 * BoardScreen's OK on changed game options: the game is resigned (and recorded) and the board
	 * cleared, so the new options can apply.
	 */
	public final void handleCommand(Command command) {
		if (command == BoardScreen.confirmButton && inProgress()) {
			forfeit();
			record(game.getOpponent());
			resetGame();
		}
	}

	private TimedMenu message(String[] lines, Command command, long timeout) {
		TimedMenu menu = new TimedMenu(panelView, appContext, this);
		menu.setItem(command);
		menu.addItems(lines);
		menu.show(command, timeout);
		return menu;
	}

	private void prompt(String[] lines, Command yes, Command no) {
		TimedMenu menu = new TimedMenu(panelView, appContext, this);
		menu.setItem(yes);
		menu.setItem(no);
		menu.addItems(lines);
		menu.show(null, 0);
	}

	private void closePanel() {
		panelView.setSidePanel(null);
		panelView.setBottomBarVisible(gameList != null && !inProgress());
	}

	// the board, or the seek list online between games
	private void showMain() {
		if (gameList != null && !inProgress()) {
			panelView.setBottomBarVisible(true);
			gameList.refresh();
		} else {
			panelView.setBottomBarVisible(false);
			panelView.setMainPanel(board);
		}
	}

	private String[] wrap(String text) {
		return WrappedTextView.wrapText(text, appContext.baseSet, panelView.getViewWidth() - 20);
	}

	@Override
	public final void onItemClick(Command command, View view) {
		BaseStrings strings = appContext.strings;
		if (command == acceptCommand) {
			eulaAccepted = true;
			panelView.setBottomBarVisible(false);
			panelView.setMainPanel(board);
			offerContinue();
		} else if (command == declineCommand) {
			appContext.activity.finish();
		} else if (command == continueCommand) {
			closePanel();
			continueGame();
		} else if (command == freshCommand) {
			savedGame = null;
			closePanel();
		} else if (command == checkCommand) {
			if (panelView.getPanel(1) == checkMenu) {
				closePanel();
			}
		} else if (command == endCommand) {
			closePanel();
			resetGame();
			board.requestRedraw();
			showMain();
		} else if (command == PromotionMenu.closeButton) {
			closePanel();
			gameLock.lockExclusive();
			try {
				game.setPromotionType(promotionMenu.getPieceCode());
				game.dropPiece(promotionSquare.x, promotionSquare.y, false);
			} finally {
				gameLock.unlock();
			}
			moveMade();
		} else if (command == MainMenu.resignItem) {
			prompt(strings.resignPromptLinesOf(), yesCommand, noCommand);
		} else if (command == yesCommand) {
			closePanel();
			if (connection != null) {
				send(8);
			} else {
				forfeit();
				updateUi();
			}
		} else if (command == loginCommand) {
			if (connection != null) {
				connecting(true);
				if (!send(1, settings.username, settings.password)) {
					connecting(false);
				}
			}
		} else if (command == cancelCommand || command == MainMenu.logoutItem) {
			send(2);
			disconnect();
			showMain();
			closePanel();
		} else if (command == registerCommand) {
			message(wrap(strings.newAccountText()), okCommand, 0);
		} else if (command == GameListView.closeButton) {
			onMenu();
		} else if (command == GameListView.joinButton) {
			GameEntry entry = gameList.getSelectedGame();
			if (entry != null && !entry.own) {
				joined = entry;
				message(lines(strings.joiningLinesOf(), entry.name), closeCommand, 0);
				send(5, entry.gameId);
			}
		} else if (command == MainMenu.seekItem) {
			new SettingsMenu(panelView, this, gameLock, guest).resetLayout();
		} else if (command == SettingsMenu.seekButton) {
			message(strings.waitingLinesOf(), unseekCommand, 0);
			send(3, settings.seekMinutes, settings.seekIncrement, settings.seekColor, settings.seekRated);
		} else if (command == unseekCommand) {
			send(4);
			closePanel();
		} else if (command == answerYesCommand || command == answerNoCommand) {
			boolean yes = command == answerYesCommand;
			send(6, answering, answering == 5 ? challenge.gameId : 0, yes);
			closePanel();
			if (answering == 5) {
				challenge = yes ? null : gameList.takePending();
				if (challenge != null) {
					showChallenge(challenge);
				}
			}
		} else if (command == MainMenu.drawItem) {
			prompt(strings.drawOfferPromptLinesOf(), drawCommand, noCommand);
		} else if (command == drawCommand) {
			closePanel();
			send(7, 1, 0);
		} else if (command == takebackCommand) {
			closePanel();
			send(7, 2, takebackHalfMoves);
		} else if (command == MainMenu.abortItem || command == MainMenu.adjournItem) {
			closePanel();
			send(7, command == MainMenu.abortItem ? 3 : 4, 0);
		} else if (command == MainMenu.messageItem || command == InfoLayer.replyButton) {
			closePanel();
			String to = command == MainMenu.messageItem ? game.getPlayer(game.getPlayer(0).kind == 2 ? 0 : 1).playerName
					: chatShown.getText();
			chat = TextInputDialog.create(appContext, strings.labelTo() + " " + to, "", 80, 0);
			chat.prepare();
			chat.addCommand(sendCommand);
			chat.addCommand(dismissCommand);
			chat.setCommandListener(this);
			chat.open();
		} else if (command == sendCommand) {
			String text = chat.getText().trim();
			if (text.length() > 0) {
				send(9, text);
			}
		} else if (command == MainMenu.optionsItem) {
			new BoardScreen(panelView, this, gameLock).resetLayout();
		} else if (command == BoardScreen.saveButton) {
			closePanel();
			settings.apply(this, gameLock);
			board.requestRedraw();
		} else if (command == MainMenu.statisticsItem) {
			new ClockMenu(panelView, this).resetLayout();
		} else if (command == MainMenu.helpItem) {
			WrappedTextView help = new WrappedTextView(panelView, appContext.baseSet, strings.helpText(), appContext, appContext.maskPixels);
			help.setTitle(strings.labelHelp());
			help.setItem(backCommand);
			help.setListener(this);
			help.refresh();
		} else if (command == backCommand) {
			showMain();
		} else if (command == MainMenu.aboutItem) {
			message(strings.aboutLinesOf(), okCommand, 0);
		} else if (command == MainMenu.exitItem) {
			closePanel();
			saveState();
			appContext.activity.finish();
		} else {
			// Close, Cancel, No, OK and Back of the menus and messages
			closePanel();
		}
	}

	private void connect() {
		connection = new Connection(this);
		connecting(false);
		connection.connect(appContext.activity.getString(R.string.server_address));
	}

	/**
	 * Connecting (its timeout tries to log in) or verifying the account, with Cancel; shown before
	 * the step starts, so the answer to it comes after.
	 */
	private void connecting(boolean verifying) {
		TimedMenu menu = new TimedMenu(panelView, appContext, this);
		menu.setItem(cancelCommand);
		menu.addItems(verifying ? appContext.strings.verifyingLinesOf() : appContext.strings.connectingLinesOf());
		menu.show(verifying ? null : loginCommand, 1000);
	}

	private void disconnect() {
		Connection closing = connection;
		connection = null;
		sendMoveTask = null;
		gameList = null;
		if (closing != null) {
			closing.close();
		}
		if (inProgress()) {
			resetGame();
		}
	}

	/**
	 * A message of the protocol: its type, then strings, booleans and ints in order.
	 */
	static byte[] packet(int type, Object... values) {
		PacketWriter writer = new PacketWriter(type);
		for (Object value : values) {
			if (value instanceof String) {
				writer.writeString((String) value);
			} else if (value instanceof Boolean) {
				writer.writeBoolean((Boolean) value);
			} else {
				writer.writeInt((Integer) value);
			}
		}
		return writer.toBytes();
	}

	/**
	 * Sends a message; false when it could not go, as before the connection is open.
	 */
	private boolean send(int type, Object... values) {
		try {
			connection.send(packet(type, values));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// the lines with the values in place of the marks 1, 2 ... (characters, not digits)
	private static String[] lines(String[] lines, Object... values) {
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = lines[i];
			for (int v = 0; v < values.length; v++) {
				result[i] = replaceFirst(result[i], String.valueOf((char) (v + 1)), String.valueOf(values[v]));
			}
		}
		return result;
	}

	// an offer, challenge or invitation to accept or decline
	private void ask(int kind, String[] lines) {
		answering = kind;
		prompt(lines, answerYesCommand, answerNoCommand);
	}

	private void showChallenge(GameEntry entry) {
		BaseStrings strings = appContext.strings;
		challenge = entry;
		int length = entry.minutes * 60 + entry.increment * 40;
		ask(5, lines(strings.challengeLinesOf(), entry.name, entry.rating, entry.minutes, entry.increment,
				entry.color == 0 ? strings.labelAuto() : entry.color == 1 ? strings.labelWhite() : strings.labelBlack(),
				entry.rated ? strings.labelRated() : strings.labelUnrated(),
				length < 180 ? strings.labelLightning() : length < 900 ? strings.labelBlitz() : strings.labelStandard()));
	}

	/**
	 * A seek or a challenge as the server sends it: id, name, rating, minutes, increment, colour
	 * (0 white, 1 black, 2 either) and rated; a seek adds whether it is the player's own.
	 */
	private static GameEntry entry(DataInputStream in, boolean seek) throws IOException {
		return new GameEntry(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), (in.readInt() + 1) % 3,
				in.readBoolean(), seek && in.readBoolean());
	}

	/**
	 * What the server sends, on the connection's reading thread.
	 */
	@Override
	public final void onDataReceived(int type, byte[] data) {
		BaseStrings strings = appContext.strings;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (connection == null) {
			return;
		}
		try {
			switch (type) {
				case 100: {
					String handle = in.readUTF();
					guest = in.readBoolean();
					connection.setTag(1);
					gameList = new GameListView(panelView, appContext, this);
					closePanel();
					showMain();
					if (guest) {
						message(wrap(replaceFirst(strings.guestLoginText(), "\u0001", handle)), okCommand, 0);
					}
					break;
				}
				case 101:
					disconnect();
					prompt(wrap(strings.invalidLoginText()), registerCommand, closeCommand);
					break;
				case 102:
					gameList.upsertGame(entry(in, true));
					panelView.postInvalidate();
					break;
				case 103:
					gameList.scheduleGameRemoval(in.readInt());
					break;
				case 104: {
					GameEntry entry = entry(in, false);
					if (challenge == null) {
						showChallenge(entry);
					} else {
						gameList.queuePending(entry, true);
					}
					break;
				}
				case 105:
					message(lines(strings.declinedOfferLinesOf(), in.readUTF()), okCommand, 0);
					break;
				case 106: {
					String name = in.readUTF();
					message(lines(strings.unavailableLinesOf(), name.isEmpty() && joined != null ? joined.name : name), okCommand, 0);
					break;
				}
				case 107:
					startOnline(in);
					break;
				case 108:
					moved(in);
					break;
				case 109: {
					int kind = in.readInt();
					String name = in.readUTF();
					int halfMoves = in.readInt();
					ask(kind, kind == 1 ? lines(strings.drawOfferReceivedLinesOf(), name) : kind == 2
							? lines(strings.takebackOfferLinesOf(), name, halfMoves) : lines(kind == 3 ? strings.abortOfferLinesOf()
							: strings.adjournOfferLinesOf(), name));
					break;
				}
				case 110: {
					int kind = in.readInt();
					message(lines(kind == 1 ? strings.drawDeclinedLinesOf() : kind == 2 ? strings.takebackDeclinedLinesOf()
							: kind == 3 ? strings.abortDeclinedLinesOf() : strings.adjournDeclinedLinesOf(), in.readUTF()), okCommand, 0);
					break;
				}
				case 111:
					undo(in.readInt());
					break;
				case 112:
					ended(in.readInt(), in.readUTF());
					break;
				case 113: {
					String name = in.readUTF();
					chatShown = new InfoLayer(panelView, this);
					chatShown.setText(name);
					chatShown.setTitle(strings.labelChat());
					chatShown.addItems(wrap(name + ": " + in.readUTF()));
					chatShown.show(null, 0);
					break;
				}
				case 114:
					ask(6, lines(strings.resumeInviteLinesOf(), in.readUTF()));
					break;
				case 115:
					message(lines(strings.resumingLinesOf(), in.readUTF()), closeCommand, 0);
					break;
				default:
					break;
			}
		} catch (IOException e) {
			// a message shorter than its type: left alone
		}
	}

	/**
	 * A game starts (or resumes, with its moves): names, colours and clocks from the server.
	 */
	private void startOnline(DataInputStream in) throws IOException {
		String white = in.readUTF();
		String black = in.readUTF();
		int minutes = in.readInt();
		in.readInt();
		in.readBoolean();
		int colour = in.readInt();
		int count = in.readInt();
		searcher.stop();
		while (gameList.takePending() != null) {
			// challenges still waiting are void
		}
		challenge = null;
		gameLock.lockExclusive();
		try {
			game.restart();
			game.getPlayer(0).playerName = white;
			game.getPlayer(1).playerName = black;
			game.getPlayer(colour).kind = 0;
			game.getPlayer(colour ^ 1).kind = 2;
			game.setClock(0, minutes * 60);
			game.setClock(1, minutes * 60);
			board.setSide(colour);
		} finally {
			gameLock.unlock();
		}
		for (int i = 0; i < count; i++) {
			MoveRecord move = new MoveRecord(in.readInt(), in.readInt(), in.readInt(), in.readInt(), 0, 0, 0);
			int piece = in.readInt();
			if (piece != 0) {
				game.setPromotionType((byte) piece);
			}
			playOnBoard(move, false);
			gameLock.lockExclusive();
			try {
				game.advanceState();
			} finally {
				gameLock.unlock();
			}
		}
		board.selectSquare(4, colour == 0 ? 6 : 1);
		panelView.setSidePanel(null);
		showMain();
		sounds.playStart();
		startClock();
		nextTurn();
	}

	/**
	 * A move the server has taken: the echo of the player's own, or the opponent's, played on the
	 * board; then both clocks as the server keeps them.
	 */
	private void moved(DataInputStream in) throws IOException {
		MoveRecord move = new MoveRecord(in.readInt(), in.readInt(), in.readInt(), in.readInt(), 0, 0, 0);
		int piece = in.readInt();
		MoveRecord sent = sentMove;
		if (sent != null && sent.fromRow == move.fromRow && sent.fromCol == move.fromCol && sent.toRow == move.toRow
				&& sent.toCol == move.toCol) {
			sentMove = null;
			sendMoveTask = null;
		} else if (game.getState() == 1 && game.getCurrentPlayer().kind == 2) {
			if (piece != 0) {
				game.setPromotionType((byte) piece);
			}
			if (playOnBoard(move, settings.animateMoves) && afterMove(true)) {
				nextTurn();
			}
		}
		int white = in.readInt();
		int black = in.readInt();
		if (inProgress()) {
			gameLock.lockExclusive();
			try {
				game.setClock(0, white);
				game.setClock(1, black);
			} finally {
				gameLock.unlock();
			}
			updateUi();
		}
	}

	/**
	 * The server ends the game: 1 resigned, 2 draw agreed, 3 abort agreed, 4 adjourn agreed, 5 left
	 * and saved, 6 left.
	 */
	private void ended(int reason, String name) {
		BaseStrings strings = appContext.strings;
		sendMoveTask = null;
		if (reason == 1 || reason == 2) {
			gameLock.lockExclusive();
			try {
				if (reason == 2) {
					game.declareDraw();
				} else {
					game.forfeit(game.getPlayer(0).playerName.equals(name) ? game.getPlayer(0) : game.getPlayer(1));
				}
			} finally {
				gameLock.unlock();
			}
			updateUi();
			return;
		}
		resetGame();
		message(reason == 3 ? strings.abortAgreedLinesOf() : reason == 4 ? strings.adjournAgreedLinesOf()
				: lines(strings.leftGameLinesFor(reason == 5), name), endCommand, 0);
	}

	/**
	 * The connection failed or was lost: back to the board, with the reason.
	 */
	@Override
	public final void onError(Exception error, Connection failed) {
		if (failed != connection) {
			return;
		}
		boolean loggedIn = failed.getTag() == 1;
		disconnect();
		showMain();
		BaseStrings strings = appContext.strings;
		message(loggedIn ? strings.connectionLostLinesOf() : String.valueOf(error.getMessage()).contains("EACCES")
				? strings.networkPermissionLinesOf() : strings.connectionFailedLinesOf(), okCommand, 0);
	}

	/**
	 * The Menu key on the board: the main menu, in the mode that fits the game.
	 */
	@Override
	public final boolean onMenu() {
		panelView.setBottomBarVisible(false);
		MainMenu menu = new MainMenu(panelView, this);
		menu.setMode(gameList != null ? (inProgress() ? 3 : 4) : inProgress() ? 2 : 1);
		menu.resetLayout();
		return true;
	}

	/**
	 * The Back key on the board takes back the last move.
	 */
	@Override
	public final boolean onBack() {
		takeBack();
		return true;
	}

	/**
	 * Takes back the last move; against the engine also its reply, so it is the player's turn
	 * again. Online it asks the opponent to take back as many half moves as give the player the
	 * turn.
	 */
	private void takeBack() {
		if (game.getState() != 1 || game.getCurrentMove() == null) {
			return;
		}
		if (connection != null) {
			takebackHalfMoves = humanToMove() ? 2 : 1;
			if (takebackHalfMoves <= game.getHistory().size()) {
				prompt(lines(appContext.strings.takebackPromptLinesOf(), takebackHalfMoves), takebackCommand, noCommand);
			}
			return;
		}
		searcher.stop();
		undo(0);
	}

	/**
	 * Takes back so many half moves, or with 0 one and then, against the engine, its move too.
	 */
	private void undo(int halfMoves) {
		gameLock.lockExclusive();
		try {
			putBack();
			for (int done = 0; game.getCurrentMove() != null
					&& (halfMoves > 0 ? done < halfMoves : done == 0 || game.getCurrentPlayer().kind == 1); done++) {
				MoveRecord move = game.getCurrentMove();
				game.clickSquare(move.toRow, move.toCol, true);
				game.dropPiece(move.fromRow, move.fromCol, true);
				if (game.getState() == 13) {
					MoveRecord rook = rookStep(true);
					game.dropPiece(rook.toRow, rook.toCol, true);
				}
				game.advanceState();
			}
		} finally {
			gameLock.unlock();
		}
		nextTurn();
	}

	/**
	 * Plays the next move of the history again; against the engine also its reply.
	 */
	private void replay() {
		if (game.getState() != 1 || game.getCurrentPlayer().kind != 0 || connection != null) {
			return;
		}
		MoveRecord move = game.getNextMove();
		while (move != null) {
			game.restorePromotionType(move);
			if (!playOnBoard(move, false) || !afterMove(false)) {
				return;
			}
			move = game.getCurrentPlayer().kind == 1 ? game.getNextMove() : null;
		}
		nextTurn();
	}

	/**
	 * A touch on the board: it picks up a piece of the player to move, puts down a piece held
	 * after a tap, or begins a swipe.
	 */
	@Override
	public final void onPress(int x, int y) {
		board.setMarksHidden(true);
		gesture.reset();
		gesture.position.x = x;
		gesture.position.y = y;
		gesture.state = 1;
		Point square = board.pixelToSquare(x, y);
		if (square == noSquare || !humanToMove()) {
			return;
		}
		if (game.getState() == 2) {
			gesture.state = 0;
			board.stopBlink();
			dropAt(square.x, square.y);
			return;
		}
		gameLock.lockExclusive();
		try {
			game.clickSquare(square.x, square.y, false);
		} finally {
			gameLock.unlock();
		}
		if (game.getState() == 2) {
			gesture.state = 2;
			board.selectSquare(square.x, square.y);
			board.requestRedraw();
		}
	}

	@Override
	public final void onMove(int x, int y) {
		if (gesture.state == 2 && game.getState() == 2) {
			board.beginDrag(x, y);
		}
	}

	/**
	 * The end of a touch: a dragged piece is put down where it is let go; a piece let go on its
	 * own square stays in the hand until the next tap. Without a piece a long stroke across the
	 * board takes back (leftwards) or replays (rightwards) a move, and a tap starts a game when
	 * none is on.
	 */
	@Override
	public final void onRelease(int x, int y) {
		int stroke = gesture.state;
		gesture.state = 0;
		if (stroke == 2 && game.getState() == 2) {
			Point square = board.pixelToSquare(x, y);
			Point from = game.getSelected();
			if (square == noSquare) {
				dropAt(from.x, from.y);
			} else if (square.x != from.x || square.y != from.y) {
				dropAt(square.x, square.y);
			} else {
				board.selectSquare(from.x, from.y);
				board.startBlink();
			}
			return;
		}
		if (stroke != 1) {
			return;
		}
		int dx = x - gesture.position.x;
		int dy = y - gesture.position.y;
		if (Math.abs(dx) >= 4 * BoardView.squareSize.width && Math.abs(dy) < Math.abs(dx) / 2
				&& System.currentTimeMillis() - gesture.startTime < 1500) {
			if (dx < 0) {
				takeBack();
			} else {
				replay();
			}
		} else if (!inProgress() && Math.abs(dx) < BoardView.squareSize.width && Math.abs(dy) < BoardView.squareSize.height) {
			newGame();
		}
	}

	/**
	 * Puts the held piece down on a square: a move if it is one of the piece's moves (a pawn
	 * reaching the last rank asks what it becomes first), otherwise the piece goes back.
	 */
	private void dropAt(int x, int y) {
		if (isPromotion(x, y)) {
			promotionSquare = new Point(x, y);
			promotionMenu = new PromotionMenu(panelView, this);
			promotionMenu.resetLayout();
			return;
		}
		gameLock.lockExclusive();
		try {
			game.dropPiece(x, y, false);
			if (game.getState() == 13) {
				MoveRecord rook = rookStep(false);
				game.dropPiece(rook.toRow, rook.toCol, false);
			}
		} finally {
			gameLock.unlock();
		}
		if (game.getState() == 1) {
			board.requestRedraw();
		} else {
			moveMade();
		}
	}

	/**
	 * The player's move is finished; online it goes to the server, resent until echoed, a
	 * promotion's piece first.
	 */
	private void moveMade() {
		MoveRecord move = game.getCurrentMove();
		boolean goesOn = afterMove(false);
		if (connection != null) {
			if (((move.piece & 0xE) >> 1) == 1 && (move.toCol == 0 || move.toCol == 7)) {
				send(10, move.flags & 0xF);
			}
			sentMove = move;
			sendMoveTask = new SendMoveTask(this, move);
			appContext.timer.schedule(sendMoveTask, 0, 3000);
		}
		if (goesOn) {
			nextTurn();
		}
	}

	private boolean isPromotion(int x, int y) {
		byte piece = game.getHeldPiece();
		if (((piece & 0xE) >> 1) != 1 || y != ((piece & 1) == 0 ? 0 : 7)) {
			return false;
		}
		MoveBuffer moves = game.getPendingMoves();
		MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < moves.getSize(); i++) {
			moves.getMove(i, move);
			if (move.toRow == x && move.toCol == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keys on the board: the arrows move the cursor (up is up on the screen), the centre key picks
	 * up and puts down, or starts a game when none is on.
	 */
	@Override
	public final void onKey(int keyCode) {
		board.setMarksHidden(false);
		if (!inProgress()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				newGame();
			}
			return;
		}
		if (!humanToMove()) {
			return;
		}
		Point square = board.getSelectedSquare();
		int step = board.getActiveSide() == 0 ? 1 : -1;
		int x = square.x;
		int y = square.y;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				y -= step;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				y += step;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				x -= step;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				x += step;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (game.getState() == 2) {
					dropAt(x, y);
				} else {
					gameLock.lockExclusive();
					try {
						game.clickSquare(x, y, false);
					} finally {
						gameLock.unlock();
					}
					board.selectSquare(x, y);
					board.requestRedraw();
				}
				return;
			default:
				return;
		}
		board.selectSquare(Math.max(0, Math.min(7, x)), Math.max(0, Math.min(7, y)));
		board.requestRedraw();
	}

	/**
	 * The board stops being shown (false) or is shown again (true): the engine pauses meanwhile.
	 */
	@Override
	public final void onActiveChanged(boolean active) {
		searcher.setPaused(!active);
	}
}
