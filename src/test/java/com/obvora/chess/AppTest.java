/*
 * End-to-end tests of local play on the harness. Each test accepts the licence, starts a game with
 * a tap or a key, feeds moves by drag, tap or key, and then checks the game state, the board
 * squares, the panel over the board, the statistics, the sound pool or the vibrator. Board squares
 * are addressed as getSquare(file, 8 - rank).
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import com.obvora.movelist.WrappedTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * The local jobs, worked as a user works them: start, a game against the engine, two players,
 * promotion, the end of a game, the clocks, the settings that sound and vibration follow.
 */
public class AppTest extends AppHarness {

	@Test
	public void startShowsTheSplashThenTheLicenceOnceThenTheBoard() throws Exception {
		// The activity is built directly rather than through launch, so the splash can be seen
		// before started waits past it.
		app = Robolectric.buildActivity(Launcher.class).setup();
		assertTrue(main() instanceof SplashLayer);
		started();
		assertTrue(main() instanceof WrappedTextView);
		assertTrue(text(main()).startsWith("End-User License Agreement"));
		answer(true);
		assertSame(controller().board, main());
		assertEquals(0, game().getState());
		assertTrue(app.get().adView.isLoaded());
		// After a restart the board shows at once, with no licence prompt.
		restart();
		assertSame(controller().board, main());
	}

	@Test
	public void declinedLicenceClosesTheApp() throws Exception {
		launch();
		answer(false);
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void engineRepliesFromTheBookWhileTheClocksRun() throws Exception {
		launchAccepted();
		tap(200, 150);
		assertEquals(1, game().getState());
		move("e2e4");
		waitFor(() -> game().getHistory().size() == 2 && game().getState() == 1, 20000);
		MoveRecord reply = (MoveRecord) game().getHistory().elementAt(1);
		// fromRow gives the file and 8 - fromCol the rank, so fromRow 2 with fromCol 1 reads as
		// c7.
		String played = "" + (char) ('a' + reply.fromRow) + (8 - reply.fromCol) + (char) ('a' + reply.toRow) + (8 - reply.toCol);
		assertTrue(played, Arrays.asList("c7c5", "c7c6", "e7e5", "e7e6").contains(played));
		int clock = game().getClock(0);
		// The clock value captured at this point must grow by at least 2 within five seconds.
		waitFor(() -> game().getClock(0) >= clock + 2, 5000);
	}

	@Test
	public void aPieceMovesByTwoTapsAndGoesBackWhenDroppedAmiss() throws Exception {
		launchAccepted();
		tap(200, 150);
		tap(px("g1", 0), py("g1", 1));
		assertEquals(2, game().getState());
		tap(px("f3", 0), py("f3", 1));
		// Square (5,5) is f3, and its low four bits must hold 4 once the knight has landed there.
		assertEquals(4, game().getBoard().getSquare(5, 5) & 0xF);
		waitFor(() -> game().getHistory().size() == 2 && game().getState() == 1, 20000);
		// The a2 pawn blocks the rook, so the drag is rejected: a1 keeps its 8 and the history
		// stays at 2.
		move("a1a5");
		assertEquals(1, game().getState());
		assertEquals(8, game().getBoard().getSquare(0, 7) & 0xF);
		assertEquals(2, game().getHistory().size());
	}

	@Test
	public void theKeysMoveTheCursorPickUpAndPutDown() throws Exception {
		launchAccepted();
		key("DPAD_CENTER");
		assertEquals(1, game().getState());
		// The second press picks up the piece under the cursor, two ups move it, and the last
		// press drops it; e4 at (4,4) gets 2 and e2 at (4,6) becomes empty.
		key("DPAD_CENTER");
		key("DPAD_UP");
		key("DPAD_UP");
		key("DPAD_CENTER");
		assertEquals(2, game().getBoard().getSquare(4, 4) & 0xF);
		assertEquals(0, game().getBoard().getSquare(4, 6) & 0xF);
	}

	@Test
	public void twoPlayersPlayToCheckmateWhichShowsTheWinner() throws Exception {
		launchAccepted();
		int rating = controller().getStatistics().getRating();
		// This is the fool's mate sequence, ending in Black mating on h4.
		twoPlayers("f2f3", "e7e5", "g2g4", "d8h4");
		assertEquals(4, game().getState());
		assertEquals("Checkmate! Black wins.", text(view().getPanel(1)));
		// A two-player game leaves the rating unchanged.
		assertEquals(rating, controller().getStatistics().getRating());
		// The wait outlasts the 300 ms in which a prompt ignores input.
		idle(400);
		tap(200, 150);
		assertEquals(0, game().getState());
	}

	@Test
	public void theCheckMessageClosesOnTimeThoughTheWindowLosesFocus() throws Exception {
		launchAccepted();
		twoPlayers("e2e4", "f7f6", "d1h5");
		assertEquals("Check!", text(view().getPanel(1)));
		// The focus loss comes partway through, and the message must still be gone about 1.8 s
		// after it appeared.
		idle(700);
		view().onWindowFocusChanged(false);
		idle(1100);
		assertEquals(null, view().getPanel(1));
	}

	@Test
	public void engineMatesAndTheLossIsRecordedAtItsLevel() throws Exception {
		launchAccepted();
		twoPlayers("f2f3", "e7e5", "g2g4");
		// Setting kind 1 on the player at index 1 hands Black's move to the engine, and redrawAll
		// lets it act.
		game().getPlayer(1).kind = 1;
		controller().redrawAll();
		waitFor(() -> view().getPanel(1) != null, 20000);
		assertEquals("Checkmate! Black wins.", text(view().getPanel(1)));
		// Entry 1 of record 0 must read 1 after this loss, and the rating must drop below 1500.
		assertEquals(1, controller().getStatistics().getRecord(0)[1]);
		assertTrue(controller().getStatistics().getRating() < 1500);
	}

	@Test
	public void aPawnOnTheLastRankBecomesThePieceChosen() throws Exception {
		launchAccepted();
		twoPlayers("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6g7", "a7a6", "g7h8");
		assertTrue(view().getPanel(1) instanceof PromotionMenu);
		// Three downs move the choice to the fourth entry of the menu.
		key("DPAD_DOWN");
		key("DPAD_DOWN");
		key("DPAD_DOWN");
		key("DPAD_CENTER");
		// h8 at (7,0) must hold 2 << 1, which is 4, and getTurn must give 1, so the turn has
		// passed to the other side.
		assertEquals(2 << 1, game().getBoard().getSquare(7, 0) & 0xF);
		assertEquals(1, game().getTurn());
	}

	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		launchAccepted();
		GameSettings settings = controller().getSettings();
		settings.vibrate = true;
		tap(200, 150);
		move("d2d4");
		waitFor(() -> game().getHistory().size() == 2 && game().getState() == 1, 20000);
		SoundPool pool = (SoundPool) get(controller().getSoundEffects(), "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.move));
		// The move sound must play at left volume 0.5, within 0.001.
		assertEquals(0.5f, shadowOf(pool).getResourcePlaybacks(R.raw.move).get(0).leftVolume, 0.001f);
		Vibrator vibrator = (Vibrator) app.get().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
		shadowOf(pool).clearPlayed();
		// With sound turned off, the next exchange of moves must play no move sound.
		settings.sound = false;
		move("c2c4");
		waitFor(() -> game().getHistory().size() == 4 && game().getState() == 1, 20000);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.move));
	}
}
