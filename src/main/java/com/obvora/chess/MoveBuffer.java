/*
 * A reusable list of at most 28 move records. add copies a record into a preallocated slot,
 * getMove copies one back out into the caller's record, and clear only resets the count.
 */
package com.obvora.chess;

/**
 * Fixed capacity of 28 records, reused across clear(). Adding a 29th throws
 * ArrayIndexOutOfBoundsException.
 */
public final class MoveBuffer {
    private final MoveRecord[] moves;
    private int size;

    public MoveBuffer() {
        this.moves = new MoveRecord[28];

        for (int i = 0; i < this.moves.length; ++i) {
            // Every slot gets its own record up front, so add and getMove copy field values and
            // never allocate or share a caller's object.
            this.moves[i] = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
        }

        this.size = 0;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Only indices below getSize() are accepted. Slots beyond it still hold stale data.
     */
    public final void getMove(int i, MoveRecord moveRecord) {
        if (i >= this.size) {
            throw new ArrayIndexOutOfBoundsException(i);
        } else {
            this.moves[i].copyTo(moveRecord);
        }
    }

    public final void add(MoveRecord moveRecord) {
        // There is no bound check here; the array access itself throws once size reaches 28.
        moveRecord.copyTo(this.moves[this.size]);
        ++this.size;
    }

    public final void clear() {
        // The records are kept, so the next add overwrites slot 0 in place.
        this.size = 0;
    }
}
