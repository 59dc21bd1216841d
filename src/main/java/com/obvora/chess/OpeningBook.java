/*
 * Loads the book resource into a fixed-size buffer once, then answers a game's move list by
 * walking book nodes from offset 0, following the entry that matches each played move. A random
 * entry of the node reached becomes the reply; an empty list gets one of four fixed first moves,
 * and null means the game has left the book.
 */
package com.obvora.chess;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import com.obvora.movelist.ImageContext;

public final class OpeningBook {
	private static MoveRecord[] defaultMoves = {
		new MoveRecord(4, 6, 4, 4, 0, 0, 0),
		new MoveRecord(3, 6, 3, 4, 0, 0, 0),
		new MoveRecord(6, 7, 5, 5, 0, 0, 0),
		new MoveRecord(2, 6, 2, 4, 0, 0, 0)
	};
	private byte[] bookData;
	private BookEntry entryReader;
	
	private Random random;
	
	public OpeningBook(ImageContext g) {
		bookData = new byte[542162];
		entryReader = new BookEntry();
		random = new Random();
		
		try {
			InputStream raw = g.activity.getResources().openRawResource(R.raw.book);
			// A read may return fewer bytes than asked, so it goes on until the end of the book.
			for (int n = 0, read; n < bookData.length && (read = raw.read(bookData, n, bookData.length - n)) > 0; n += read) { }
			raw.close();
		} catch (IOException e) {}
	}
	
	public MoveRecord pickBookMove(Vector moves) {
		int bookPointer;
		boolean found;
		MoveRecord m;
		byte fromKey;
		byte toKey;
		int pos;

		if (moves.size() > 20) {
			// avoid specifying more than 20 moves
			return null;
		} else if (moves.size() == 0) {
			// initial position selects a random opening move
			return defaultMoves[random.nextInt(defaultMoves.length)];
		}

		bookPointer = 0;
		for (pos = 0; pos < moves.size(); pos++) {
			entryReader.readEntries(this.bookData, bookPointer);

			m = (MoveRecord) moves.elementAt(pos);
			// Row goes in the high nibble and column in the low one, so row 6, column 4 packs to
			// 0x64.
			fromKey = (byte) (m.fromRow << 4 | m.fromCol);
			toKey = (byte) (m.toRow << 4 | m.toCol);
			found = false;
			for (int j = 0; j < entryReader.size; j++) {
				if (entryReader.fromCodes[j] == fromKey && entryReader.toCodes[j] == toKey) {
					bookPointer = entryReader.offsets[j];
					found = true;
					break;
				}
			}

			// An offset whose four bytes are all 255 reads as -1 and marks a move with no
			// continuation.
			if (!found || bookPointer == 0xffffffff) {
				return null;
			}
		}
		
		entryReader.readEntries(this.bookData, bookPointer);
		pos = random.nextInt(entryReader.size);
		
		m = new MoveRecord(entryReader.fromCodes[pos] >> 4, entryReader.fromCodes[pos] & 15,
						entryReader.toCodes[pos] >> 4, entryReader.toCodes[pos] & 15, 0, 0, 0);
		return m;
	}
	
}
