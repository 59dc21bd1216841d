/*
 * Drives the app through AppHarness as a user would, with keys, taps and drags. It checks what
 * each menu opens, the settings and statistics, taking back and replaying moves, and the game kept
 * when the app stops. game(), controller() and view() expose the state behind the screen. Panel 1
 * holds whichever menu, dialog or message is shown over the board. A tap at 200, 150 starts a
 * game, after which the menu puts Resign first.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvora.movelist.WrappedTextView;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The menu and what it opens, undo and redo, and the game kept between starts, worked through the
 * keys and touches of a user.
 */
public class MenuTest extends AppHarness {

	// opens Options (in a game, Resign comes first) and moves down to the item at index (Game 0
	// ... Password 10)
	private void options(int index) throws InterruptedException {
		key("MENU");
		// State 0 means no game is running; during a game Resign sits above Options, so one more
		// step down is needed.
		if (game().getState() != 0) {
			key("DPAD_DOWN");
		}
		key("DPAD_CENTER");
		for (int i = 0; i < index; i++) {
			key("DPAD_DOWN");
		}
	}

	private void save() throws InterruptedException {
		// Over the options screen, the first item of the menu keeps the changes; the tests use
		// save only there.
		key("MENU");
		key("DPAD_CENTER");
	}

	@Test
	public void theMenuOffersWhatFitsAndClosesWithBack() throws Exception {
		launchAccepted();
		key("MENU");
		assertEquals("Options... Statistics... Help... About... Exit", text(view().getPanel(1)));
		key("BACK");
		assertNull(view().getPanel(1));
		tap(200, 150);
		key("MENU");
		assertEquals("Resign Options... Statistics... Help... About... Exit", text(view().getPanel(1)));
		// A second MENU closes the menu, as BACK does.
		key("MENU");
		assertNull(view().getPanel(1));
	}

	@Test
	public void resigningRecordsTheLossAtTheEngineLevel() throws Exception {
		launchAccepted();
		tap(200, 150);
		key("MENU");
		key("DPAD_CENTER");
		assertEquals("Would you like to resign?", text(view().getPanel(1)));
		answer(true);
		// Level 1 is index 0 in the statistics, so the resignation counts as a loss there.
		assertEquals("Noname resigned! AI (1) wins.", text(view().getPanel(1)));
		assertEquals(1, controller().getStatistics().getRecord(0)[1]);
	}

	@Test
	public void optionsAreSavedAndAppliedAtOnceOrLeftByCancel() throws Exception {
		launchAccepted();
		options(2);
		key("DPAD_RIGHT");
		key("DPAD_DOWN");
		key("DPAD_RIGHT");
		for (int i = 0; i < 4; i++) {
			key("DPAD_DOWN");
		}
		key("DPAD_LEFT");
		key("DPAD_DOWN");
		key("DPAD_RIGHT");
		save();
		GameSettings settings = controller().getSettings();
		assertEquals(1, settings.side);
		assertEquals(1, settings.pieceSet);
		assertEquals(4, settings.volume);
		assertEquals(true, settings.vibrate);
		assertEquals(1, controller().board.getActiveSide());
		// The volume setting of 4 reaches the sound effects as 0.4.
		assertEquals(0.4f, (Float) get(controller().getSoundEffects(), "volume"), 0.001f);
		options(4);
		key("DPAD_RIGHT");
		// MENU over a changed option asks before leaving; answering no closes the options and
		// leaves showMoves as it was.
		key("MENU");
		answer(false);
		assertEquals(true, settings.showMoves);
		assertNull(view().getPanel(1));
	}

	@Test
	public void levelsAboveFiveAreRefused() throws Exception {
		launchAccepted();
		options(1);
		for (int i = 0; i < 5; i++) {
			key("DPAD_RIGHT");
		}
		assertTrue(text(view().getPanel(1)).startsWith("Chess Lite is limited to levels 1 through 5."));
		// Waits before the key that closes the message.
		idle(400);
		key("DPAD_CENTER");
		assertTrue(view().getPanel(1) instanceof BoardScreen);
		// The level stays at the highest allowed, 5.
		save();
		assertEquals(5, controller().getSettings().level);
	}

	@Test
	public void changingTheGameDuringAGameAsksAndResignsOnOk() throws Exception {
		launchAccepted();
		tap(200, 150);
		options(1);
		key("DPAD_RIGHT");
		save();
		// Changing the level during a game asks first; answering no keeps the game and level 1.
		assertTrue(text(view().getPanel(1)).startsWith("The changed options are incompatible"));
		answer(false);
		assertEquals(1, game().getState());
		assertEquals(1, controller().getSettings().level);
		options(1);
		key("DPAD_RIGHT");
		save();
		// Answering yes resigns the game, which ends it (state 0), keeps level 2 and counts a loss
		// at index 0.
		answer(true);
		assertEquals(0, game().getState());
		assertEquals(2, controller().getSettings().level);
		assertEquals(1, controller().getStatistics().getRecord(0)[1]);
	}

	@Test
	public void usernameAndPasswordAreTypedInADialog() throws Exception {
		launchAccepted();
		options(9);
		key("DPAD_RIGHT");
		enter("Alice");
		key("DPAD_DOWN");
		key("DPAD_RIGHT");
		enter("secret");
		assertTrue(text(view().getPanel(1)).isEmpty());
		// The password shows as four stars, although it has six letters.
		assertEquals("****", ((String[]) get(((BoardScreen) view().getPanel(1)).itemAt(10), "values"))[1]);
		save();
		assertEquals("Alice", controller().getSettings().username);
		assertEquals("secret", controller().getSettings().password);
		tap(200, 150);
		// The next game takes the username as player 0's name.
		assertEquals("Alice", game().getPlayer(0).playerName);
	}

	@Test
	public void statisticsShowEachLevelAndResetClearsThem() throws Exception {
		launchAccepted();
		controller().getStatistics().recordWin(1);
		key("MENU");
		key("DPAD_DOWN");
		key("DPAD_CENTER");
		ClockMenu statistics = (ClockMenu) view().getPanel(1);
		// Right steps the statistics to level index 1, where the win was recorded: item 3 shows
		// the one win and item 2 the rating.
		key("DPAD_RIGHT");
		assertEquals("1", ((com.obvora.movelist.ListItem) statistics.itemAt(3)).items[1]);
		assertEquals(String.valueOf(controller().getStatistics().getRating()), ((com.obvora.movelist.ListItem) statistics.itemAt(2)).items[1]);
		key("MENU");
		key("DPAD_CENTER");
		assertEquals("Would you like to reset the statistics?", text(view().getPanel(1)));
		answer(true);
		assertEquals(1500, controller().getStatistics().getRating());
		assertNull(view().getPanel(1));
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		launchAccepted();
		key("MENU");
		key("DPAD_DOWN");
		key("DPAD_DOWN");
		key("DPAD_CENTER");
		assertTrue(main() instanceof WrappedTextView);
		assertTrue(text(main()).startsWith("* To start a new game, tap on the"));
		key("BACK");
		assertSame(controller().board, main());
		key("MENU");
		// The menu wraps: up from Options goes to Exit, and up again to About.
		key("DPAD_UP");
		key("DPAD_UP");
		key("DPAD_CENTER");
		assertEquals("Chess Lite ver. 2.4.1 © 2007-2011 Examplesoft, LLC All rights reserved. www.examplesoft.example",
				text(view().getPanel(1)));
		idle(400);
		// The first tap closes About and the second starts a game, so one step up from Resign
		// wraps to Exit.
		tap(200, 150);
		tap(200, 150);
		key("MENU");
		key("DPAD_UP");
		key("DPAD_CENTER");
		assertTrue(app.get().isFinishing());
		// Exiting writes the game to the file "state".
		assertTrue(app.get().getFileStreamPath("state").length() > 0);
	}

	@Test
	public void backAndASwipeLeftTakeBackASwipeRightReplays() throws Exception {
		launchAccepted();
		tap(200, 150);
		move("e2e4");
		// Waits for the engine's reply, so two half-moves are in the history and White is to move
		// again.
		waitFor(() -> game().getHistory().size() == 2 && game().getState() == 1, 20000);
		key("BACK");
		// moveIndex -1 means both half-moves are taken back, with the e2 pawn home.
		assertEquals(-1, (int) (Integer) get(game(), "moveIndex"));
		assertEquals(2, game().getBoard().getSquare(4, 6) & 0xF);
		// A drag to the right replays both half-moves (moveIndex 1), and a drag to the left takes
		// them back.
		drag(20, 150, 400, 150);
		assertEquals(1, (int) (Integer) get(game(), "moveIndex"));
		assertEquals(0, game().getTurn());
		drag(400, 150, 20, 150);
		assertEquals(-1, (int) (Integer) get(game(), "moveIndex"));
		// With nothing left to take back, BACK keeps moveIndex at -1.
		key("BACK");
		assertEquals(-1, (int) (Integer) get(game(), "moveIndex"));
	}

	// the pixels of the column of taken pieces right of the board, that differ from the board
	// image's plain colour there
	private int piecesInTheColumn() {
		return marked(381, 60, 422, 260, 0xff263238);
	}

	@Test
	public void aCaptureTakenBackLeavesTheColumnOfTakenPiecesEmpty() throws Exception {
		launchAccepted();
		twoPlayers("e2e4", "d7d5", "e4d5");
		// e4xd5 puts a black pawn in the column; taking the capture back must leave no piece
		// pixels at all.
		assertTrue(piecesInTheColumn() > 0);
		key("BACK");
		assertEquals(0, piecesInTheColumn());
	}

	@Test
	public void castlingAndPromotionAreTakenBackAndReplayedWhole() throws Exception {
		launchAccepted();
		twoPlayers("e2e4", "e7e5", "g1f3", "g7g5", "f1c4", "g5g4", "e1g1");
		assertEquals(8, game().getBoard().getSquare(5, 7) & 0xF);
		// One BACK takes back king and rook together, putting the king (12) on e1 and the rook (8)
		// on h1.
		key("BACK");
		assertEquals(12, game().getBoard().getSquare(4, 7) & 0xF);
		assertEquals(8, game().getBoard().getSquare(7, 7) & 0xF);
		drag(20, 150, 400, 150);
		assertEquals(12, game().getBoard().getSquare(6, 7) & 0xF);
		assertEquals(8, game().getBoard().getSquare(5, 7) & 0xF);
		// Black's g-pawn takes on f3, walks to g2 and takes the f1 rook, which opens the promotion
		// menu.
		for (String move : new String[] {"g4f3", "d2d3", "f3g2", "d3d4", "g2f1"}) {
			move(move);
		}
		assertTrue(view().getPanel(1) instanceof PromotionMenu);
		key("DPAD_DOWN");
		key("DPAD_DOWN");
		key("DPAD_DOWN");
		key("DPAD_CENTER");
		// Code 5 is a black knight.
		assertEquals(5, game().getBoard().getSquare(5, 7) & 0xF);
		key("BACK");
		// Taking back restores the black pawn (3) on g2 and the white rook on f1.
		assertEquals(3, game().getBoard().getSquare(6, 6) & 0xF);
		assertEquals(8, game().getBoard().getSquare(5, 7) & 0xF);
		drag(20, 150, 400, 150);
		assertEquals(5, game().getBoard().getSquare(5, 7) & 0xF);
	}

	@Test
	public void anUnfinishedGameIsOfferedOnTheNextStart() throws Exception {
		launchAccepted();
		tap(200, 150);
		move("e2e4");
		waitFor(() -> game().getHistory().size() == 2 && game().getState() == 1, 20000);
		idle(1500);
		int clock = game().getClock(0);
		byte[] board = game().getBoard().getSquares().clone();
		restart();
		assertEquals("Last game has not finished. Would you like to continue?", text(view().getPanel(1)));
		answer(true);
		assertEquals(1, game().getState());
		assertEquals(2, game().getHistory().size());
		assertEquals(0, game().getTurn());
		assertEquals("AI (1)", game().getPlayer(1).playerName);
		// The clock kept across the restart is at least what it read before it.
		assertTrue(game().getClock(0) >= clock);
		assertTrue(java.util.Arrays.equals(board, game().getBoard().getSquares()));
		restart();
		answer(false);
		assertEquals(0, game().getState());
		// Once the offer is declined, the saved game is not offered on the next start.
		restart();
		assertNull(view().getPanel(1));
		app.pause().stop().destroy();
		try (FileOutputStream out = new FileOutputStream(app.get().getFileStreamPath("state"))) {
			// A state file that is not a saved game leaves the launch on a WrappedTextView rather
			// than the board.
			out.write("not a saved game".getBytes());
		}
		launch();
		assertTrue(main() instanceof WrappedTextView);
	}
}
