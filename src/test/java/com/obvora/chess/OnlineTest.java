/*
 * Plays the app online against a ChessServer started on the port of the app's configured address,
 * with a Peer socket client as the opponent that writes and reads protocol frames itself. Each
 * test launches the app, starts the server with a temporary accounts file, and logs in through the
 * settings and a tap. It then checks what the app shows against the frames the peer receives. A
 * frame is a 2-byte little-endian length followed by a payload whose first 2 bytes are its
 * little-endian type, and the numbers given to send and expect are these types. The server is
 * stopped after every test.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import chessserver.ChessServer;

import com.obvora.movelist.ListItem;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Online play against the server stand-in, which the test starts on the address the app is set
 * to: the other side is a client that speaks the protocol directly.
 */
public class OnlineTest extends AppHarness {
	private ChessServer server;

	private int port() {
		// The port comes from the same string resource the app connects to, so the server listens
		// where the app will look.
		return Uri.parse(app.get().getString(R.string.server_address)).getPort();
	}

	private void serve() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		// One account per line, as name, password and rating; the seek list shows the second
		// account's 1480.
		Files.write(accounts.toPath(), "alice secret 1650\nbob hunter2 1480\n".getBytes());
		server = new ChessServer(port(), accounts);
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		close();
		// The field is null when the server was never started or when a test stopped it and
		// cleared it.
		if (server != null) {
			server.stop();
		}
	}

	// the app, set to play online with this account, connects with a tap
	private void online(String user, String password) throws Exception {
		GameSettings settings = controller().getSettings();
		// Mode 2 makes the tap below connect instead of starting a game against the engine.
		settings.mode = 2;
		settings.username = user;
		settings.password = password;
		tap(200, 150);
		// Login is settled once neither Connecting nor Verifying is shown and either a panel is up
		// or the seek list is the main view.
		waitFor(() -> !shown().startsWith("Connecting") && !shown().startsWith("Verifying")
				&& (view().getPanel(1) != null || main() instanceof GameListView), 5000);
		idle(300);
	}

	/** The other side: frames written and read as the protocol has them. */
	static final class Peer {
		final Socket socket;
		final InputStream in;

		Peer(int port, String user, String password) throws IOException {
			socket = new Socket("localhost", port);
			in = socket.getInputStream();
			send(1, user, password);
			// Blocks until type 100 arrives, skipping any frames before it.
			expect(100);
		}

		void send(int type, Object... values) throws IOException {
			byte[] payload = GameController.packet(type, values);
			// The length goes first, low byte then high byte.
			socket.getOutputStream().write(new byte[] {(byte) payload.length, (byte) (payload.length >> 8)});
			socket.getOutputStream().write(payload);
		}

		// the body of the next message of this type; others are passed over
		DataInputStream expect(int type) throws IOException {
			// Each read gives up after ten seconds with a SocketTimeoutException, so a frame that
			// never comes fails the test instead of hanging it.
			socket.setSoTimeout(10000);
			while (true) {
				byte[] head = new byte[2];
				new DataInputStream(in).readFully(head);
				// The length is rebuilt little-endian from the header: 7, 0 gives 7, and 0, 1
				// gives 256.
				byte[] frame = new byte[(head[0] & 255) | (head[1] & 255) << 8];
				new DataInputStream(in).readFully(frame);
				if (((frame[0] & 255) | (frame[1] & 255) << 8) == type) {
					// The returned stream starts after the 2 type bytes.
					return new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
				}
			}
		}
	}

	// the text of the message or menu on the screen
	private String shown() {
		com.obvora.ui.base.Panel panel = view().getPanel(1);
		return panel == null ? "" : text(panel);
	}

	@Test
	public void aGuestLogsInSeesTheSeeksAndSeeks() throws Exception {
		launchAccepted();
		serve();
		Peer bob = new Peer(port(), "bob", "hunter2");
		bob.send(3, 5, 0, 1, true);
		// The peer waits for its own seek's 102 frame, so the seek exists before the app logs in.
		bob.expect(102);
		// An empty username and password log in as a guest.
		online("", "");
		waitFor(() -> shown().startsWith("You have logged in as guest"), 5000);
		GameListView list = (GameListView) get(controller(), "gameList");
		assertSame(list, main());
		waitFor(() -> list.getSelectedGame() != null || ((GameEntry[]) get(list, "games")).length == 1, 5000);
		GameEntry seek = ((GameEntry[]) get(list, "games"))[0];
		assertEquals("bob", seek.name);
		assertEquals(1480, seek.rating);
		assertEquals(2, seek.color);
		// Dismisses the guest login message.
		answer(true);
		key("MENU");
		assertEquals("Seek... Options... Help... About... Logout Exit", shown());
		key("DPAD_CENTER");
		SettingsMenu seekMenu = (SettingsMenu) view().getPanel(1);
		assertTrue(!seekMenu.itemAt(3).isSelected());
		key("MENU");
		// MENU and its first item send the seek with the seek menu's defaults.
		key("DPAD_CENTER");
		assertEquals("Waiting for an opponent...", shown());
		// The app's seek reaches the peer as 102: an id, a Guest name, then 10 and 30, which the
		// challenge text elsewhere shows as time and increment.
		DataInputStream added = bob.expect(102);
		added.readInt();
		assertTrue(added.readUTF().startsWith("Guest"));
		assertEquals(0, added.readInt());
		assertEquals(10, added.readInt());
		assertEquals(30, added.readInt());
		assertEquals(0, added.readInt());
		assertEquals(false, added.readBoolean());
		idle(400);
		tap(200, 150);
		// The tap closes the waiting message, and the peer then receives type 103.
		bob.expect(103);
		key("MENU");
		key("DPAD_UP");
		key("DPAD_UP");
		// Up twice from Seek wraps past Exit to Logout, which drops the connection and brings back
		// the board.
		key("DPAD_CENTER");
		assertSame(controller().board, main());
		assertEquals(false, controller().hasConnection());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		launchAccepted();
		serve();
		online("alice", "wrong");
		assertTrue(shown().startsWith("Username or password is invalid!"));
		answer(true);
		// Answering the refusal leads to the account-creation text, and no connection is left
		// open.
		assertTrue(shown().startsWith("To create a new FICS account"));
		assertEquals(false, controller().hasConnection());
	}

	@Test
	public void anAcceptedChallengeIsPlayedToTheEnd() throws Exception {
		launchAccepted();
		serve();
		online("alice", "secret");
		key("MENU");
		key("DPAD_CENTER");
		// The first MENU and select open Seek..., and the second pair sends the seek.
		key("MENU");
		key("DPAD_CENTER");
		Peer bob = new Peer(port(), "bob", "hunter2");
		DataInputStream seek = bob.expect(102);
		// The peer challenges with type 5 and the seek id, the first int of the 102 body.
		bob.send(5, seek.readInt());
		waitFor(() -> shown().startsWith("Challenge by"), 5000);
		assertEquals("Challenge by bob (1480) Time: 10 Increment: 30 Color: White Unrated Standard Will you accept?",
				shown());
		answer(true);
		DataInputStream start = bob.expect(107);
		// The start frame names White first and Black second; the app's account plays White here.
		assertEquals("alice", start.readUTF());
		assertEquals("bob", start.readUTF());
		waitFor(() -> game().getState() == 1 && main() == controller().board, 5000);
		// The seek's ten minutes are 600 seconds on the clock.
		assertEquals(600, game().getClock(0));
		move("e2e4");
		DataInputStream moved = bob.expect(108);
		assertEquals(4, moved.readInt());
		// e2 is sent as 4, 6, the same x and y the board uses.
		assertEquals(6, moved.readInt());
		// The peer's e7e5 is sent as from x and y, to x and y, then false; its pawn then shows as
		// code 3 on e5.
		bob.send(32, 4, 1, 4, 3, false);
		waitFor(() -> (game().getBoard().getSquare(4, 3) & 0xF) == 3, 5000);
		assertEquals(0, game().getTurn());
		// Type 8 with no values resigns.
		bob.send(8);
		waitFor(() -> shown().equals("bob resigned! alice wins."), 5000);
		idle(400);
		tap(200, 150);
		assertTrue(main() instanceof GameListView);
	}

	@Test
	public void aJoinDeclinedOrTooLateIsTold() throws Exception {
		launchAccepted();
		serve();
		Peer bob = new Peer(port(), "bob", "hunter2");
		bob.send(3, 5, 0, 2, false);
		online("alice", "secret");
		GameListView list = (GameListView) get(controller(), "gameList");
		waitFor(() -> ((GameEntry[]) get(list, "games")).length == 1, 5000);
		// The first tap selects the listed seek and the second presses join at the bottom left.
		tap(150, 45);
		tap(20, 310);
		assertEquals("Joining bob...", shown());
		int challenge = bob.expect(104).readInt();
		// The peer declines with type 6: 5 for a game offer, the challenge id and false.
		bob.send(6, 5, challenge, false);
		waitFor(() -> shown().equals("bob declined your game offer."), 5000);
		idle(400);
		tap(200, 150);
		// The seek's id is taken before the peer withdraws the seek with type 4.
		int seek = list.getSelectedGame().gameId;
		bob.send(4);
		waitFor(() -> !list.isListed(seek), 5000);
		tap(20, 310);
		waitFor(() -> shown().equals("bob is no longer available."), 5000);
	}

	// the pixels of the seek list's first row that differ from its background
	private int inkInTheFirstRow() {
		return marked(2, 32, 200, 58, 0xf5000000);
	}

	@Test
	public void theSeekListShowsANewOrChangedSeekAtOnce() throws Exception {
		launchAccepted();
		serve();
		online("alice", "secret");
		GameListView list = (GameListView) get(controller(), "gameList");
		// the empty list: a frame drawn while the list is still being laid out may show its old buffer
		waitFor(() -> inkInTheFirstRow() == 0, 5000);
		Peer bob = new Peer(port(), "bob", "hunter2");
		bob.send(3, 5, 0, 2, false);
		waitFor(() -> ((GameEntry[]) get(list, "games")).length == 1, 5000);
		// a key that moves nothing comes before the list is drawn again: the first one picks the
		// bottom bar's left end, the second goes on to the list
		key("DPAD_LEFT");
		key("DPAD_LEFT");
		assertTrue(inkInTheFirstRow() > 0);
		tap(150, 45);
		assertEquals("5m 0s Auto", String.join(" ", ((ListItem) get(list, "valueRow")).items));
		GameEntry seek = list.getSelectedGame();
		// upsertGame with the same id replaces the seek, and the selected row's values change at
		// once: 15, 10 and colour 1 read as 15m 10s White.
		list.upsertGame(new GameEntry(seek.gameId, "bob", 1480, 15, 10, 1, false, false));
		assertEquals("15m 10s White", String.join(" ", ((ListItem) get(list, "valueRow")).items));
	}

	@Test
	public void aRefusedOrLostConnectionIsTold() throws Exception {
		launchAccepted();
		online("", "");
		// Before serve nothing listens on the port, so connecting fails.
		waitFor(() -> shown().equals("Connection failed!"), 5000);
		idle(400);
		tap(200, 150);
		serve();
		online("", "");
		// Dismisses the guest login message before the server goes away.
		answer(true);
		server.stop();
		server = null;
		waitFor(() -> shown().equals("Connection lost!"), 5000);
		assertSame(controller().board, main());
	}

	/**
	 * alice (the app, White) and bob (the peer, Black) in a game: bob seeks, the app joins, bob
	 * accepts.
	 */
	private Peer playing(String name, String password) throws Exception {
		launchAccepted();
		serve();
		Peer bob = new Peer(port(), name, password);
		// The peer's seek has colour 1, and the app plays White in the game that follows.
		bob.send(3, 5, 0, 1, false);
		online("alice", "secret");
		GameListView list = (GameListView) get(controller(), "gameList");
		waitFor(() -> ((GameEntry[]) get(list, "games")).length == 1, 5000);
		tap(150, 45);
		tap(20, 310);
		// The app's join reaches the peer as 104 with a challenge id, and the peer accepts it with
		// type 6 and true.
		bob.send(6, 5, bob.expect(104).readInt(), true);
		bob.expect(107);
		waitFor(() -> game().getState() == 1 && main() == controller().board, 5000);
		return bob;
	}

	// the menu of an online game: Draw, Resign, Message, Options..., Help..., About..., Abort,
	// Adjourn, Logout, Exit
	private void menu(int item) throws InterruptedException {
		key("MENU");
		for (int i = 0; i < item; i++) {
			key("DPAD_DOWN");
		}
		key("DPAD_CENTER");
	}

	@Test
	public void drawOffersAreDeclinedOrAgreed() throws Exception {
		Peer bob = playing("bob", "hunter2");
		menu(0);
		assertEquals("Would you like to offer a draw?", shown());
		answer(true);
		// Type 109 carries an offer: its kind (1 for a draw) and the name of the player offering.
		DataInputStream offer = bob.expect(109);
		assertEquals(1, offer.readInt());
		assertEquals("alice", offer.readUTF());
		// The peer's answer is type 6, with the kind, 0 and false.
		bob.send(6, 1, 0, false);
		waitFor(() -> shown().equals("bob declined your draw offer. The game continues."), 5000);
		idle(400);
		tap(200, 150);
		// Type 7 sends the peer's own offer of kind 1.
		bob.send(7, 1, 0);
		waitFor(() -> shown().equals("bob offers a draw. Will you accept?"), 5000);
		answer(true);
		assertEquals(2, bob.expect(112).readInt());
		waitFor(() -> shown().equals("Game drawn by mutual agreement."), 5000);
		// The agreed draw leaves the game in state 15.
		assertEquals(15, game().getState());
	}

	@Test
	public void abortAndAdjournAskTheOpponent() throws Exception {
		Peer bob = playing("bob", "hunter2");
		menu(7);
		// Adjourn goes out as kind 4 and abort as kind 3; each answer is type 6 with the kind and
		// a yes or no.
		assertEquals(4, bob.expect(109).readInt());
		bob.send(6, 4, 0, false);
		waitFor(() -> shown().equals("bob declined the adjourn request. The game continues."), 5000);
		idle(400);
		tap(200, 150);
		menu(6);
		assertEquals(3, bob.expect(109).readInt());
		bob.send(6, 3, 0, true);
		waitFor(() -> shown().equals("Game aborted by mutual agreement."), 5000);
		idle(400);
		tap(200, 150);
		assertTrue(main() instanceof GameListView);
	}

	@Test
	public void aTakeBackOfferedAndAcceptedUndoesBothBoards() throws Exception {
		Peer bob = playing("bob", "hunter2");
		move("e2e4");
		bob.send(32, 4, 1, 4, 3, false);
		waitFor(() -> game().getHistory().size() == 2 && game().getTurn() == 0, 5000);
		key("BACK");
		// BACK during an online game asks to take back both half-moves, because White is to move
		// again.
		assertEquals("Would you like to take back 2 half move(s)?", shown());
		answer(true);
		DataInputStream offer = bob.expect(109);
		assertEquals(2, offer.readInt());
		offer.readUTF();
		// After the name comes the count, 2 half-moves.
		assertEquals(2, offer.readInt());
		bob.send(6, 2, 0, true);
		// Once the peer accepts, the peer receives 111 with kind 2 and the board returns to the
		// start.
		assertEquals(2, bob.expect(111).readInt());
		waitFor(() -> game().getHistory().size() == 0 || (Integer) get(game(), "moveIndex") == -1, 5000);
		assertEquals(2, game().getBoard().getSquare(4, 6) & 0xF);
		assertEquals(0, game().getTurn());
		move("d2d4");
		bob.expect(108);
		// Type 7 with kind 2 and a count of 1 is the peer's take-back offer.
		bob.send(7, 2, 1);
		waitFor(() -> shown().equals("bob would like to take back 1 half move(s). Will you accept?"), 5000);
		answer(false);
		// Declining sends 110 with kind 2.
		assertEquals(2, bob.expect(110).readInt());
	}

	@Test
	public void chatLinesGoBothWaysAndEmptyOnesStay() throws Exception {
		Peer bob = playing("bob", "hunter2");
		menu(2);
		enter("hello");
		DataInputStream chat = bob.expect(113);
		assertEquals("alice", chat.readUTF());
		// Chat goes out as 113, with the sender and the line.
		assertEquals("hello", chat.readUTF());
		bob.send(9, "hi there");
		waitFor(() -> shown().equals("bob: hi there"), 5000);
		answer(true);
		// The blank line entered here is not sent, since the next 113 frame the peer reads holds
		// bye.
		enter("  ");
		menu(2);
		enter("bye");
		chat = bob.expect(113);
		chat.readUTF();
		assertEquals("bye", chat.readUTF());
	}

	@Test
	public void aPlayerWhoLeavesIsToldAndTheSavedGameResumes() throws Exception {
		Peer bob = playing("bob", "hunter2");
		move("e2e4");
		bob.expect(108);
		bob.send(32, 4, 1, 4, 3, false);
		waitFor(() -> game().getHistory().size() == 2, 5000);
		// Closing the socket in mid-game leaves the app told that the game was saved.
		bob.socket.close();
		waitFor(() -> shown().equals("bob has left the game. The game has been saved."), 5000);
		idle(400);
		tap(200, 150);
		bob = new Peer(port(), "bob", "hunter2");
		// Logging in again, the peer receives 115 with the app's name, for the game saved between
		// them.
		assertEquals("alice", bob.expect(115).readUTF());
		waitFor(() -> shown().equals("bob invites you to resume an old game. Will you accept?"), 5000);
		answer(false);
		// Declining to resume sends the peer 105 with the app's name.
		assertEquals("alice", bob.expect(105).readUTF());
		bob.socket.close();
		bob = new Peer(port(), "bob", "hunter2");
		waitFor(() -> shown().startsWith("bob invites you"), 5000);
		answer(true);
		DataInputStream start = bob.expect(107);
		start.readUTF();
		start.readUTF();
		start.readInt();
		start.readInt();
		start.readBoolean();
		// Past the two names, two ints and a flag, the start frame holds 1 and 2, and the app gets
		// back both half-moves with the black pawn on e5.
		assertEquals(1, start.readInt());
		assertEquals(2, start.readInt());
		waitFor(() -> game().getState() == 1 && game().getHistory().size() == 2, 5000);
		assertEquals(3, game().getBoard().getSquare(4, 3) & 0xF);
		// Black's clock, which does not run, is the server's: below the five minutes it began with
		waitFor(() -> game().getClock(1) < 300, 5000);
	}

	@Test
	public void aGuestCannotAdjournAndLeavesNothingSaved() throws Exception {
		Peer guest = playing("", "");
		key("MENU");
		MainMenu menu = (MainMenu) view().getPanel(1);
		// Adjourn, item 7, cannot be picked against a guest opponent.
		assertEquals(false, menu.itemAt(7).isSelected());
		key("BACK");
		guest.socket.close();
		// The guest's name is Guest followed by digits, and no saved game is mentioned.
		waitFor(() -> shown().matches("Guest\\d+ has left the game."), 5000);
	}
}
