/*
 * Checks the rating kept against the engine's levels: a result moves the player's rating and the
 * level's rating, adds to that level's record, and survives writeState, readState and reset. Going
 * by the arrays asserted here, a record reads as wins, losses, draws, the level's rating and games
 * played.
 */
package com.obvora.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The statistics against the engine's levels.
 */
public class EloRatingTest {

	@Test
	public void aResultMovesBothRatingsAndCountsOncePerGame() {
		EloRating elo = new EloRating();
		elo.recordWin(3);
		// With both ratings at 1500, the win lifts the player by 13 and lowers level 3 by 12, to
		// 1488.
		assertEquals(1513, elo.getRating());
		assertArrayEquals(new int[] {1, 0, 0, 1488, 1}, elo.getRecord(3));
		elo.recordLoss(3);
		// A second result before allowUpdate leaves the rating unchanged.
		assertEquals(1513, elo.getRating());
		elo.allowUpdate();
		elo.recordLoss(0);
		assertTrue(elo.getRating() < 1513);
		assertEquals(1, elo.getRecord(0)[1]);
	}

	@Test
	public void aDrawBetweenEqualsChangesNothingButTheCount() {
		EloRating elo = new EloRating();
		elo.recordDraw(3);
		assertEquals(1500, elo.getRating());
		assertArrayEquals(new int[] {0, 0, 1, 1500, 1}, elo.getRecord(3));
	}

	@Test
	public void statisticsSurviveWritingAndReadingAndAResetClearsThem() throws Exception {
		EloRating elo = new EloRating();
		elo.recordWin(7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		elo.writeState(new DataOutputStream(bytes));
		EloRating read = new EloRating();
		read.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(elo.getRating(), read.getRating());
		assertArrayEquals(elo.getRecord(7), read.getRecord(7));
		read.reset();
		assertEquals(1500, read.getRating());
		// The reset puts level 7 back to 1900, not 1500, so each level starts from a rating of its
		// own.
		assertArrayEquals(new int[] {0, 0, 0, 1900, 0}, read.getRecord(7));
	}
}
