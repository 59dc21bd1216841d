/*
 * Checks Game's rules by driving it as the controller does, with clicks, drops and advanceState,
 * and then reading the states, board codes and pending moves it leaves. A square is given as x,
 * the file counted from a, and y, counted down from rank 8, so e2 is 4, 6. The low four bits of a
 * board code are the piece type shifted left once, with the colour in bit 0. Types run from pawn 1
 * to king 6 in pnbrqk order, so 12 is the white king and 13 the black king.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of Game that the jobs rest on: legal moves, check and mate, castling, en passant,
 * promotion and the draws.
 */
public class GameRulesTest {

	private static Game started() {
		Game game = new Game();
		game.restart();
		return game;
	}

	/**
	 * Plays moves such as e2e4, or g7h8n for a promotion, as the controller does: pick up, put
	 * down, the castling rook's second step, and the turn passed on. Returns the state the last
	 * move left before the turn passed.
	 */
	static int play(Game game, String... moves) {
		int state = 0;
		for (String move : moves) {
			game.clickSquare(move.charAt(0) - 'a', '8' - move.charAt(1), false);
			// State 2 means the piece was picked up; a refused square leaves state 1.
			assertEquals(move, 2, game.getState());
			if (move.length() == 5) {
				// The type is the letter's index in pnbrqk plus one, so n gives 2 and q gives 5.
				game.setPromotionType((byte) ("pnbrqk".indexOf(move.charAt(4)) + 1));
			}
			game.dropPiece(move.charAt(2) - 'a', '8' - move.charAt(3), false);
			// State 13 leaves the castling rook still to move, and pending move 0 holds its
			// squares; fromRow and toRow carry x, as clickSquare takes it.
			if (game.getState() == 13) {
				MoveRecord rook = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
				game.getPendingMoves().getMove(0, rook);
				game.clickSquare(rook.fromRow, rook.fromCol, false);
				game.dropPiece(rook.toRow, rook.toCol, false);
			}
			// The state is read before advanceState passes the turn on, because it carries the
			// result of the move: check, mate or a draw.
			state = game.getState();
			game.advanceState();
		}
		return state;
	}

	private static int piece(Game game, String square) {
		// Masking with 0xF keeps the type and the colour bit.
		return game.getBoard().getSquare(square.charAt(0) - 'a', '8' - square.charAt(1)) & 0xF;
	}

	@Test
	public void whiteHasTwentyMovesAtTheStart() {
		Game game = started();
		MoveBuffer moves = new MoveBuffer();
		int count = 0;
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				game.generateMoves(x, y, moves, true);
				// The count adds the buffer's size after each square, so each call must leave only
				// that square's moves: 16 pawn moves and 4 knight moves make 20.
				count += moves.getSize();
			}
		}
		assertEquals(20, count);
	}

	@Test
	public void movesAgainstTheRulesAreRefused() {
		Game game = started();
		play(game, "e2e4", "e7e5", "d1h5");
		// the pinned f-pawn and the blocked e-pawn have no move, so neither is picked up
		game.clickSquare(5, 1, false);
		assertEquals(1, game.getState());
		game.clickSquare(4, 3, false);
		assertEquals(1, game.getState());
		game = started();
		play(game, "e2e4", "f7f5", "d1h5");
		// in check: a move that does not meet it, or a king that would stay in it, is refused
		game.clickSquare(0, 1, false);
		assertEquals(1, game.getState());
		// The g-pawn's step to g5 does not stand between h5 and e8, where only g6 would, so the
		// pawn stays on g7 as code 3.
		game.clickSquare(6, 1, false);
		game.dropPiece(6, 3, false);
		assertEquals(1, game.getState());
		assertEquals(3, piece(game, "g7"));
	}

	@Test
	public void checkThenCheckmate() {
		Game game = started();
		// The king on e8 is checked along h5-g6-f7-e8, which gives state 3; the second line is the
		// shortest mate and gives state 4.
		assertEquals(3, play(game, "e2e4", "f7f6", "d1h5"));
		game = started();
		assertEquals(4, play(game, "f2f3", "e7e5", "g2g4", "d8h4"));
	}

	@Test
	public void stalemateEndsTheGame() {
		Game game = started();
		assertEquals(7, play(game, "e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
				"c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6"));
	}

	@Test
	public void bothSidesCastleWithTheRook() {
		Game game = started();
		play(game, "e2e4", "d7d5", "g1f3", "c8g4", "f1e2", "b8c6");
		game.clickSquare(4, 7, false);
		game.dropPiece(6, 7, false);
		// only the rook may follow the king
		game.clickSquare(5, 6, false);
		// Clicking the f2 pawn while the rook is still due keeps state 13 and leaves the pawn (2)
		// where it is.
		assertEquals(13, game.getState());
		assertEquals(2, piece(game, "f2"));
		game.clickSquare(7, 7, false);
		game.dropPiece(5, 7, false);
		game.advanceState();
		// e8c8 runs through play's rook step, which brings the a8 rook to d8 (9).
		play(game, "d8d7", "d2d3", "e8c8");
		assertEquals(12, piece(game, "g1"));
		assertEquals(8, piece(game, "f1"));
		assertEquals(13, piece(game, "c8"));
		assertEquals(9, piece(game, "d8"));
		assertEquals(0, piece(game, "a8"));
	}

	@Test
	public void castlingThroughAnAttackedSquareIsRefused() {
		Game game = started();
		// The black knight ends on h3, where it covers g1 but not f1.
		play(game, "e2e4", "g8f6", "g1f3", "f6h5", "f1e2", "h5f4", "a2a3", "f4h3");
		game.clickSquare(4, 7, false);
		assertEquals(2, game.getState());
		assertFalse(moveTo(game, 6, 7));
		assertTrue(moveTo(game, 5, 7));
	}

	private static boolean moveTo(Game game, int x, int y) {
		MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < game.getPendingMoves().getSize(); i++) {
			game.getPendingMoves().getMove(i, move);
			// toRow is compared with x, as in play's rook step.
			if (move.toRow == x && move.toCol == y) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void enPassantTakesThePawnBeside() {
		Game game = started();
		// After d7d5 the e5 pawn takes on d6, and the black pawn it passed on d5 is removed.
		play(game, "e2e4", "a7a6", "e4e5", "d7d5", "e5d6");
		assertEquals(2, piece(game, "d6"));
		assertEquals(0, piece(game, "d5"));
	}

	@Test
	public void promotionMakesTheChosenPieceForEitherSide() {
		Game game = started();
		// Black's h-pawn takes on g4, steps to g3, takes on h2 and then takes the g1 knight,
		// promoting to a knight.
		play(game, "g2g4", "h7h5", "a2a3", "h5g4", "a3a4", "g4g3", "a4a5", "g3h2", "a5a6", "h2g1n");
		// Knight type 2 shifted left once, with the black bit set, gives 5.
		assertEquals(2 << 1 | 1, piece(game, "g1"));
		play(game, "a6b7", "a7a6", "b7a8q");
		assertEquals(5 << 1, piece(game, "a8"));
	}

	@Test
	public void threefoldRepetitionIsADraw() {
		Game game = started();
		// Both knights go out and back twice, so the start position stands for the third time
		// after the eighth half-move, which gives state 6.
		assertEquals(6, play(game, "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1", "f6g8"));
	}

	@Test
	public void aSavedGameLoadsWithItsHistoryAndItsEnPassantChance() throws Exception {
		Game game = started();
		play(game, "e2e4", "d7d5", "e4e5", "f7f5");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		game.save(new java.io.DataOutputStream(bytes));
		Game loaded = new Game();
		loaded.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), false);
		// A loaded game waits in state 11 until advanceState.
		assertEquals(11, loaded.getState());
		loaded.advanceState();
		assertEquals(4, loaded.getHistory().size());
		assertEquals(0, loaded.getTurn());
		// f5 was the last move, a two-square step, so the e5 pawn may still take en passant after
		// the load.
		play(loaded, "e5f6");
		assertEquals(0, piece(loaded, "f5"));
	}

	// a board holding only the two kings and the given pieces, such as "c3", 6 for a white bishop
	private static Game kingsAnd(String white, String black, Object... pieces) {
		Game game = started();
		// kingSquares is set by hand because Game keeps the kings' squares apart from the board.
		game.getBoard().clear();
		for (int i = 0; i < pieces.length; i += 2) {
			String square = (String) pieces[i];
			game.getBoard().setSquare(square.charAt(0) - 'a', '8' - square.charAt(1), (byte) (int) pieces[i + 1]);
		}
		game.getBoard().setSquare(white.charAt(0) - 'a', '8' - white.charAt(1), (byte) 12);
		game.getBoard().setSquare(black.charAt(0) - 'a', '8' - black.charAt(1), (byte) 13);
		game.kingSquares[0].x = white.charAt(0) - 'a';
		game.kingSquares[0].y = '8' - white.charAt(1);
		game.kingSquares[1].x = black.charAt(0) - 'a';
		game.kingSquares[1].y = '8' - black.charAt(1);
		return game;
	}

	@Test
	public void kingsAloneWithAMinorPieceCannotMate() {
		Game game = kingsAnd("e1", "e8", "c3", 6, "e5", 9);
		// The bishop (6) takes the rook (9) on e5, leaving king and bishop against king, which
		// gives state 8.
		assertEquals(8, play(game, "c3e5"));
	}

	@Test
	public void aPinnedPieceMayStillMoveAlongThePin() {
		// the queen pins the bishop to its king, which has no square; the bishop may go to c6 or
		// take on d5, so it is no stalemate
		Game game = kingsAnd("b1", "a8", "d1", 10, "d7", 4, "e3", 6, "b7", 7);
		assertEquals(12, play(game, "d1d5"));
	}

	@Test
	public void fiftyQuietMovesOfEachSideDraw() {
		// the kings walk rounds of 16 and 15 squares, so no position comes back three times
		String white = "a1b1c1d1e1f1g1h1h2g2f2e2d2c2b2a2";
		String black = "a8b8c8d8e8f8g8h8g7f7e7d7c7b7a7";
		Game game = kingsAnd("a1", "a8");
		for (int i = 0; i < 100; i++) {
			String walk = i % 2 == 0 ? white : black;
			// Each side steps to the next square of its round, and the doubled walk supplies the
			// step back to the start: at i = 30 White plays a2a1, and at i = 99 Black's step is 49
			// % 15 = 4, so it plays e8f8.
			int step = i / 2 % (walk.length() / 2);
			String move = walk.substring(step * 2, step * 2 + 2) + (walk + walk).substring(step * 2 + 2, step * 2 + 4);
			// Every half-move leaves the plain state 12 until the hundredth without a capture or
			// pawn move, which gives 5.
			assertEquals(move, i < 99 ? 12 : 5, play(game, move));
		}
	}
}
