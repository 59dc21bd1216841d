/*
 * Parses one node of the opening book: a count byte, then that many six-byte records, each a
 * from-square byte, a to-square byte and a big-endian four-byte offset to the next node.
 */
package com.obvora.chess;

public final class BookEntry {
	byte size;
	byte[] fromCodes;
	byte[] toCodes;
	int[] offsets;
	
	public BookEntry() {
		fromCodes = new byte[50];
		toCodes = new byte[50];
		offsets = new int[50];
	}
	
	public void readEntries(byte[] bookData, int ptr) {
		size = bookData[ptr];
		ptr++;
		for (int j = 0; j < size; j++) {
			fromCodes[j] = bookData[ptr];
			toCodes[j] = bookData[ptr + 1];
			offsets[j] = (bookData[ptr + 2] & 255) << 24
					| (bookData[ptr + 3] & 255) << 16
					| (bookData[ptr + 4] & 255) << 8
					| (bookData[ptr + 5] & 255);
			ptr += 6;
		}
	}
}
