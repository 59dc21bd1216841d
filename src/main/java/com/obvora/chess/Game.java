package com.obvora.chess;

import com.obvora.movelist.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Chess rules and move history for one game. A square is (x, y): x is the file 0 to 7, y the row,
 * with row 0 black's back rank and row 7 white's. It is stored at index x * 8 + y. A piece byte
 * keeps the color in bit 0 (0 white) and the type in bits 1 to 3 (1 pawn, 2 knight, 3 bishop, 4
 * rook, 5 queen, 6 king). On a king, bits 4 and 5 hold the castling rights (1 kingside, 2
 * queenside). In a MoveRecord, fromRow and toRow carry x, and fromCol and toCol carry y.
 */
public final class Game {

    /**
     * y grows toward row 7, white's back rank, so direction 0 is a white pawn's step forward and
     * direction 2 a black pawn's. Rooks use 0 to 3, bishops 4 to 7, queens and kings 0 to 7,
     * knights 8 to 15.
     */
    private static final Point[] directions = new Point[]{
            // rook ( 0: up, 1: right, 2: down, 3: left )
            new Point(0, -1),
            new Point(+1, 0),
            new Point(0, +1),
            new Point(-1, 0),
            // bishop ( 4: top-right, 5: bottom-right, 6: bottom-left, 7: top-left )
            new Point(+1, -1),
            new Point(+1, +1),
            new Point(-1, +1),
            new Point(-1, -1),
            // knight ( 8 - 15 )
            new Point(-2, -1),
            new Point(-1, -2),
            new Point(+1, -2),
            new Point(+2, -1),
            new Point(+2, +1),
            new Point(+1, +2),
            new Point(-1, +2),
            new Point(-2, +1)
    };

    // index of the current position in the history, -1 before the first move
    private int moveIndex;
    // game state
    int state;
    // number of checking pieces, player to move, file of a pawn that just advanced two squares
    int checkers, turn, enPassantFile;
    // whether move times are recorded, whether the last move was a capture
    private boolean timing, captured;
    // piece captured by the move being undone, piece held by the user
    private byte capturedPiece, heldPiece;
    // set while the history is stepped back
    private boolean steppedBack;
    // piece type a pawn is promoted to
    private byte promotionType;
    // time the current move started
    private long startTime;
    final BoardState board;
    // moves of the selected piece
    private final MoveBuffer pendingMoves;
    private final Vector history;
    private final PlayerSetup players[];
    private final GameSnapshot snapshot;
    // square the held piece was taken from
    private final Point selected;
    // player clocks
    private int[] clocks;
    // location of kings on board
    final Point[] kingSquares;
    // clock values at the last time control
    private int[] clockMarks;
    // reused while generating moves
    private MoveRecord scratchMove;
    private int timeLimit = 0;
    // material balance per piece type ( white counts up, black down )
    private int[] pieceCounts;

    public Game() {
        super();
        this.players = new PlayerSetup[2];
        players[0] = new PlayerSetup("White", (byte) 0, (byte) 0);
        players[1] = new PlayerSetup("Black", (byte) 1, (byte) 1);
        this.board = new BoardState();
        this.pendingMoves = new MoveBuffer();
        this.history = new Vector(100);
        this.snapshot = new GameSnapshot(this);
        this.selected = new Point(-1, -1);
        this.clocks = new int[2];
        this.kingSquares = new Point[]{new Point(-1, -1), new Point(-1, -1)};
        this.clockMarks = new int[2];
        this.scratchMove = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);
        this.pieceCounts = new int[7];
        // reset uses every field set above, so it stays last. timeLimit is still 0 here, so the
        // clocks start at 0.
        reset();
    }

    // a rook leaving or lost from its corner takes the matching castling right from its king
    private byte takeCastlingRight(final int y, final int farRow, final Point pos) {
        final byte target = this.board.getSquare(pos.x, pos.y);
        final byte targetKind = (byte) ((target & 0x30) >> 4);

        // The rook square must be on the back rank of pos's king: row 7 for white, row 0 for
        // black. y is compared with files 0 and 7, and farRow with the row. The rights are
        // returned as they were before the change.
        if (targetKind != 0 && farRow == ((byte) (target & 1) ^ 1) * 7) {
            if (y == 7) {
                board.clearKingsideRight(target, pos.x, pos.y);
            } else if (y == 0) {
                board.clearQueensideRight(target, pos.x, pos.y);
            }
        }

        return targetKind;
    }

    /**
     * Returns the castling rook's files as a Point, not a square: x is the file the rook leaves
     * and y the file it goes to. It returns null unless the king moved two files. It reads
     * selected.x as the king's current file, so selected must be set first. Example: a king going
     * from 4 to 6 gives (7, 5), and undoing it from 6 back to 4 gives (5, 7).
     */
    private Point castlingRookSquare(final int targetX, final boolean previous) {
        int rookX = -1, rookTargetX = -1;

        final int delta;

        if (previous) {
            // the king moves back when a castling is undone
            delta = selected.x - targetX;
        } else {
            delta = targetX - selected.x;
        }

        if (delta == -2) {
            // queenside: rook between the a-file and the d-file
            rookX = 0;
            rookTargetX = 3;
        } else if (delta == 2) {
            // kingside: rook between the h-file and the f-file
            rookX = 7;
            rookTargetX = 5;
        }

        if (rookX != -1) {
            return (previous) ? new Point(rookTargetX, rookX) : new Point(rookX, rookTargetX);
        }

        return null;
    }

    // puts the held piece back on its origin square and restores the captured piece
    private void putBack(final int mouseX, final int mouseY, final BoardState board) {
        final Point rookBase;

        // selected must be the square the piece was lifted from, which is the move's destination,
        // and mouseX and mouseY its origin. In state 14 only the castling rook is placed.
        if (this.state == 14) {
            // rook of a castling being undone
            board.setSquare((byte) mouseX, (byte) mouseY, this.heldPiece);
        } else {
            // a pawn taken en passant goes back beside the capturing pawn's origin
            if (((this.capturedPiece & 0xE) >> 1) == 1 &&
                    ((this.heldPiece & 0xE) >> 1) == 1 &&
                    BoardState.isEnPassant(board.getSquare((byte) this.selected.x, (byte) mouseY))) {
                // The capturing pawn's destination stays empty, because the taken pawn stood
                // beside it. The square's upper flag bits are kept.
                board.setSquare((byte) this.selected.x, (byte) mouseY,
                        (byte) ((board.getSquare((byte) this.selected.x, (byte) mouseY) & 0xF0) | this.capturedPiece));
            } else {
                board.setSquare((byte) this.selected.x, (byte) this.selected.y, this.capturedPiece);
            }

            board.setSquare((byte) mouseX, (byte) mouseY, this.heldPiece);

            // Cleared so a later undo without a capture does not bring this piece back again.
            this.capturedPiece = 0;

            if (((this.heldPiece & 0xe) >> 1) == 6) {
                rookBase = castlingRookSquare(mouseX, true);

                if (rookBase != null) {
                    final int rookIndex = rookBase.x;
                    final int rookFrom = rookBase.y;
                    pendingMoves.clear();
                    final byte rookPiece = (byte) (board.getSquare((byte) rookIndex, (byte) mouseY) & 0xf);
                    final MoveRecord move = new MoveRecord(rookIndex, mouseY, rookFrom, mouseY, rookPiece, (byte) 0, 0);
                    pendingMoves.add(move);
                    // the rook still has to be moved back
                    this.state = 13;

                    return;
                }
            }
        }

        this.state = 12;
    }

    // restores flags, king positions and en-passant state of a move before it is undone
    private void restoreFlags(final MoveRecord move, final BoardState board) {
        final byte pieceType, pieceColor;
        final Point myKingSquare, otherKingSquare;
        // castling rights saved with the move
        final byte myKingFlags, otherKingFlags;
        // the captured piece is kept in the upper bits
        final byte tag = (byte) (move.piece >> 4);

        pieceType = (byte) ((move.piece & 0xe) >> 1);
        pieceColor = (byte) (move.piece & 1);
        myKingSquare = this.kingSquares[pieceColor];
        otherKingSquare = this.kingSquares[pieceColor ^ 1];
        myKingFlags = (byte) (move.flags & 0x03);
        otherKingFlags = (byte) ((move.flags >> 2) & 0x03);

        capturedPiece = tag;

        if (pieceType == 6) {
            board.setPieceFlags(board.getSquare(move.toRow, move.toCol), move.toRow, move.toCol, myKingFlags);

            myKingSquare.x = move.fromRow;
            myKingSquare.y = move.fromCol;
        } else if (pieceType == 4) {
            board.setPieceFlags(board.getSquare(myKingSquare.x, myKingSquare.y),
                    myKingSquare.x, myKingSquare.y, myKingFlags);
        } else if (pieceType == 1) {
            // check for two-square advance
            if (Math.abs(move.fromCol - move.toCol) == 2) {
                enPassantFile = -1;
                board.setEnPassant(move.piece, move.toRow, move.toCol, false);
            }

            // a promoted pawn turns back into a pawn
            if (((byte) (board.getSquare(move.toRow, move.toCol) & 0xE) >> 1) != 1) {
                // A pawn of the mover's color is written on the destination, so the piece lifted
                // afterwards is a pawn again.
                heldPiece = (byte) ((heldPiece & 0xF0) | (byte) (pieceColor | 2));
                board.setSquare(move.toRow, move.toCol, heldPiece);
            }
        }

        // a captured rook gives the other king its castling right back
        if (((tag & 0xE) >> 1) == 4) {
            board.setPieceFlags(board.getSquare(otherKingSquare.x, otherKingSquare.y),
                    otherKingSquare.x, otherKingSquare.y, otherKingFlags);
        }

        if ((move.flags & 0x80) != 0) {
            // file of the pawn that could be taken en passant before this move
            final byte file = (byte) ((move.flags & 0x70) >> 4);
            // The earlier en-passant pawn belongs to the other side: a black pawn on row 3 when a
            // white move is undone.
            final int pawnSquare = (pieceColor == 0) ? 3 : 4;
            enPassantFile = file;

            board.setEnPassant(board.getSquare(file, pawnSquare), file, pawnSquare, true);
        }
    }

    /**
     * Compares only type and color, so castling and flag bits do not matter.
     */
    private static boolean isKingOf(final byte piece, final PlayerSetup player) {
        return ((byte) ((piece & 0xE) >> 1) == 6 &&
                (byte) (piece & 1) == player.colorIndex);
    }

    // undoes the quiet moves on a copy of the board looking for repeated positions and the 50 move rule
    private void checkDraw(final boolean trial) {
        final Point kingA, kingB;
        final int currentState, currentEP;
        final BoardState virtual;
        int oldSquareX, oldSquareY, newSquareX, newSquareY, clone1X, clone1Y, clone2X, clone2Y;
        int i, matches, quietSquares;
        MoveRecord move;

        // restoreFlags below moves the king squares and the en-passant file, so both are saved here
        // and written back at the end.
        kingA = getKingSquare();

        kingB = opponentKingSquare();

        currentState = this.state;

        currentEP = this.enPassantFile;

        clone1X = kingA.x;

        clone1Y = kingA.y;

        clone2X = kingB.x;

        clone2Y = kingB.y;

        virtual = new BoardState();

        this.board.copyTo(virtual);

        quietSquares = 0;
        matches = 0;

        // At most 101 entries are examined. Example: moveIndex 160 walks entries 160 down to 60.
        final int oldest = this.moveIndex - 100 < 0 ? 0 : this.moveIndex - 100;

        for (i = this.moveIndex; i >= oldest; i--) {

            move = (MoveRecord) history.elementAt(i);
            // stop at the last pawn move or capture
            if ((byte) ((move.piece & 0xE) >> 1) == 1 ||
                    !PieceUtils.isEmptyPiece((byte) ((move.piece & 0xF0) >> 4))) {
                break;
            }

            quietSquares++;
            oldSquareX = move.fromRow;
            oldSquareY = move.fromCol;
            newSquareX = move.toRow;
            newSquareY = move.toCol;
            // Flags and king squares go back before the piece is carried back, as in a take-back.
            restoreFlags(move, virtual);

            do {
                // pick up the moved piece
                this.heldPiece = virtual.getSquare(newSquareX, newSquareY);
                virtual.setSquare(newSquareX, newSquareY, (byte) 0x0);
                this.selected.x = newSquareX;

                this.selected.y = newSquareY;
                // put it back on the copy
                this.putBack(oldSquareX, oldSquareY, virtual);
                // castling: the rook is moved back as well
                if (this.state == 13) {
                    // putBack queued the rook's way back as entry 0, and it is copied into move.
                    move = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);

                    pendingMoves.getMove(0, move);

                    oldSquareX = move.fromRow;

                    oldSquareY = move.fromCol;

                    newSquareX = move.toRow;

                    newSquareY = move.toCol;
                }
            } while (this.state == 13);
            if (this.board.equalsBoard(virtual)) {
                matches++;
                // From executeMove one earlier equal position is enough. Otherwise two are needed,
                // the current position making the third.
                if (matches == (trial ? 1 : 2)) {
                    this.state = 6;
                    break;
                }
            }
        }

        // A hundred entries in a row, fifty moves of each side, without a pawn move or capture.
        // This runs after the loop and can replace a 6 set inside it.
        if (quietSquares == 100) {
            this.state = 5;
        }

        kingA.x = clone1X;
        kingA.y = clone1Y;
        kingB.x = clone2X;
        kingB.y = clone2Y;
        this.enPassantFile = currentEP;

        // putBack leaves 12 or 13 in state, so the entry state comes back unless a draw was
        // found.
        if (this.state != 6 && this.state != 5) {
            this.state = currentState;
        }
    }

    /**
     * Applies the move to the board and appends it to the history. The caller must already have
     * lifted the piece off its origin. turn must still be the mover, because the king squares are
     * taken from it. move.piece keeps the moving piece in its low nibble and the captured piece in
     * its high nibble. move.flags keeps the mover's castling rights in bits 0 and 1 and the other
     * king's rights in bits 2 and 3 when a rook is captured. For a promotion it also keeps the
     * promotion type in the low nibble. Bit 7 is set when an en-passant file was open, with that
     * file in bits 4 to 6.
     */
    private void recordMove(final MoveRecord move) {
        if (this.state == 14) {
            // rook of a castling
            this.board.setSquare(move.toRow, move.toCol, (byte) (move.piece & 0xf));
            this.state = 12;
            return;
        }

        final byte movingPiece = move.piece;
        final byte target = this.board.getSquare(move.toRow, move.toCol);

        this.board.setSquare(move.toRow, move.toCol, movingPiece);

        final Point kingA = getKingSquare();
        final Point kingB = opponentKingSquare();

        move.flags = 0;
        // the captured piece is kept in the upper bits
        move.piece &= 0xf;
        // move.piece is a byte, so only the low nibble of target survives the shift and the
        // captured piece's flag bits are dropped. Example: a black rook, 9, is stored as 0x90.
        move.piece |= (target << 4);

        final int prevEPFile = this.enPassantFile;
        this.enPassantFile = -1;

        final byte pieceType = (byte) ((movingPiece & 0xE) >> 1);
        boolean rookPending = false;

        if (((byte) ((target & 0xE) >> 1) == 4)) {
            // The other king's rights before the capture go to bits 2 and 3. Example: rights 3
            // become 0x0C.
            move.flags = (byte) (takeCastlingRight(move.toRow, move.toCol, kingB) << 2);
        }
        if (pieceType == 6) {
            kingA.x = move.toRow;
            kingA.y = move.toCol;

            // The rights are read from the piece byte before setPieceFlags clears them, so an undo
            // can give them back.
            move.flags |= (byte) ((movingPiece & 0x30) >> 4);

            board.setPieceFlags(movingPiece, move.toRow, move.toCol, (byte) 0);
            // if castle
            final Point rookBase = castlingRookSquare(move.toRow, false);
            if (rookBase != null) {
                final int rookFromX = rookBase.x;
                final int rookFromY = rookBase.y;

                pendingMoves.clear();
                final byte rookPiece = board.getSquare(rookFromX, move.fromCol);
                final MoveRecord move2 = new MoveRecord(rookFromX, move.fromCol, rookFromY, move.toCol,
                        rookPiece, (byte) 0, 0);
                pendingMoves.add(move2);
                // the rook has to be moved next
                rookPending = true;
            }
        } else if (pieceType == 4) {
            // The king's rights as they were before this rook move, kept so an undo can restore
            // them.
            move.flags |= takeCastlingRight(move.fromRow, move.fromCol, kingA);
        } else if (pieceType == 1) {
            if (Math.abs(move.fromCol - move.toCol) == 2) {
                this.enPassantFile = move.toRow;

                this.board.setEnPassant(movingPiece, move.toRow, move.toCol, true);
            } else if (move.toRow - move.fromRow != 0 && PieceUtils.isEmptyPiece(target)) {
                // en-passant capture
                final byte x2 = move.toRow;
                // The pawn taken en passant stands on the mover's origin row: row 3 for a white
                // mover, row 4 for a black one. It replaces the empty destination in the high
                // nibble of move.piece.
                final int y2 = (byte) (movingPiece & 1) == 0 ? 3 : 4;
                final byte takenPawn = this.board.getSquare(x2, y2);

                this.board.setSquare(x2, y2, (byte) 0);
                move.piece &= 0xF;

                move.piece |= (takenPawn << 4);
            } else {
                // promotion
                if (move.toCol == 0 || move.toCol == 7) {

                    // The pawn stays a pawn on the board here. evaluateBoard swaps it for
                    // promotionType, and move.flags keeps the tag for replays.
                    move.flags |= this.promotionType;
                }
            }
        }

        // The 8 marks that a file is stored, since file 0 alone would read as none. Example: file
        // 4 gives (4 | 8) << 4 = 0xC0.
        if (prevEPFile != -1) {
            // remember the previous en-passant file in the high bits
            move.flags |= (byte) (((prevEPFile | 8) << 4));
            final int enPassantRow = (byte) (move.piece & 0x01) == 0 ? 3 : 4;
            final byte enPassantPawn = this.board.getSquare(prevEPFile, enPassantRow);
            this.board.setEnPassant(enPassantPawn, prevEPFile, enPassantRow, false);
        }

        // 13 leaves the castling rook to be moved by a second pick-up and drop.
        this.state = rookPending ? 13 : 12;

        this.captured = !PieceUtils.isEmptyPiece(target);

        final int historySize = history.size();
        // After stepping back in the history, playing the stored next move again keeps the later
        // moves. Any other move drops them.
        if (this.moveIndex < historySize - 1) {
            final MoveRecord next = (MoveRecord) history.elementAt(this.moveIndex + 1);

            // the same move as the next one in the history keeps the rest of the history
            if (next.fromRow == move.fromRow && next.fromCol == move.fromCol &&
                    next.toRow == move.toRow && next.toCol == move.toCol) {
                this.moveIndex++;
                next.flags = move.flags;
                if (this.moveIndex == historySize - 1) {
                    this.steppedBack = false;
                }
                return;
            }
            this.history.setSize(this.moveIndex + 1);

            this.steppedBack = false;
        }

        final MoveRecord move2 = new MoveRecord(
                move.fromRow, move.fromCol, move.toRow, move.toCol, move.piece, move.flags, 0);
        this.history.addElement(move2);
        this.moveIndex++;

        // Timing starts only after moveIndex reaches 1, so the first two moves never get a score.
        if (this.timing) {
            move2.score = (int) (System.currentTimeMillis() - this.startTime);
        }

        if (!this.timing && this.moveIndex > 0) {
            this.timing = true;
        }
    }

    /**
     * Depends on the attack, pin and check flags left by the last evaluateBoard call.
     */
    private boolean isLegalMove(final MoveRecord move) {
        final byte piece = move.piece;
        final byte target = this.board.getSquare(move.toRow, move.toCol);
        final byte pieceType = (byte) ((piece & 0xE) >> 1);
        boolean isLegal;

        // The king is tested first because on a king bit 0x10 is a castling right. The pin test
        // below would misread it.
        if (pieceType == 6) {
            // King can't move into a square marked attacked
            isLegal = !BoardState.isAttacked(target);
        } else if ((piece & 0x10) != 0) {
            // a pinned piece may only move along the line of the pin
            if (checkers > 0) {
                // A pinned piece never resolves a check here.
                isLegal = false;
            } else if (pieceType == 2) {
                // A knight always leaves the pin line.
                isLegal = false;
            } else {
                // The king of the piece's own side: evaluateBoard tests the other side's moves
                // while turn is still the mover.
                final Point king = this.kingSquares[piece & 1];
                // Example: a king at (4, 7) and a piece at (4, 5) give the pin direction (0, -1).
                // Steps to (4, 3) or (4, 6) keep it; a step to (5, 4) does not.
                int pinX = move.fromRow - king.x;
                int pinY = move.fromCol - king.y;
                if (pinX != 0) {
                    pinX = pinX < 0 ? -1 : 1;
                }
                if (pinY != 0) {
                    pinY = pinY < 0 ? -1 : 1;
                }
                int stepX = move.toRow - move.fromRow;
                int stepY = move.toCol - move.fromCol;
                if (stepX != 0) {
                    stepX = stepX < 0 ? -1 : 1;
                }
                if (stepY != 0) {
                    stepY = stepY < 0 ? -1 : 1;
                }
                isLegal = pinX == stepX && pinY == stepY || pinX == -stepX && pinY == -stepY;
            }
        } else if (checkers > 0) {
            // in check the move must capture the checker or block the line ( en passant takes the pawn beside )
            isLegal = (((pieceType == 1 && BoardState.isEnPassant(this.board.getSquare(move.toRow, move.fromCol))) ?
                    this.board.getSquare(move.toRow, move.fromCol) : target) & 0x80) != 0;
        } else {
            isLegal = true;
        }

        return isLegal;
    }

    private boolean isTimed() {
        return timeLimit != 0;
    }

    private Point opponentKingSquare() {
        return this.kingSquares[this.turn ^ 1];
    }

    /**
     * White adds and black subtracts per type, so 0 at an index means equal numbers; type-0
     * squares land in index 0. Example: 8 white pawns against 7 black give pieceCounts[1] = 1.
     */
    private void recountMaterial() {
        final byte[] boardSquares = this.board.getSquares();

        for (int i = 0; i < pieceCounts.length; i++) {
            pieceCounts[i] = 0;
        }

        for (int i = 0; i < 64; i++) {
            final byte square = boardSquares[i];
            final byte type = (byte) ((square & 0xE) >> 1);
            // add to either white or black total
            if ((byte) (square & 1) == 0) {
                pieceCounts[type]++;
            } else {
                pieceCounts[type]--;
            }
        }
    }

    public final void reset() {
        this.state = 0;
        this.steppedBack = false;
        this.board.clear();
        // nothing is held
        this.heldPiece = 0;
        this.capturedPiece = 0;
        this.captured = false;
        // clear off history
        this.history.removeAllElements();
        this.moveIndex = -1;
        this.checkers = 0;
        // white moves first
        this.turn = 0;
        // no en-passant
        this.enPassantFile = -1;
        this.pendingMoves.clear();
        // reset King positions
        this.kingSquares[0].x = 4;
        this.kingSquares[0].y = 7;
        this.kingSquares[1].x = 4;
        this.kingSquares[1].y = 0;
        this.timing = false;
        this.startTime = System.currentTimeMillis();
        // reset player clocks
        this.clocks[0] = timeLimit;
        this.clocks[1] = timeLimit;

        this.clockMarks[0] = timeLimit;
        this.clockMarks[1] = timeLimit;

        // white ( color 0 ) on row 7, black ( color 1 ) on row 0
        int y = 7;
        int color = 0;
        while (color <= 1) {
            // rooks in corners
            this.board.setSquare(0, y, (byte) (color | 8));
            // knights by rooks
            this.board.setSquare(1, y, (byte) (color | 4));
            // bishops next to knights
            this.board.setSquare(2, y, (byte) (color | 6));
            // queen next to bishop
            this.board.setSquare(3, y, (byte) (color | 0xa));
            // king with both castling rights
            this.board.setPieceFlags((byte) (color | 0xc), 4, y, (byte) 3);
            this.board.setSquare(5, y, (byte) (color | 6));
            this.board.setSquare(6, y, (byte) (color | 4));
            this.board.setSquare(7, y, (byte) (color | 8));
            // pawns in front
            for (int s = 0; s < 8; s++) {
                this.board.setSquare(s, Math.abs(y - 1), (byte) (color | 2));
            }
            color++;
            y -= 7;
        }
        // queen by default
        this.promotionType = 5;
        // clear piece counts
        for (int i = 0; i < this.pieceCounts.length; i++) {
            this.pieceCounts[i] = 0;
        }

        generateMoves(kingSquares[0].x, kingSquares[0].x, this.pendingMoves, true);
    }

    public final void setPromotionType(final byte tag) {
        this.promotionType = tag;
    }

    /**
     * Example: 10 gives 10 * 5 * 60 = 3000 clock units, which reset copies into both clocks and
     * both marks.
     */
    public final void setTimeLimit(final int minutes) {
        this.timeLimit = minutes * 5 * 60;
    }

    /**
     * Stores the value as given. A negative value ends the game: state 10 with turn on the player
     * whose clock ran out, or 9 when the other clock is not above 0 either.
     */
    public final void setClock(final int player, final int minutes) {
        if ((this.clocks[player] = minutes) < 0) {
            if (this.clocks[player ^ 1] > 0) {
                // time is up for this player
                this.state = 10;
                this.turn = player;
            } else {
                this.state = 9;
            }
        }
    }

    /**
     * Fills list with the legal moves of the piece on (x, y). The list stays empty for an empty
     * square, for a piece of the wrong color in state 1, and for any piece but the king in double
     * check. With allMoves false it may stop after the first legal move.
     */
    public final void generateMoves(final int x, final int y, final MoveBuffer list, final boolean allMoves) {
        final byte clicked = this.board.getSquare(x, y);
        final byte kind = (byte) ((clicked & 0xE) >> 1);
        final byte colorIndex = (byte) (clicked & 1);
        byte capture;

        int xAdd;
        int xLimit;
        int maxSteps;

        list.clear();
        if (PieceUtils.isEmptyPiece(clicked) ||
                (this.state == 1 && colorIndex != this.getCurrentPlayer().colorIndex) ||
                (this.checkers > 1 && kind != 6)) {
            return;
        }

        // Every candidate reuses scratchMove, so list.add is handed the same object each time with
        // new destination fields.
        final MoveRecord move = this.scratchMove;

        move.fromRow = (byte) x;
        move.fromCol = (byte) y;
        move.piece = clicked;
        switch (kind) {
            case 2:
                // eight L-shapes for knights
                xLimit = 16;
                xAdd = 8;
                maxSteps = 1;
                break;
            case 3:
                // four diagonals for bishop
                xLimit = 8;
                xAdd = 4;
                maxSteps = 7;
                break;
            case 4:
                // four orthogonals for rook
                xLimit = 4;
                xAdd = 0;
                maxSteps = 7;
                break;
            case 5:
                // eight directions for queen
                xLimit = 8;
                xAdd = 0;
                maxSteps = 7;
                break;
            case 6:
                // can't castle out of check
                if (this.checkers == 0) {
                    // Rights 2 or 3 allow queenside and 1 or 3 kingside. The rook itself is not
                    // looked for. These rights are cleared when that rook moves or is captured.
                    final byte kingRights = (byte) ((clicked & 0x30) >> 4);

                    // queenside
                    if (kingRights == 2 || kingRights == 3) {
                        final byte square3 = this.board.getSquare(3, y);
                        final byte square4 = this.board.getSquare(2, y);
                        final byte square5 = this.board.getSquare(1, y);

                        // The b-file square must be empty but may be attacked. The square the king
                        // crosses and its destination must be empty and unattacked. Castling moves
                        // skip isLegalMove.
                        if (PieceUtils.isEmptyPiece(square3) &&
                                !BoardState.isAttacked(square3) &&
                                PieceUtils.isEmptyPiece(square4) &&
                                !BoardState.isAttacked(square4) &&
                                PieceUtils.isEmptyPiece(square5)) {
                            move.toRow = (byte) 2;
                            move.toCol = (byte) y;
                            list.add(move);
                        }
                    }
                    // kingside
                    if (kingRights == 1 || kingRights == 3) {
                        final byte square3 = this.board.getSquare(5, y);
                        final byte square4 = this.board.getSquare(6, y);

                        if (PieceUtils.isEmptyPiece(square3) &&
                                !BoardState.isAttacked(square3) &&
                                PieceUtils.isEmptyPiece(square4) &&
                                !BoardState.isAttacked(square4)) {
                            move.toRow = (byte) 6;
                            move.toCol = (byte) y;
                            list.add(move);
                        }
                    }
                }

                maxSteps = 1;
                xAdd = 0;
                xLimit = 8;
                break;
            default: {
                // pawn: forward steps use the sliding loop below, captures are checked here
                final int leftFork, rightFork;
                // White pawns step with direction 0 and capture with 7 and 4. Black pawns step
                // with 2 and capture with 6 and 5. The double step from row 6 or 1 runs through
                // the loop below and stops at an occupied first square.
                if (colorIndex == 0) {
                    xLimit = 1;
                    leftFork = 7;
                    maxSteps = (y == 6) ? 2 : 1;
                    xAdd = 0;
                    rightFork = 4;
                } else {
                    xLimit = 3;
                    leftFork = 6;
                    maxSteps = (y == 1) ? 2 : 1;
                    xAdd = 2;
                    rightFork = 5;
                }
                final int x1 = directions[leftFork].x + x;
                final int y1 = directions[leftFork].y + y;
                final int x2 = directions[rightFork].x + x;
                final int y2 = directions[rightFork].y + y;

                if (x1 >= 0 && x1 < 8 && y1 >= 0 && y1 < 8) {
                    final byte square = this.board.getSquare(x1, y1);
                    final boolean canCapture;
                    if (!PieceUtils.isEmptyPiece(square)) {
                        // pawn can capture if opposite color
                        canCapture = (byte) (square & 1) != colorIndex;
                    } else {
                        // en passant
                        canCapture = BoardState.isEnPassant(this.board.getSquare(x1, y));
                    }

                    if (canCapture) {
                        move.toRow = (byte) x1;
                        move.toCol = (byte) y1;
                        if (isLegalMove(move)) {
                            list.add(move);
                        }
                    }
                }

                if (x2 >= 0 && x2 < 8 && y2 >= 0 && y2 < 8) {
                    final byte square2 = this.board.getSquare(x2, y2);
                    final boolean canCapture2;
                    if (!PieceUtils.isEmptyPiece(square2)) {
                        // pawn can capture if opposite color
                        canCapture2 = (byte) (square2 & 1) != colorIndex;
                    } else {
                        // en passant
                        canCapture2 = BoardState.isEnPassant(this.board.getSquare(x2, y));
                    }

                    if (canCapture2) {
                        move.toRow = (byte) x2;
                        move.toCol = (byte) y2;
                        if (isLegalMove(move)) {
                            list.add(move);
                        }
                    }
                }
                break;
            }
        }

        // When only asking whether a move exists, a pawn capture found above makes the straight
        // steps unnecessary.
        if (allMoves || (list.getSize() == 0)) {
            for (int i = xAdd; i < xLimit; i++) {
                for (int j = 1; j <= maxSteps; j++) {
                    // destination board tiles
                    final int k = directions[i].x * j + x;
                    final int l = directions[i].y * j + y;
                    // check board bounds
                    if (k < 0 || k > 7 || l < 0 || l > 7) {
                        break;
                    }
                    capture = this.board.getSquare(k, l);
                    if (PieceUtils.isEmptyPiece(capture)) {
                        move.toRow = (byte) k;
                        move.toCol = (byte) l;
                        if (isLegalMove(move)) {
                            list.add(move);
                            // stop at the first move when only asked whether one exists
                            if (!allMoves) {
                                return;
                            }
                        }
                        // An empty square continues the ray even when the move there is illegal,
                        // since a farther square may still block the check or stay on the pin
                        // line.
                        continue;
                    }
                    // pawns don't capture straight ahead
                    if ((byte) (capture & 1) != colorIndex && kind != 1) {
                        move.toRow = (byte) k;
                        move.toCol = (byte) l;
                        if (isLegalMove(move)) {
                            list.add(move);
                            if (!allMoves) {
                                return;
                            }
                        }
                    }

                    // Any occupied square ends the ray, whether it could be taken or not.
                    break;
                }
            }
        }
    }

    /**
     * In state 1 this picks up a piece of the player to move; in state 13 it picks up the castling
     * rook queued in pendingMoves. With takeBack true it lifts the piece of the
     * current history move to carry it back, which needs moveIndex of at least 0.
     */
    public final void clickSquare(final int x, final int y, final boolean takeBack) {
        if (this.state == 1 || this.state == 13) {
            if (!takeBack) {
                if (this.state == 1) {
                    generateMoves(x, y, pendingMoves, true);
                }
                // can't select a piece that doesn't have legalMoves
                if (pendingMoves.getSize() == 0) {
                    return;
                }
                // after castling only the queued rook may be picked up
                if (this.state == 13) {
                    final MoveRecord rook = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);
                    pendingMoves.getMove(0, rook);
                    if (x != rook.fromRow || y != rook.fromCol) {
                        return;
                    }
                }
            } else {
                // taking back the last move of the history
                if (this.state != 13) {
                    if (this.moveIndex == history.size() - 1) {
                        // The position at the end of the history is saved once, before the first
                        // take-back changes the board.
                        snapshot.save(this);
                        steppedBack = true;
                    }
                    final MoveRecord lastMove = (MoveRecord) this.history.elementAt(this.moveIndex);
                    // only the piece on the last move's destination can be picked up
                    if (x != lastMove.toRow || y != lastMove.toCol) {
                        return;
                    }

                    this.pendingMoves.clear();
                    // Flags, king square and promotion are restored before the piece is lifted, so
                    // a promoted piece is picked up as a pawn.
                    restoreFlags(lastMove, this.board);
                }
            }
            // pick up this piece
            this.heldPiece = this.board.getSquare(x, y);
            this.board.setSquare(x, y, (byte) 0x0);
            this.selected.x = x;
            this.selected.y = y;
            if (this.state == 1) {
                this.state = 2;
            }

            if (this.state == 13) {
                this.state = 14;
            }
        }
    }

    /**
     * A normal drop must land on one of pendingMoves; a miss puts the piece back and returns to
     * state 1. With takeBack true the piece goes back to its origin as a take-back.
     */
    public final void dropPiece(final int mouseX, final int mouseY, final boolean takeBack) {
        if (this.state == 2 || this.state == 14) {
            if (!takeBack) {
                final MoveRecord listItem = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);
                final int totalMoves = this.pendingMoves.getSize();

                for (int i = 0; i < totalMoves; i++) {
                    // Entry i of pendingMoves is copied into listItem.
                    this.pendingMoves.getMove(i, listItem);
                    // the drop square must be one of the held piece's moves
                    if (listItem.toRow == mouseX && listItem.toCol == mouseY) {
                        recordMove(listItem);

                        // 13 means the king has castled and the rook is still to be dropped.
                        // Evaluation waits until recordMove returns 12 for the rook.
                        if (this.state == 12) {
                            evaluateBoard(false);
                            recountMaterial();

                            // time control every 50 moves
                            if (isTimed() && ((((this.history.size() / 2) + (getCurrentPlayer().colorIndex ^ 1)) % 50)) == 0) {
                                // The test above holds at each player's 50th, 100th and later
                                // moves. After white's 50th move the history has 99 entries: 99 /
                                // 2 + 1 = 50. After black's it has 100: 100 / 2 + 0 = 50. A player
                                // who used no more than timeLimit since the last mark gets
                                // timeLimit added. turn is still the mover here.
                                if (this.clockMarks[this.turn] - this.clocks[this.turn] <= timeLimit) {
                                    this.clocks[this.turn] += timeLimit;
                                }

                                this.clockMarks[this.turn] = this.clocks[this.turn];
                            }
                        }
                        this.heldPiece = 0;
                        return;
                    }
                }
                // cancel the drop and put the piece back
                this.board.setSquare((byte) this.selected.x, (byte) this.selected.y, this.heldPiece);
                this.heldPiece = 0;
                this.state = 1;
            } else {
                // put a taken-back piece on its origin square
                putBack(mouseX, mouseY, this.board);

                // 12 once the piece, and for a castling the rook, is back. 13 waits for the rook,
                // and moveIndex drops only then.
                if (this.state == 12) {
                    evaluateBoard(true);

                    this.heldPiece = 0;
                    this.moveIndex--;
                }

                recountMaterial();
            }
        }
    }

    /**
     * Reads the promotion type recordMove stored in the low nibble of move.flags.
     */
    public final void restorePromotionType(final MoveRecord move) {
        this.promotionType = (byte) (move.flags & 0xf);
    }

    public final PlayerSetup getPlayer(final int which) {
        return this.players[which];
    }

    // records the move, checks it for a repeated position and removes it from the history again
    public final void executeMove(final MoveRecord move) {
        this.heldPiece = this.board.getSquare(move.fromRow, move.fromCol);
        this.board.setSquare(move.fromRow, move.fromCol, (byte) 0x0);
        this.selected.x = move.fromRow;
        this.selected.y = move.fromCol;
        // State 2 keeps recordMove off the castling-rook path it takes in state 14.
        this.state = 2;
        recordMove(move);

        if (this.state == 12) {
            // Flags are cleared before checkDraw compares positions. This happens only when
            // recordMove finished the move with 12.
            board.stripAllFlags();
            checkDraw(true);
        }

        this.history.removeElementAt(this.moveIndex);
        this.moveIndex--;
    }

    // advances the clock of the player to move
    public final void tickClock() {
        if (!isTimed()) {
            // When either player's kind field is 2 the clock counts down, only after timing
            // started and never below 0. Otherwise it counts up.
            if (this.players[0].kind == 2 || this.players[1].kind == 2) {
                if (this.timing && this.clocks[this.turn] > 0) {
                    this.clocks[this.turn]--;
                }
            } else {
                this.clocks[this.turn]++;
            }
        }
    }

    /**
     * Copies the rule state and the history up to moveIndex into slave; later entries are left
     * out. The MoveRecord objects are shared, not copied. Clocks, timing, held piece, selection
     * and piece counts of slave are left as they were.
     */
    public final void copyTo(final Game slave) {
        slave.state = this.state;
        slave.checkers = this.checkers;
        slave.turn = this.turn;
        slave.enPassantFile = this.enPassantFile;
        slave.moveIndex = this.moveIndex;

        slave.history.removeAllElements();
        for (int i = 0; i <= moveIndex; i++) {
            slave.history.addElement(this.history.elementAt(i));
        }

        this.board.copyTo(slave.board);

        slave.kingSquares[0].x = this.kingSquares[0].x;
        slave.kingSquares[0].y = this.kingSquares[0].y;
        slave.kingSquares[1].x = this.kingSquares[1].x;
        slave.kingSquares[1].y = this.kingSquares[1].y;

        slave.players[0].colorIndex = this.players[0].colorIndex;
        slave.players[0].kind = this.players[0].kind;
        slave.players[1].colorIndex = this.players[1].colorIndex;
        slave.players[1].kind = this.players[1].kind;
    }

    /**
     * turn points at the forfeiting player while state 16 holds. advanceState then passes the
     * turn.
     */
    public final void forfeit(final PlayerSetup loser) {
        if (this.getCurrentPlayer() != loser) {
            this.turn ^= 1;
        }
        this.state = 16;
    }

    /**
     * Applies a move without touching the history or the piece and flags bytes. A castling rook
     * is moved at once from the pendingMoves entry.
     */
    public final void playMove(final MoveRecord move) {
        // pick up the moved piece
        this.heldPiece = this.board.getSquare(move.fromRow, move.fromCol);
        this.board.setSquare(move.fromRow, move.fromCol, (byte) 0x0);
        this.selected.x = move.fromRow;
        this.selected.y = move.fromCol;

        // State 14 on entry places only the castling rook.
        if (this.state == 14) {
            this.board.setSquare(move.toRow, move.toCol, (byte) (move.piece & 0xf));
            this.state = 12;
        } else {
            final byte movingPiece = move.piece;
            final byte target = this.board.getSquare(move.toRow, move.toCol);
            this.board.setSquare(move.toRow, move.toCol, movingPiece);
            final Point kingA = getKingSquare();
            final Point kingB = opponentKingSquare();
            final int prevEPFile = this.enPassantFile;
            this.enPassantFile = -1;
            final byte pieceType = (byte) ((movingPiece & 0xE) >> 1);
            // set if the castling rook still has to move
            boolean rookPending = false;

            if (((byte) ((target & 0xE) >> 1) == 4)) {
                takeCastlingRight(move.toRow, move.toCol, kingB);
            }
            if (pieceType == 6) {
                kingA.x = move.toRow;
                kingA.y = move.toCol;
                board.setPieceFlags(movingPiece, move.toRow, move.toCol, (byte) 0);
                // if castle
                final Point rookBase = castlingRookSquare(move.toRow, false);
                if (rookBase != null) {
                    final int rookFromX = rookBase.x;
                    final int rookFromY = rookBase.y;

                    pendingMoves.clear();
                    final byte rookPiece = board.getSquare(rookFromX, move.fromCol);
                    final MoveRecord move2 = new MoveRecord(rookFromX, move.fromCol, rookFromY, move.toCol,
                            rookPiece, (byte) 0, 0);
                    pendingMoves.add(move2);
                    rookPending = true;
                }
            } else if (pieceType == 4) {
                takeCastlingRight(move.fromRow, move.fromCol, kingA);
            } else if (pieceType == 1) {
                if (Math.abs(move.fromCol - move.toCol) == 2) {
                    this.enPassantFile = move.toRow;

                    this.board.setEnPassant(movingPiece, move.toRow, move.toCol, true);
                } else if (move.toRow - move.fromRow != 0 && PieceUtils.isEmptyPiece(target)) {
                    // en-passant capture
                    final byte x2 = move.toRow;
                    final int y2 = (byte) (movingPiece & 1) == 0 ? 3 : 4;

                    this.board.setSquare(x2, y2, (byte) 0);
                }
            }

            if (prevEPFile != -1) {
                final int enPassantRow = (byte) (move.piece & 0x01) == 0 ? 3 : 4;
                final byte enPassantPawn = this.board.getSquare(prevEPFile, enPassantRow);
                this.board.setEnPassant(enPassantPawn, prevEPFile, enPassantRow, false);
            }

            this.state = rookPending ? 13 : 12;
        }

        if (this.state == 13) {
            // move the castling rook as well
            final MoveRecord move2 = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);

            // The rook move queued above is copied out of pendingMoves.
            pendingMoves.getMove(0, move2);

            this.board.setSquare(move2.fromRow, move2.fromCol, (byte) 0);

            this.board.setSquare(move2.toRow, move2.toCol, move2.piece);

            this.state = 1;
        }

        // The board is evaluated before the turn flips, so the mover's attacks are marked. true
        // skips the draw and mate detection.
        evaluateBoard(true);
        this.turn ^= 1;
    }

    /**
     * Reads exactly what save writes, in the same order, so the two must change together. dumped
     * gives state 12 and restores the en-passant mark; otherwise the state is 11.
     */
    public final void load(final DataInputStream inStream, final boolean dumped) throws IOException {
        this.state = dumped ? 12 : 11;

        this.board.readFrom(inStream);
        // read in the current player
        this.turn = inStream.readByte();
        // read in the players
        this.players[0].readFrom(inStream);
        this.players[1].readFrom(inStream);
        this.timing = inStream.readBoolean();
        // read in the clocks
        this.clocks[0] = inStream.readInt();
        this.clocks[1] = inStream.readInt();
        this.enPassantFile = inStream.readByte();

        if (dumped && enPassantFile != -1) {

            final int file = enPassantFile;
            // In state 12 turn is still the player who just moved. A white mover's pawn that
            // advanced two squares stands on row 4, a black one's on row 3.
            final int row = (players[turn].colorIndex == 0) ? 4 : 3;
            // mark the pawn that can be taken en passant
            board.setEnPassant(board.getSquare(file, row), file, row, true);
        }
        // read the two king positions
        this.kingSquares[0].x = inStream.readByte();

        this.kingSquares[0].y = inStream.readByte();

        this.kingSquares[1].x = inStream.readByte();

        this.kingSquares[1].y = inStream.readByte();
        this.checkers = inStream.readByte();
        // clear the previous history
        this.history.removeAllElements();
        // read in the number of moves
        final int moveCount = inStream.readInt();

        for (int i = 0; i < moveCount; i++) {
            final MoveRecord move = new MoveRecord(0, 0, 0, 0, (byte) 0, (byte) 0, 0);

            move.fromRow = inStream.readByte();
            move.fromCol = inStream.readByte();
            move.toRow = inStream.readByte();
            move.toCol = inStream.readByte();
            move.piece = inStream.readByte();
            move.flags = inStream.readByte();
            // milliseconds the move took
            move.score = inStream.readInt();
            this.history.addElement(move);
        }
        // read in the current history position
        this.moveIndex = inStream.readInt();

        // pieceCounts is not stored and is rebuilt from the board.
        recountMaterial();
    }

    /**
     * Layout: board, turn byte, both players, timing, two int clocks, the en-passant byte (-1 for
     * none), four king coordinate bytes, the checkers byte, the move count, six bytes and an int
     * score per move, then moveIndex.
     */
    public final void save(final DataOutputStream outStream) throws IOException {
        this.board.writeTo(outStream);

        outStream.writeByte(this.turn);
        // write out the players
        this.players[0].writeTo(outStream);
        this.players[1].writeTo(outStream);
        outStream.writeBoolean(this.timing);
        // write out the clocks
        outStream.writeInt(this.clocks[0]);
        outStream.writeInt(this.clocks[1]);
        outStream.writeByte(this.enPassantFile);
        // write out the X and Y of the two king positions
        outStream.writeByte(this.kingSquares[0].x);
        outStream.writeByte(this.kingSquares[0].y);
        outStream.writeByte(this.kingSquares[1].x);
        outStream.writeByte(this.kingSquares[1].y);
        // write out how many checkers the game's active player is under
        outStream.writeByte(this.checkers);
        final int historySize = history.size();

        outStream.writeInt(historySize);
        for (int i = 0; i < historySize; i++) {
            final MoveRecord move = (MoveRecord) history.elementAt(i);

            outStream.writeByte(move.fromRow);
            outStream.writeByte(move.fromCol);
            outStream.writeByte(move.toRow);
            outStream.writeByte(move.toCol);
            outStream.writeByte(move.piece);
            outStream.writeByte(move.flags);
            // milliseconds the move took
            outStream.writeInt(move.score);
        }
        // write out the current history position
        outStream.writeInt(this.moveIndex);
    }

    // marks attacked squares, checks and pins of the player to move and detects the end of the game
    public final void evaluateBoard(final boolean skipEndChecks) {
        int evenSquareBishops = 0;
        int knights, oddSquareBishops;

        this.checkers = 0;
        final byte[] boardSquares = this.board.getSquares();

        // captured is true only right after a capture, and only then are minor pieces counted.
        // Either branch clears the flags of every square before the marking below.
        if (!skipEndChecks && captured) {
            // after a capture count the minor pieces for insufficient material
            knights = 0;
            oddSquareBishops = 0;
            evenSquareBishops = 0;
            for (int squareX = 0; squareX < 8; squareX++) {
                for (int squareY = 0; squareY < 8; squareY++) {
                    final byte piece = boardSquares[(squareX << 3) + squareY];
                    final byte type = (byte) ((piece & 0xE) >> 1);
                    if (type == 3) {
                        // ((y & 1) + x) & 1 has the parity of x + y, the square color. Example:
                        // (0, 0) counts as even and (1, 0) as odd.
                        if ((((squareY & 1) + squareX) & 1) == 1) {
                            oddSquareBishops++;
                        } else {
                            evenSquareBishops++;
                        }
                    } else if (type == 2) {
                        knights++;
                    } else if (!PieceUtils.isEmptyPiece(piece) && type != 6) {
                        // a pawn or major piece is left
                        captured = false;
                    }
                    board.stripFlags(squareX, squareY);
                }
            }
        } else {
            board.stripAllFlags();
            knights = 0;
            oddSquareBishops = 0;
        }

        // captured is still true here only after a capture that left no pawn, rook or queen.
        // Repetitions are searched only when captured is false and neither player's kind field
        // is 2.
        if (!skipEndChecks) {
            if (this.captured) {
                // State 8 applies for a single knight, a single bishop, two bishops on squares of
                // one color, or no bishop at all. Pieces of both sides count together. Example:
                // bishops on (2, 7) and (5, 0) are both odd, so 2 odd and 0 even qualify.
                final byte bishops = (byte) (oddSquareBishops + evenSquareBishops);
                if (knights == 1 && bishops == 0 ||
                        knights == 0 && (bishops == 1 || bishops == 2 && oddSquareBishops != evenSquareBishops) ||
                        bishops == 0) {
                    this.state = 8;
                    return;
                }
            } else if (players[0].kind != 2 && players[1].kind != 2) {
                checkDraw(false);
            }
        }

        // Only pieces of the current player mark attacks, checks and pins, and isKingOf looks for
        // the opponent's king.
        final int playerColor = getCurrentPlayer().colorIndex;
        for (int squareX = 0; squareX < 8; squareX++) {
            for (int squareY = 0; squareY < 8; squareY++) {
                byte checkerPiece = boardSquares[(squareX << 3) + squareY];
                // pieces of the player to move
                if ((checkerPiece & 0xE) != 0 && (checkerPiece & 1) == playerColor) {
                    // a pawn on the last rank becomes the chosen piece
                    if ((byte) ((checkerPiece & 0xE) >> 1) == 1) {
                        final byte pawnColor = (byte) (checkerPiece & 1);
                        if (pawnColor == 0 && squareY == 0 || pawnColor == 1 && squareY == 7) {
                            // The square's upper flag bits are kept. Example: the default tag 5
                            // gives 5 << 1 | 0 = 0x0A for white, the same byte reset uses for the
                            // queen.
                            checkerPiece = (byte) ((checkerPiece & 0xF0) | (byte) (promotionType << 1 | playerColor));
                            board.setSquare(squareX, squareY, checkerPiece);
                        }
                    }

                    int lastDirection = 0;
                    int direction;
                    int maxSteps;
                    switch ((byte) ((checkerPiece & 0xE) >> 1)) {
                        case 2:
                            // eight L-shapes for knight
                            lastDirection = 16;
                            direction = 8;
                            maxSteps = 1;
                            break;
                        case 3:
                            // four diagonals for bishop
                            lastDirection = 8;
                            direction = 4;
                            maxSteps = 7;
                            break;
                        case 4:
                            // four orthogonals for rook
                            lastDirection = 4;
                            direction = 0;
                            maxSteps = 7;
                            break;
                        case 5:
                            // eight directions for queen
                            lastDirection = 8;
                            direction = 0;
                            maxSteps = 7;
                            break;
                        case 6:
                            // eight directions for king
                            lastDirection = 8;
                            direction = 0;
                            maxSteps = 1;
                            break;
                        default: {
                            // a pawn attacks the two squares diagonally ahead
                            final int leftX = squareX - 1;
                            final int rightX = squareX + 1;
                            final int aheadY;
                            if ((byte) (checkerPiece & 1) == 0) {
                                aheadY = squareY - 1;
                            } else {
                                aheadY = squareY + 1;
                            }
                            // Both diagonal squares are marked attacked whatever stands there. A
                            // check also marks the pawn's own square with setOnCheckLine, as the
                            // line of a sliding checker is marked below.
                            if (aheadY < 8 && aheadY >= 0) {
                                if (leftX < 8 && leftX >= 0) {
                                    final byte square = boardSquares[(leftX << 3) + aheadY];
                                    board.setAttacked(square, leftX, aheadY);
                                    if (isKingOf(square, getOpponent())) {
                                        checkers++;
                                        board.setOnCheckLine(squareX, squareY);
                                    }
                                }
                                if (rightX < 8 && rightX >= 0) {
                                    final byte square = boardSquares[(rightX << 3) + aheadY];
                                    board.setAttacked(square, rightX, aheadY);
                                    if (isKingOf(square, getOpponent())) {
                                        checkers++;
                                        board.setOnCheckLine(squareX, squareY);
                                    }
                                }
                            }
                            // lastDirection stays 0, so no ray is walked for a pawn.
                            direction = 0;
                            maxSteps = 0;
                            break;
                        }
                    }

                    for (; direction < lastDirection; direction++) {
                        int firstEnemyY = -1;
                        // Squares are marked attacked up to the first enemy piece and again past a
                        // checked king.
                        boolean marking = true;
                        // first enemy piece on the ray
                        byte firstEnemy = 0;
                        int firstEnemyX = -1;
                        for (int step = 1; step <= maxSteps; step++) {
                            final int toX = directions[direction].x * step + squareX;
                            final int toY = directions[direction].y * step + squareY;
                            // check board bounds
                            if (toX < 0 || toX > 7 || toY < 0 || toY > 7) {
                                break;
                            }
                            final byte square = boardSquares[(toX << 3) + toY];
                            if (!PieceUtils.isEmptyPiece(square)) {
                                final boolean firstHit;
                                if (PieceUtils.isEmptyPiece(firstEnemy)) {
                                    // an own piece is protected and ends the ray
                                    if ((byte) (square & 1) == (byte) (checkerPiece & 1)) {
                                        board.setAttacked(square, toX, toY);
                                        break;
                                    }
                                    firstEnemy = square;
                                    marking = false;
                                    firstEnemyY = toY;
                                    firstHit = true;
                                    firstEnemyX = toX;
                                } else {
                                    firstHit = false;
                                }
                                if (isKingOf(square, getOpponent())) {
                                    if (!firstHit) {
                                        // the piece in front of the king is pinned
                                        board.setPinned(firstEnemy, firstEnemyX, firstEnemyY);
                                        break;
                                    }
                                    // The marked line includes the checker's own square and stops
                                    // before the king. Marking then resumes, so squares behind the
                                    // king on this line count as attacked.
                                    checkers++;
                                    // mark the line from the checker up to the king
                                    int lineY = squareY;
                                    for (int lineX = squareX; lineX != toX || lineY != toY;
                                         lineX += directions[direction].x, lineY += directions[direction].y) {
                                        board.setOnCheckLine(lineX, lineY);
                                    }
                                    marking = true;
                                } else if (!firstHit) {
                                    // a piece right behind the checked king is attacked as well
                                    if (isKingOf(firstEnemy, getOpponent())) {
                                        board.setAttacked(square, toX, toY);
                                    }
                                    break;
                                }
                            }
                            if (marking) {
                                board.setAttacked(square, toX, toY);
                            }
                        }
                    }
                }
            }
        }

        // A check replaces the 12 left by recordMove. advanceState treats 3 and 12 alike.
        if (checkers != 0) {
            this.state = 3;
        }

        if (!skipEndChecks) {
            // look for any move of the opponent, starting with the king
            final Point kingSquare = opponentKingSquare();
            generateMoves(kingSquare.x, kingSquare.y, pendingMoves, true);

            if (pendingMoves.getSize() == 0) {
                int moveCount = 0;
                for (int squareX = 0; squareX < 8; squareX++) {
                    for (int squareY = 0; squareY < 8; squareY++) {
                        final byte piece = board.getSquare(squareX, squareY);

                        if (!PieceUtils.isEmptyPiece(piece) &&
                                (byte) (piece & 1) == getOpponent().colorIndex) {
                            generateMoves(squareX, squareY, pendingMoves, true);
                            moveCount += pendingMoves.getSize();
                            if (moveCount > 0) {
                                // squareX = 8 also ends the outer loop.
                                squareX = 8;
                                break;
                            }
                        }
                    }
                }

                if (moveCount == 0) {
                    // No move at all: 4 when in check, 7 otherwise.
                    this.state = this.checkers > 0 ? 4 : 7;
                }
            }
        }
    }

    // remaining time, never negative
    public final int getClock(final int player) {
        return this.clocks[player] > 0 ? this.clocks[player] : 0;
    }

    public final void restart() {
        reset();
        this.state = 1;
    }

    public final int getState() {
        return this.state;
    }

    public final BoardState getBoard() {
        return this.board;
    }

    public final int getTurn() {
        return this.turn;
    }

    public final PlayerSetup getCurrentPlayer() {
        return this.players[this.turn];
    }

    public final PlayerSetup getOpponent() {
        return this.players[this.turn ^ 1];
    }

    public final Point getKingSquare() {
        return this.kingSquares[this.turn];
    }

    public final Point getSelected() {
        return this.selected;
    }

    public final byte getHeldPiece() {
        return heldPiece;
    }

    public final MoveBuffer getPendingMoves() {
        return pendingMoves;
    }

    public final Vector getHistory() {
        return history;
    }

    /**
     * Passes the turn after a finished move (3 or 12) or after a game end, and restores the queen
     * as the promotion choice. A loaded game, 11, goes to 1 keeping the turn read from the stream.
     * Other states are left alone.
     */
    public final void advanceState() {
        switch (this.state) {
            case 3:
            case 12:
                this.promotionType = 5;
                this.startTime = System.currentTimeMillis();
                this.turn ^= 1;
                this.state = 1;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
                this.turn ^= 1;
                this.state = 1;
                break;
            case 11:
                this.state = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a copy, so changes to it do not reach the history. It is null before the first move.
     */
    public final MoveRecord getCurrentMove() {
        final MoveRecord pastMove, currentMove;

        if (this.moveIndex == -1) {
            currentMove = null;
        } else {
            pastMove = (MoveRecord) this.history.elementAt(this.moveIndex);
            currentMove = new MoveRecord(pastMove.fromRow, pastMove.fromCol,
                    pastMove.toRow, pastMove.toCol, pastMove.piece, pastMove.flags, pastMove.score);
        }

        return currentMove;
    }

    /**
     * Returns a copy, or null at the end of the history.
     */
    public final MoveRecord getNextMove() {
        final MoveRecord pastMove, currentMove;

        if (this.history.size() - 1 == this.moveIndex) {
            currentMove = null;
        } else {
            pastMove = (MoveRecord) this.history.elementAt(this.moveIndex + 1);
            currentMove = new MoveRecord(pastMove.fromRow, pastMove.fromCol, pastMove.toRow,
                    pastMove.toCol, pastMove.piece, pastMove.flags, pastMove.score);
        }

        return currentMove;
    }

    public final boolean isSteppedBack() {
        return steppedBack;
    }

    public final void declareDraw() {
        this.state = 15;
    }

    public final boolean isInCheck() {
        return this.checkers > 0;
    }

    public final int[] getPieceCounts() {
        return pieceCounts;
    }
}
