/*
 * Accepts each connection on its own Client thread, which reads frames and passes them to handle
 * while holding the ChessServer lock, so clients, seeks, challenges and adjourned games change on
 * one thread at a time; send locks only that client's stream. Until LOGIN gives a client a name,
 * handle ignores its other frames. answer turns an accepted challenge into a Match through begin,
 * which clears both players' seeks and challenges; resignations and accepted draw, abort and
 * adjourn offers go through end. When a connection closes, leave ends that player's game, keeping
 * it as adjourned only if neither player is a guest.
 */
package chessserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the online game server, which can't be had. It speaks the app's protocol (a frame
 * is a 2-byte little-endian length, then a 2-byte little-endian type and big-endian values) and
 * keeps who is logged in, the seeks, the challenges, the game of each pair with its clocks, and
 * adjourned games until both players are back. It checks no chess rules: the apps do. A resumed
 * game's START is followed by its last move again, which brings the clocks.
 * Accounts come from a text file of lines "name password rating"; an empty name logs in as a
 * guest, Guest and digits.
 *
 * Start: java stubs/chessserver/ChessServer.java PORT ACCOUNTS_FILE
 */
public final class ChessServer implements Runnable {
	// from the app
	static final int LOGIN = 1, LOGOUT = 2, SEEK = 3, UNSEEK = 4, JOIN = 5, ANSWER = 6, OFFER = 7, RESIGN = 8,
			CHAT = 9, PROMOTE = 10, MOVE = 32;
	// to the app
	static final int LOGGED_IN = 100, LOGIN_FAILED = 101, SEEK_ADD = 102, SEEK_REMOVE = 103, CHALLENGE = 104,
			DECLINED = 105, UNAVAILABLE = 106, START = 107, MOVED = 108, OFFERED = 109, REFUSED = 110, TAKEN_BACK = 111,
			ENDED = 112, CHATTED = 113, RESUME_INVITE = 114, RESUMING = 115;
	// kinds of offers and answers
	static final int DRAW = 1, TAKEBACK = 2, ABORT = 3, ADJOURN = 4, CHALLENGED = 5, RESUME = 6;

	private final ServerSocket server;
	private final Map<String, String[]> accounts = new HashMap<>();
	private final List<Client> clients = new ArrayList<>();
	private final Map<Integer, Seek> seeks = new LinkedHashMap<>();
	private final Map<Integer, Seek> challenges = new HashMap<>();
	private final List<Match> adjourned = new ArrayList<>();
	private final Random random = new Random();
	private int nextId = 1;

	public ChessServer(int port, File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath())) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 3) {
				accounts.put(words[0], words);
			}
		}
		server = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		new ChessServer(Integer.parseInt(args[0]), new File(args[1])).run();
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void stop() throws IOException {
		server.close();
		synchronized (this) {
			for (Client client : new ArrayList<>(clients)) {
				client.socket.close();
			}
		}
	}

	@Override
	public final void run() {
		try {
			while (true) {
				new Thread(new Client(server.accept())).start();
			}
		} catch (IOException e) {
			// the server socket closed
		}
	}

	/** A seek, or a challenge to one: who made it and on what terms. */
	private static final class Seek {
		int id;
		Client owner;
		Seek target;
		int minutes, increment, colour;
		boolean rated;
	}

	/** The game of a pair: its players, terms, moves, clocks and the offer standing. */
	private static final class Match {
		final Client[] players = new Client[2];
		final String[] names = new String[2];
		int minutes, increment;
		boolean rated;
		final List<int[]> moves = new ArrayList<>();
		final long[] clocks = new long[2];
		long turnStarted;
		Client offerFrom;
		int offerKind, offerHalfMoves;

		Client other(Client client) {
			return players[0] == client ? players[1] : players[0];
		}
	}

	private final class Client implements Runnable {
		final Socket socket;
		final OutputStream out;
		String name;
		boolean guest;
		int rating;
		Match match;
		Seek seek;
		int promotion;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					byte[] frame = new byte[length];
					in.readFully(frame);
					DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame, 2, length - 2));
					synchronized (ChessServer.this) {
						handle(this, (frame[0] & 255) | (frame[1] & 255) << 8, body);
					}
				}
			} catch (IOException e) {
				// the app went away
			}
			synchronized (ChessServer.this) {
				leave(this);
			}
		}

		void send(int type, Object... values) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(bytes);
				data.writeShort(0);
				data.writeShort(Short.reverseBytes((short) type));
				for (Object value : values) {
					if (value instanceof String) {
						data.writeUTF((String) value);
					} else if (value instanceof Boolean) {
						data.writeBoolean((Boolean) value);
					} else {
						data.writeInt((Integer) value);
					}
				}
				byte[] frame = bytes.toByteArray();
				frame[0] = (byte) (frame.length - 2);
				frame[1] = (byte) ((frame.length - 2) >> 8);
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				// the reading thread sees the end
			}
		}
	}

	private void handle(Client client, int type, DataInputStream in) throws IOException {
		if (type == LOGIN) {
			login(client, in.readUTF(), in.readUTF());
			return;
		}
		if (client.name == null) {
			return;
		}
		Match match = client.match;
		switch (type) {
			case LOGOUT:
				client.socket.close();
				break;
			case SEEK:
				drop(client);
				unseek(client);
				Seek seek = new Seek();
				seek.id = nextId++;
				seek.owner = client;
				seek.minutes = in.readInt();
				seek.increment = in.readInt();
				seek.colour = in.readInt();
				seek.rated = in.readBoolean() && !client.guest;
				seeks.put(seek.id, seek);
				client.seek = seek;
				for (Client other : clients) {
					sendSeek(other, seek);
				}
				break;
			case UNSEEK:
				unseek(client);
				break;
			case JOIN:
				Seek target = seeks.get(in.readInt());
				if (target == null || target.owner == client) {
					client.send(UNAVAILABLE, target == null ? "" : target.owner.name);
					break;
				}
				drop(client);
				Seek challenge = new Seek();
				challenge.id = nextId++;
				challenge.owner = client;
				challenge.target = target;
				challenges.put(challenge.id, challenge);
				target.owner.send(CHALLENGE, challenge.id, client.name, client.rating, target.minutes, target.increment,
						target.colour, target.rated);
				break;
			case ANSWER:
				answer(client, in.readInt(), in.readInt(), in.readBoolean());
				break;
			case OFFER:
				if (match != null) {
					match.offerFrom = client;
					match.offerKind = in.readInt();
					match.offerHalfMoves = in.readInt();
					match.other(client).send(OFFERED, match.offerKind, client.name, match.offerHalfMoves);
				}
				break;
			case RESIGN:
				if (match != null) {
					end(match, 1, client.name, false);
				}
				break;
			case CHAT:
				String text = in.readUTF();
				if (match != null) {
					match.other(client).send(CHATTED, client.name, text);
				}
				break;
			case PROMOTE:
				client.promotion = in.readInt();
				break;
			case MOVE:
				int[] move = {in.readInt(), in.readInt(), in.readInt(), in.readInt(), client.promotion};
				client.promotion = 0;
				int side = match == null ? -1 : match.moves.size() % 2;
				if (side == -1 || match.players[side] != client) {
					break;
				}
				long now = System.currentTimeMillis();
				match.clocks[side] += match.increment * 1000L - (now - match.turnStarted);
				match.turnStarted = now;
				match.moves.add(move);
				for (Client player : match.players) {
					player.send(MOVED, move[0], move[1], move[2], move[3], move[4], (int) Math.floorDiv(match.clocks[0], 1000),
							(int) Math.floorDiv(match.clocks[1], 1000));
				}
				break;
			default:
				break;
		}
	}

	private void login(Client client, String name, String password) {
		if (name.isEmpty()) {
			client.name = "Guest" + (1000 + random.nextInt(9000));
			client.guest = true;
		} else {
			String[] account = accounts.get(name);
			if (account == null || !account[1].equals(password)) {
				client.send(LOGIN_FAILED);
				return;
			}
			client.name = name;
			client.rating = Integer.parseInt(account[2]);
		}
		clients.add(client);
		client.send(LOGGED_IN, client.name, client.guest, client.rating);
		for (Seek seek : seeks.values()) {
			sendSeek(client, seek);
		}
		for (Match match : adjourned) {
			int side = match.names[0].equals(client.name) ? 0 : match.names[1].equals(client.name) ? 1 : -1;
			Client other = side == -1 ? null : online(match.names[side ^ 1]);
			if (other != null && other.match == null) {
				client.send(RESUMING, other.name);
				match.offerFrom = client;
				match.offerKind = RESUME;
				other.send(RESUME_INVITE, client.name);
				break;
			}
		}
	}

	private void answer(Client client, int kind, int id, boolean accept) {
		if (kind == CHALLENGED) {
			Seek challenge = challenges.remove(id);
			if (challenge == null) {
				return;
			}
			Client challenger = challenge.owner;
			if (!accept) {
				challenger.send(DECLINED, client.name);
			} else if (!clients.contains(challenger) || challenger.match != null || !seeks.containsKey(challenge.target.id)) {
				client.send(UNAVAILABLE, challenger.name);
			} else {
				Seek seek = challenge.target;
				int colour = seek.colour == 2 ? random.nextInt(2) : seek.colour;
				Match match = new Match();
				match.players[colour] = client;
				match.players[colour ^ 1] = challenger;
				match.minutes = seek.minutes;
				match.increment = seek.increment;
				match.rated = seek.rated;
				begin(match);
			}
			return;
		}
		Match match = kind == RESUME ? resumable(client) : client.match;
		if (match == null || match.offerFrom == null || match.offerFrom == client || match.offerKind != kind) {
			return;
		}
		Client offerer = match.offerFrom;
		match.offerFrom = null;
		if (!accept && kind == RESUME) {
			offerer.send(DECLINED, client.name);
		} else if (!accept) {
			offerer.send(REFUSED, kind, client.name);
		} else if (kind == TAKEBACK) {
			for (int i = 0; i < match.offerHalfMoves && !match.moves.isEmpty(); i++) {
				match.moves.remove(match.moves.size() - 1);
			}
			for (Client player : match.players) {
				player.send(TAKEN_BACK, match.offerHalfMoves);
			}
		} else if (kind == RESUME) {
			adjourned.remove(match);
			int side = match.names[0].equals(client.name) ? 0 : 1;
			match.players[side] = client;
			match.players[side ^ 1] = offerer;
			begin(match);
		} else {
			end(match, kind == DRAW ? 2 : kind == ABORT ? 3 : 4, client.name, kind == ADJOURN);
		}
	}

	// an adjourned game of the player that the other one has asked to resume
	private Match resumable(Client client) {
		for (Match match : adjourned) {
			if (match.offerKind == RESUME && match.offerFrom != null && (client.name.equals(match.names[0]) || client.name.equals(match.names[1]))) {
				return match;
			}
		}
		return null;
	}

	// starts a new or resumed game: seeks and challenges of both players go
	private void begin(Match match) {
		for (int side = 0; side < 2; side++) {
			Client player = match.players[side];
			unseek(player);
			drop(player);
			match.names[side] = player.name;
			player.match = match;
		}
		for (Iterator<Seek> i = challenges.values().iterator(); i.hasNext(); ) {
			Seek challenge = i.next();
			if (challenge.target.owner.match == match || challenge.owner.match == match) {
				i.remove();
				if (challenge.owner.match != match) {
					challenge.owner.send(UNAVAILABLE, challenge.target.owner.name);
				}
			}
		}
		if (match.moves.isEmpty()) {
			match.clocks[0] = match.clocks[1] = match.minutes * 60000L;
		}
		match.turnStarted = System.currentTimeMillis();
		match.offerFrom = null;
		for (int side = 0; side < 2; side++) {
			List<Object> values = new ArrayList<>(List.of(match.names[0], match.names[1], match.minutes, match.increment,
					match.rated, side, match.moves.size()));
			for (int[] move : match.moves) {
				for (int value : move) {
					values.add(value);
				}
			}
			match.players[side].send(START, values.toArray());
		}
		// START has no clocks: for a resumed game the last move is told again, with the clocks
		if (!match.moves.isEmpty()) {
			int[] last = match.moves.get(match.moves.size() - 1);
			for (Client player : match.players) {
				player.send(MOVED, last[0], last[1], last[2], last[3], last[4], (int) Math.floorDiv(match.clocks[0], 1000),
						(int) Math.floorDiv(match.clocks[1], 1000));
			}
		}
	}

	// reason: 1 resigned, 2 draw agreed, 3 abort agreed, 4 adjourn agreed, 5 left and saved, 6 left
	private void end(Match match, int reason, String name, boolean keep) {
		for (Client player : match.players) {
			if (player.match == match) {
				player.match = null;
				if (clients.contains(player)) {
					player.send(ENDED, reason, name);
				}
			}
		}
		if (keep) {
			match.clocks[match.moves.size() % 2] -= System.currentTimeMillis() - match.turnStarted;
			adjourned.add(match);
		}
	}

	// a game the player's board has finished is let go without a word
	private void drop(Client client) {
		for (Client player : client.match == null ? new Client[0] : client.match.players) {
			if (player.match == client.match && player != client) {
				player.match = null;
			}
		}
		client.match = null;
	}

	private void unseek(Client client) {
		if (client.seek != null) {
			seeks.remove(client.seek.id);
			for (Client other : clients) {
				other.send(SEEK_REMOVE, client.seek.id);
			}
			client.seek = null;
		}
	}

	private void sendSeek(Client to, Seek seek) {
		to.send(SEEK_ADD, seek.id, seek.owner.name, seek.owner.rating, seek.minutes, seek.increment, seek.colour,
				seek.rated, seek.owner == to);
	}

	private Client online(String name) {
		for (Client client : clients) {
			if (client.name.equals(name)) {
				return client;
			}
		}
		return null;
	}

	private void leave(Client client) {
		if (!clients.remove(client)) {
			return;
		}
		unseek(client);
		Match match = client.match;
		if (match != null) {
			boolean saved = !match.players[0].guest && !match.players[1].guest;
			client.match = null;
			end(match, saved ? 5 : 6, client.name, saved);
		}
	}
}
