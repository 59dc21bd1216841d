/*
 * Chooses a move for the side to move in a private copy of a game and hands it to a GameController
 * from a background thread. start copies the game under a RecursiveLock and launches run, which
 * calls findBestMove: a single legal move is played at once, otherwise a book move is tried,
 * otherwise an aspiration-window pvSearch whose leaves fall through to quiesce or evaluate. All
 * search levels share the ply counter, per-ply move lists and undo snapshots, a history table that
 * orders quiet moves, and a principal-variation array whose [0][0] entry is the answer. stop and
 * setPaused reach the search thread through the object's monitor, which the search polls in
 * checkStop every 32 or 128 nodes.
 */
package com.obvora.chess;

import com.obvora.sync.RecursiveLock;

/**
 * Chess engine: Principal Variation Search with alpha-beta pruning,
 * run on its own thread.
 */
final class Searcher implements Runnable {

    /** Current search depth in plies. */
    private int level = 3;

    private final int quietMargin = 10;
    private final int windowSize = 20;
    private final int nullDepth = 8;
    private final int aspirationWindow = 20;
    private final int checkBonus = 10;
    private final int captureMargin = 15;
    private final int maxQuiesce = 20;
    private final int historyLimit = 32;
    // ------------------------------------------------------------------ //
    //  Positional piece-square tables
    // ------------------------------------------------------------------
    //  Pawns: advanced and central pawns score higher; unmoved centre
    //  pawns are penalised.
    // ------------------------------------------------------------------
    private final byte[] pawnTable = {
            0, 0, 0, 0, 0, 0, 0, 0,
            5, 10, 15, 20, 20, 15, 10, 5,
            4, 8, 12, 16, 16, 12, 8, 4,
            3, 6, 9, 12, 12, 9, 6, 3,
            2, 4, 6, 8, 8, 6, 4, 2,
            1, 2, 3, -10, -10, 3, 2, 1,
            0, 0, 0, -40, -40, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    // ---- piece-square tables (from white's perspective) ----
    // Knight: best in the centre, worst on the rim
    private final byte[] knightTable = {
            -10, -10, -10, -10, -10, -10, -10, -10,
            -10, 0, 0, 0, 0, 0, 0, -10,
            -10, 0, 5, 5, 5, 5, 0, -10,
            -10, 0, 5, 10, 10, 5, 0, -10,
            -10, 0, 5, 10, 10, 5, 0, -10,
            -10, 0, 5, 5, 5, 5, 0, -10,
            -10, 0, 0, 0, 0, 0, 0, -10,
            -10, -30, -10, -10, -10, -10, -30, -10
    };
    // Bishop: centre squares score higher, the rim is penalised
    private final byte[] bishopTable = {
            -10, -10, -10, -10, -10, -10, -10, -10,
            -10, 0, 0, 0, 0, 0, 0, -10,
            -10, 0, 5, 5, 5, 5, 0, -10,
            -10, 0, 5, 10, 10, 5, 0, -10,
            -10, 0, 5, 10, 10, 5, 0, -10,
            -10, 0, 5, 5, 5, 5, 0, -10,
            -10, 0, 0, 0, 0, 0, 0, -10,
            -10, -10, -20, -10, -10, -20, -10, -10
    };
    // King middle game: stay castled on the side, avoid centre
    private final byte[] kingMiddleTable = {
            -40, -40, -40, -40, -40, -40, -40, -40,
            -40, -40, -40, -40, -40, -40, -40, -40,
            -40, -40, -40, -40, -40, -40, -40, -40,
            -40, -40, -40, -40, -40, -40, -40, -40,
            -40, -40, -40, -40, -40, -40, -40, -40,
            -40, -40, -40, -40, -40, -40, -40, -40,
            -20, -20, -20, -20, -20, -20, -20, -20,
            0, 20, 40, -20, 0, -20, 40, 20
    };
    // King end game: centralise
    private final byte[] kingEndTable = {
            0, 10, 20, 30, 30, 20, 10, 0,
            10, 20, 30, 40, 40, 30, 20, 10,
            20, 30, 40, 50, 50, 40, 30, 20,
            30, 40, 50, 60, 60, 50, 40, 30,
            30, 40, 50, 60, 60, 50, 40, 30,
            20, 30, 40, 50, 50, 40, 30, 20,
            10, 20, 30, 40, 40, 30, 20, 10,
            0, 10, 20, 30, 30, 20, 10, 0
    };
    // Mirror table for black: flips the rows
    private final byte[] mirrorTable = {
            56, 57, 58, 59, 60, 61, 62, 63,
            48, 49, 50, 51, 52, 53, 54, 55,
            40, 41, 42, 43, 44, 45, 46, 47,
            32, 33, 34, 35, 36, 37, 38, 39,
            24, 25, 26, 27, 28, 29, 30, 31,
            16, 17, 18, 19, 20, 21, 22, 23,
            8, 9, 10, 11, 12, 13, 14, 15,
            0, 1, 2, 3, 4, 5, 6, 7
    };

    // ---- standard piece values (centipawns) ----
    // Index: piece type - 1 (0=pawn, 1=knight, 2=bishop, 3=rook, 4=queen, 5=king)
    private final int[] pieceValues = {
            100, 300, 300, 500, 900, 0
    };
    /**
     * For each colour, indexed by the board's outer coordinate x plus one, the pawn y extreme that
     * evaluate records: the largest y for colour 0 (reset to 0) and the smallest y for colour 1
     * (reset to 7). Slots 0 and 9 keep their reset values, so the x-1 and x+1 neighbour reads for
     * x = 0 or x = 7 stay in bounds.
     */
    private final int[][] pawnFiles = {new int[10], new int[10]};

    /**
     * Receives the chosen move from run, inside its synchronized block.
     */
    private final GameController listener;

    // ---- search state ----
    private final Game position;
    /**
     * When set, depth-0 nodes call quiesce instead of evaluate.
     */
    private boolean useSearch;
    // ---- sorting & evaluation ----
    private final int[] material = new int[2];
    /**
     * Pawn value per colour is kept apart from material, so the king-phase tests in evaluate see
     * only non-pawn material.
     */
    private final int[] pawnMaterial = new int[2];
    /**
     * Running total per colour: material plus pawns, then each piece's positional terms; evaluate
     * returns the difference from the mover's side.
     */
    private final int[] sideScores = new int[2];
    /**
     * Only the diagonal [ply][ply] is written, with the move that last raised alpha at that ply;
     * findBestMove reads [0][0] as the move to play, and run clears the whole array after each
     * search.
     */
    private MoveRecord[][] principalVariation;
    /**
     * 4096 = 64 × 64 from/to pairs, indexed (from << 6) + to with each square taken as row + (col
     * << 3). A move that raises alpha adds the remaining depth, and generateMoves uses the total
     * as the ordering score of quiet moves.
     */
    private int[] history;
    /**
     * Value of history at the end of the previous run; run subtracts it, so each search keeps only
     * the counts added since.
     */
    private int[] historySnapshot;
    /**
     * Reusable buffer that the game fills with one square's moves; generateMoves reads them out
     * one at a time.
     */
    private final MoveBuffer moveGen;
    /**
     * Single record that each generated move is read into and scored in before being copied into a
     * MoveList slot.
     */
    private MoveRecord scratchMove;
    /**
     * One list per ply (0 to 32), so a child search never overwrites the list its parent is still
     * iterating.
     */
    private final MoveList[] moveLists;
    /**
     * One snapshot per ply, saved once before a node tries its moves and restored after each move,
     * so every sibling starts from the same position.
     */
    private final GameSnapshot[] undoStacks;
    /**
     * Non-null while a search thread runs; run clears it at the end, which lets stop return and
     * start launch a fresh thread.
     */
    private Thread thread;
    private OpeningBook openingBook;
    /**
     * Score of the last completed search; findBestMove centres the next aspiration window on it.
     */
    private int lastScore;
    /**
     * Set by stop and read by checkStop, so the search unwinds at its next poll.
     */
    private boolean stopRequested;
    /**
     * While set and no stop is requested, checkStop blocks the search thread in wait().
     */
    private boolean paused;
    /**
     * Counts nodes entered; its low bits decide when the search polls checkStop.
     */
    private int nodeCount;
    /**
     * Distance from the root of the node being searched; it indexes moveLists, undoStacks and
     * principalVariation and enters the mate score.
     */
    private int ply;

    /**
     * Allocates the per-ply structures for plies 0 to 32 up front, so the search itself only
     * reuses objects; each undo snapshot is bound to the private position.
     */
    public Searcher(GameController dispatcher) {
        useSearch = true;
        listener = dispatcher;
        System.gc();
        position = new Game();
        principalVariation = new MoveRecord[32][32];
        history = new int[4096];
        historySnapshot = new int[4096];
        moveGen = new MoveBuffer();
        scratchMove = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
        moveLists = new MoveList[33];
        int i = 0;
        while (i < 33) {
            moveLists[i] = new MoveList(this);
            ++i;
        }
        undoStacks = new GameSnapshot[33];
        i = 0;
        while (i < 33) {
            undoStacks[i] = new GameSnapshot(position);
            ++i;
        }
        openingBook = new OpeningBook(dispatcher.appContext);
        lastScore = 0;
    }

    /**
     * Quiescence search: evaluates the position, then tries only captures.
     */
    private int quiesce(int alpha, int beta) {
        // Hard cap: at ply 31 or deeper the static score is returned, which keeps ply within the
        // 33 per-ply slots.
        if (ply >= 31) {
            return this.evaluate();
        }
        // Stand-pat: the side to move may decline every capture, so the static score is a lower
        // bound for this node.
        int bestScore = this.evaluate();
        // Fail-hard: the result is clamped to beta rather than returning the higher static score.
        if (bestScore >= beta) {
            return beta;
        }
        if (bestScore > alpha) {
            alpha = bestScore;
        }
        int numMoves = 0;
        // The list must be emptied before generation because generateMoves appends from count
        // onwards.
        moveLists[ply].count = 0;
        MoveList moves = this.generateMoves(moveLists[ply], true);
        numMoves = moves.count;
        // The sort is ascending; the loop below walks from the end, so the highest-scored capture
        // (most valuable victim, cheapest attacker) is tried first.
        sortMoves(moves, 0, numMoves - 1);
        // A snapshot is only needed when there is a move to undo.
        if (numMoves > 0) {
            undoStacks[ply].save(position);
        }
        int i = numMoves - 1;
        while (i >= 0) {
            int score;
            MoveRecord move = moves.moves[i];
            position.playMove(move);
            ++ply;
            ++nodeCount;
            // Negamax: the child gets the negated, swapped window and its score is negated back.
            score = -quiesce(-beta, -alpha);
            // ply is decremented before the bookkeeping, so principalVariation and undoStacks use
            // this node's own index.
            --ply;
            try {
                if (score > alpha) {
                    if (score >= beta) {
                        return beta;
                    }
                    alpha = score;
                    principalVariation[ply][ply] = move;
                }
            } finally {
                // Runs even on the beta return, so the position is back to this node's state
                // before the caller continues.
                undoStacks[ply].restore(position);
            }
            // Polls for stop or pause once every 128 nodes, when the low seven bits of nodeCount
            // are zero.
            if ((nodeCount & 0x7F) == 0 &&
                    checkStop()) {
                return alpha;
            }
            --i;
        }
        return alpha;
    }

    /** Inner negamax
     * Returns score in centipawns from the side to move's perspective. */
    private int negamax(int alpha, int beta, int depth) {
        // Full-width alpha-beta without null windows; findBestMove calls it only for a depth-1
        // probe before the main search.
        MoveRecord move;
        boolean inCheck = this.position.isInCheck();
        // Check extension: a node in check at depth 0 is searched one more ply instead of being
        // scored, so a mate on the horizon is still seen.
        if (inCheck && depth == 0) {
            ++depth;
        } else if (depth == 0) {
            // Leaves go to quiesce when setLevel has set useSearch, otherwise straight to the
            // static evaluation.
            if (this.useSearch) {
                return this.quiesce(alpha, beta);
            }
            return this.evaluate();
        }
        int numMoves = 0;
        moveLists[this.ply].count = 0;
        MoveList allMoves = this.generateMoves(this.moveLists[this.ply], false);
        numMoves = allMoves.count;
        sortMoves(allMoves, 0, numMoves - 1);
        if (numMoves > 0) {
            this.undoStacks[this.ply].save(this.position);
            int i = numMoves - 1;
            while (i >= 0) {
                move = allMoves.moves[i];
                this.position.playMove(move);
                ++this.ply;
                ++this.nodeCount;
                // Negamax recursion: the window is negated and swapped, and the child's score
                // negated back.
                int score = -this.negamax(-beta, -alpha, depth - 1);
                --this.ply;
                try {
                    if (score > alpha) {
                        if (this.ply == 0) {
                            // At the root, apply the move to the position; states 5 and 6 score 0
                            this.undoStacks[this.ply].restore(this.position);
                            // executeMove lets the game compute its state after the move; the
                            // finally block then restores the snapshot again, so the root position
                            // is left unchanged.
                            this.position.executeMove(move);
                            int state = this.position.getState();
                            if (state == 6 || state == 5) {
                                score = 0;
                            }
                        }
                        // Tested again because the root state check may have lowered score to 0.
                        if (score > alpha) {
                            alpha = score;
                            // These square numbers put the row in the low three bits and the
                            // column in the high three, unlike the row * 8 + col board index; e.g.
                            // row 1, col 4 gives 33, and a move from 33 to 41 updates history[33 *
                            // 64 + 41] = history[2153].
                            int fromIdx = move.fromRow + (move.fromCol << 3);
                            int toIdx = move.toRow + (move.toCol << 3);
                            this.history[(fromIdx << 6) + toIdx] = this.history[(fromIdx << 6) + toIdx] + depth;
                            // Beta cutoff: returns before a principal-variation move is recorded;
                            // the finally block still restores the position.
                            if (alpha >= beta) {
                                return alpha;
                            }
                            this.principalVariation[this.ply][this.ply] = move;
                        }
                    }
                } finally {
                    this.undoStacks[this.ply].restore(this.position);
                    // Polled every 32 nodes here; a return from the finally block ends the node
                    // with the current alpha.
                    if ((this.nodeCount & 0x1F) == 0 &&
                            this.checkStop()) {
                        return alpha;
                    }
                }
                --i;
            }
            return alpha;
        }
        // No moves: in check this scores as a loss offset by ply, e.g. -9998 at ply 2 and -9996 at
        // ply 4, so after negation the winning side prefers the shorter mate; without check the
        // result is 0.
        if (inCheck) {
            return this.ply - 10000;
        }
        return 0;
    }

    /**
     * Sort moves by ascending score. Uses insertion sort for small ranges,
     * quicksort for larger ones.
     */
    private void sortMoves(MoveList result, int src, int dest) {
        // Quicksort runs only while the range spans more than 10 positions; the left part is
        // sorted by recursion and the right part by the next pass of this loop.
        while (dest - src > 10) {
            final MoveRecord[] arr = result.moves;
            int i = src - 1;
            int j = dest;
            if (dest - src > 3) {
                // Median of three: these swaps order arr[src], arr[pivotIdx] and arr[dest] so that
                // the middle score of the three ends up at dest, where it serves as the pivot.
                int pivotIdx = (dest - src) / 2 + src;
                if (arr[src].score > arr[pivotIdx].score) {
                    MoveRecord tmp = arr[src];
                    arr[src] = arr[pivotIdx];
                    arr[pivotIdx] = tmp;
                }
                if (arr[src].score > arr[dest].score) {
                    MoveRecord tmp = arr[src];
                    arr[src] = arr[dest];
                    arr[dest] = tmp;
                } else if (arr[dest].score > arr[pivotIdx].score) {
                    MoveRecord tmp = arr[dest];
                    arr[dest] = arr[pivotIdx];
                    arr[pivotIdx] = tmp;
                }
            }
            while (true) {
                // No bounds check is needed: the upward scan stops at the pivot at dest at the
                // latest.
                while (arr[++i].score < arr[dest].score) {
                }
                // j > i keeps the downward scan from crossing i.
                while (arr[--j].score > arr[dest].score && j > i) {
                }
                if (i < j) {
                    MoveRecord tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                    continue;
                }
                // Puts the pivot at i, its final place: everything to its left scores no more than
                // it, everything to its right no less.
                MoveRecord tmp = arr[i];
                arr[i] = arr[dest];
                arr[dest] = tmp;
                this.sortMoves(result, src, i - 1);
                src = i + 1;
                break;
            }
        }
        // Inline insertion sort for small ranges
        int i = src + 1;
        // Insertion sort over whatever range remains; for an empty list (dest = -1) the loop does
        // nothing, and the strict < keeps equal scores in their order.
        while (i <= dest) {
            MoveRecord val = result.moves[i];
            int j = i - 1;
            while (j >= src &&
                    val.score < result.moves[j].score) {
                result.moves[j + 1] = result.moves[j];
                --j;
            }
            result.moves[j + 1] = val;
            ++i;
        }
    }

    /**
     * Principal Variation Search: after the first move every move is searched
     * with a null window and searched again with the full window when its
     * score falls inside it.
     */
    private int pvSearch(int lower, int upper, int searchDepth) {
        // bestVal is the upper edge of the window given to the next child: upper for the first
        // move, then score + 1, so later moves are probed with the null window (lower, lower + 1).
        int bestVal;
        boolean inCheck = this.position.isInCheck();
        // Check extension and leaf handling are the same as in negamax.
        if (inCheck && searchDepth == 0) {
            ++searchDepth;
        } else if (searchDepth == 0) {
            if (this.useSearch) {
                return this.quiesce(lower, upper);
            }
            return this.evaluate();
        }
        int moveCount = 0;
        moveLists[this.ply].count = 0;
        MoveList moves = this.generateMoves(this.moveLists[this.ply], false);
        moveCount = moves.count;
        this.sortMoves(moves, 0, moveCount - 1);
        if (moveCount > 0) {
            this.undoStacks[this.ply].save(this.position);
            bestVal = upper;
        } else {
            // No moves: scored as in negamax, ply - 10000 when in check and 0 otherwise.
            if (inCheck) {
                return this.ply - 10000;
            }
            return 0;
        }
        int i = moveCount - 1;
        while (i >= 0) {
            MoveRecord move = moves.moves[i];
            this.position.playMove(move);
            ++this.ply;
            ++this.nodeCount;
            int score = -this.pvSearch(-bestVal, -lower, searchDepth - 1);
            // A null-window result strictly inside (lower, upper) is searched again with the full
            // window; the first move is skipped because it already had that window. E.g. with
            // lower 20 and upper 60, a probe of (20, 21) that comes back above 20 is searched
            // again with (20, 60).
            if (score > lower && score < upper && i < moveCount - 1) {
                score = -this.pvSearch(-upper, -lower, searchDepth - 1);
            }
            --this.ply;
            try {
                if (this.ply == 0) {
                    // At the root, apply the move to the position; states 5 and 6 score 0
                    this.undoStacks[this.ply].restore(this.position);
                    this.position.executeMove(move);
                    int state = this.position.getState();
                    if (state == 6 || state == 5) {
                        score = 0;
                    }
                }
                // Fail-hard: a score at or below lower is clamped to lower, so bestVal below
                // becomes lower + 1.
                if (score <= lower) {
                    score = lower;
                } else {
                    lower = score;
                    int fromIdx = move.fromRow + (move.fromCol << 3);
                    int toIdx = move.toRow + (move.toCol << 3);
                    // Credits the history table as in negamax, weighted by the remaining depth.
                    this.history[(fromIdx << 6) + toIdx] = this.history[(fromIdx << 6) + toIdx] + searchDepth;
                    // Beta cutoff returns the score itself rather than upper.
                    if (score >= upper) {
                        return score;
                    }
                    this.principalVariation[this.ply][this.ply] = move;
                }
            } finally {
                this.undoStacks[this.ply].restore(this.position);
                // Polled every 128 nodes; a return from the finally block skips the bestVal
                // update.
                if ((this.nodeCount & 0x7F) == 0 &&
                        this.checkStop()) {
                    return lower;
                }
            }
            // Reached for each move that neither cut off nor stopped; score equals lower at this
            // point, so the next child's window becomes (lower, lower + 1).
            bestVal = score + 1;
            --i;
        }
        return lower;
    }

    /**
     * Static evaluation of the current position from the current player's perspective.
     */
    private int evaluate() {
        // Two passes over the 64 squares: the first sums material and records the pawn extremes in
        // pawnFiles, and the second adds positional terms that need those extremes complete.
        byte[] boardSquares = this.position.getBoard().getSquares();
        int i = 0;
        while (i < 10) {
            this.pawnFiles[0][i] = 0;
            this.pawnFiles[1][i] = 7;
            ++i;
        }
        this.material[0] = 0;
        this.material[1] = 0;
        this.pawnMaterial[0] = 0;
        this.pawnMaterial[1] = 0;
        int x = 0;
        while (x < 8) {
            int y = 0;
            while (y < 8) {
                // The board index is x * 8 + y, so x is the row and y the column in the terms
                // generateMoves uses.
                int boardIdx = (x << 3) + y;
                byte piece = boardSquares[boardIdx];
                // Bits 1-3 hold the piece type (0 means empty) and bit 0 the colour; e.g. a byte
                // of 9 is type 4, a rook worth 500, of colour 1.
                if ((piece & 0xE) != 0) {
                    int colorIdx = piece & 1;
                    int pieceType = (piece & 0xE) >> 1;
                    if (pieceType == 1) {
                        this.pawnMaterial[colorIdx] += this.pieceValues[0];
                        if (colorIdx == 0) {
                            // Colour 0 keeps the largest pawn y per x, colour 1 the smallest.
                            if (this.pawnFiles[0][x + 1] < y) {
                                this.pawnFiles[0][x + 1] = y;
                            }
                        } else if (this.pawnFiles[1][x + 1] > y) {
                            this.pawnFiles[1][x + 1] = y;
                        }
                    } else {
                        // Non-pawn material only; the king adds pieceValues[5] = 0, and the
                        // king-phase tests below read this sum.
                        this.material[colorIdx] += this.pieceValues[pieceType - 1];
                    }
                }
                ++y;
            }
            ++x;
        }
        this.sideScores[0] = this.material[0] + this.pawnMaterial[0];
        this.sideScores[1] = this.material[1] + this.pawnMaterial[1];
        int x2 = 0;
        while (x2 < 8) {
            int y = 0;
            while (y < 8) {
                int boardIdx = (x2 << 3) + y;
                byte piece = boardSquares[boardIdx];
                if ((piece & 0xE) != 0) {
                    int colorIdx = piece & 1;
                    int pieceType = (piece & 0xE) >> 1;
                    // posIdx transposes the square to y * 8 + x2, so the tables are read with y as
                    // their row.
                    int posIdx = (y << 3) + x2;
                    if (colorIdx == 0) {
                        int n;
                        switch (pieceType) {
                            case 1: {
                                n = this.sideScores[colorIdx];
                                int f = x2 + 1;
                                int bonus = this.pawnTable[(y << 3) + x2];
                                // Another own pawn on the same x with a larger y costs 10.
                                if (this.pawnFiles[0][f] > y) {
                                    bonus -= 10;
                                }
                                // No own pawn on either neighbouring x (both slots still 0) costs
                                // 20; otherwise, if the own pawns on both neighbours all have
                                // smaller y, the pawn costs 8.
                                if (this.pawnFiles[colorIdx][f - 1] == 0 &&
                                        this.pawnFiles[colorIdx][f + 1] == 0) {
                                    bonus -= 20;
                                } else if (this.pawnFiles[colorIdx][f - 1] < y &&
                                        this.pawnFiles[colorIdx][f + 1] < y) {
                                    bonus -= 8;
                                }
                                // No colour-1 pawn with smaller y on this or either neighbouring x
                                // earns 20 per step of y below 7, e.g. 80 at y = 3.
                                if (this.pawnFiles[1][f - 1] >= y &&
                                        this.pawnFiles[1][f] >= y &&
                                        this.pawnFiles[1][f + 1] >= y) {
                                    bonus += 20 * (7 - y);
                                }
                                this.sideScores[colorIdx] = n + bonus;
                                break;
                            }
                            case 2: {
                                this.sideScores[colorIdx] += this.knightTable[posIdx];
                                break;
                            }
                            case 3: {
                                this.sideScores[colorIdx] += this.bishopTable[posIdx];
                                break;
                            }
                            case 4: {
                                // A rook on an x without colour-0 pawns gets +15 if colour 1 has
                                // none there either, otherwise +10; y == 1 adds 20 more.
                                if (this.pawnFiles[0][x2 + 1] == 0) {
                                    if (this.pawnFiles[1][x2 + 1] == 7) {
                                        this.sideScores[colorIdx] += 15;
                                    } else {
                                        this.sideScores[colorIdx] += 10;
                                    }
                                }
                                if (y == 1) {
                                    this.sideScores[colorIdx] += 20;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // The king table depends on the opponent's non-pawn material: at
                                // 1200 or less, only the end-game table is added.
                                if (this.material[1] <= 1200) {
                                    this.sideScores[colorIdx] += this.kingEndTable[posIdx];
                                    break;
                                }
                                n = this.sideScores[colorIdx];
                                int bonus = this.kingMiddleTable[(y << 3) + x2];
                                // Pawn cover: for x2 of 0-2, kingFile scores slots 1-3 (x 0-2),
                                // and for x2 of 5-7 slots 8-6, with the farthest slot counted at
                                // half; for x2 of 3 or 4, each of slots x2 to x2 + 2 (x from x2 -
                                // 1 to x2 + 1) with no pawn of either colour costs 10.
                                if (x2 < 3) {
                                    bonus = bonus + this.kingFile(1);
                                    bonus = bonus + this.kingFile(2);
                                    bonus = bonus + (this.kingFile(3) >> 1);
                                } else if (x2 <= 4) {
                                    int file = x2;
                                    while (file <= x2 + 2) {
                                        if (this.pawnFiles[0][file] == 0 &&
                                                this.pawnFiles[1][file] == 7) {
                                            bonus = bonus - 10;
                                        }
                                        ++file;
                                    }
                                } else {
                                    bonus = bonus + this.kingFile(8);
                                    bonus = bonus + this.kingFile(7);
                                    bonus = bonus + (this.kingFile(6) >> 1);
                                }
                                // The middle-game term fades with the opponent's non-pawn
                                // material: a bonus of -40 counts fully with 3100 left, and with
                                // 1550 left it is -40 * 1550 / 3100 = -20; integer division
                                // truncates toward zero.
                                this.sideScores[colorIdx] = n + bonus * this.material[1] / 3100;
                                break;
                            }
                        }
                    } else {
                        int n;
                        switch (pieceType) {
                            case 1: {
                                n = this.sideScores[colorIdx];
                                int f = x2 + 1;
                                // Colour 1 reads the same tables through mirrorTable, so both
                                // colours share one set of values.
                                int bonus = this.pawnTable[this.mirrorTable[(y << 3) + x2]];
                                // Colour 1 keeps the smallest y, so the same-x, neighbour and
                                // passed tests use reversed comparisons and 7 as the empty value;
                                // the passed bonus is 20 per step of y above 0.
                                if (this.pawnFiles[1][f] < y) {
                                    bonus -= 10;
                                }
                                if (this.pawnFiles[colorIdx][f - 1] == 7 &&
                                        this.pawnFiles[colorIdx][f + 1] == 7) {
                                    bonus -= 20;
                                } else if (this.pawnFiles[colorIdx][f - 1] > y &&
                                        this.pawnFiles[colorIdx][f + 1] > y) {
                                    bonus -= 8;
                                }
                                if (this.pawnFiles[0][f - 1] <= y &&
                                        this.pawnFiles[0][f] <= y &&
                                        this.pawnFiles[0][f + 1] <= y) {
                                    bonus += y * 20;
                                }
                                this.sideScores[colorIdx] = n + bonus;
                                break;
                            }
                            case 2: {
                                this.sideScores[colorIdx] += this.knightTable[this.mirrorTable[posIdx]];
                                break;
                            }
                            case 3: {
                                this.sideScores[colorIdx] += this.bishopTable[this.mirrorTable[posIdx]];
                                break;
                            }
                            case 4: {
                                // Mirror of the colour-0 rook terms, with y == 6 earning the extra
                                // 20.
                                if (this.pawnFiles[1][x2 + 1] == 7) {
                                    if (this.pawnFiles[0][x2 + 1] == 0) {
                                        this.sideScores[colorIdx] += 15;
                                    } else {
                                        this.sideScores[colorIdx] += 10;
                                    }
                                }
                                if (y == 6) {
                                    this.sideScores[colorIdx] += 20;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // As for colour 0, but measured against colour 0's non-pawn
                                // material.
                                if (this.material[0] <= 1200) {
                                    this.sideScores[colorIdx] += this.kingEndTable[this.mirrorTable[posIdx]];
                                    break;
                                }
                                n = this.sideScores[colorIdx];
                                int bonus = this.kingMiddleTable[this.mirrorTable[(y << 3) + x2]];
                                if (x2 < 3) {
                                    bonus = bonus + this.blackKingFile(1);
                                    bonus = bonus + this.blackKingFile(2);
                                    bonus = bonus + (this.blackKingFile(3) >> 1);
                                } else if (x2 <= 4) {
                                    int file = x2;
                                    while (file <= x2 + 2) {
                                        if (this.pawnFiles[0][file] == 0 &&
                                                this.pawnFiles[1][file] == 7) {
                                            bonus = bonus - 10;
                                        }
                                        ++file;
                                    }
                                } else {
                                    bonus = bonus + this.blackKingFile(8);
                                    bonus = bonus + this.blackKingFile(7);
                                    bonus = bonus + (this.blackKingFile(6) >> 1);
                                }
                                this.sideScores[colorIdx] = n + bonus * this.material[0] / 3100;
                            }
                        }
                    }
                }
                ++y;
            }
            ++x2;
        }
        // The score is returned from the side to move's view, as negamax needs: totals of 4100 and
        // 3950 give +150 when colour 0 moves and -150 otherwise.
        if (this.position.getCurrentPlayer().colorIndex == 0) {
            return this.sideScores[0] - this.sideScores[1];
        }
        return this.sideScores[1] - this.sideScores[0];
    }

    /**
     * Scores one pawnFiles slot as cover for a colour-0 king: an own largest y of 6 costs nothing,
     * 5 costs 10, any other nonzero value 20 and 0 (none) 25; a colour-1 smallest y of 7 (none)
     * costs 15, 5 costs 10 and 4 costs 5. A slot with no pawns at all gives -40, which >> 1 halves
     * to -20 for the farthest slot.
     */
    private int kingFile(int col) {
        int score = 0;
        if (this.pawnFiles[0][col] == 6) {
            score += 0;
        } else if (this.pawnFiles[0][col] == 5) {
            score -= 10;
        } else if (this.pawnFiles[0][col] != 0) {
            score -= 20;
        } else {
            score -= 25;
        }
        if (this.pawnFiles[1][col] == 7) {
            score -= 15;
        } else if (this.pawnFiles[1][col] == 5) {
            score -= 10;
        } else if (this.pawnFiles[1][col] == 4) {
            score -= 5;
        }
        return score;
    }

    /**
     * Mirror of kingFile for a colour-1 king: an own smallest y of 1 costs nothing, 2 costs 10,
     * any value other than 7 costs 20 and 7 (none) 25; a colour-0 largest y of 0 costs 15, 2 costs
     * 10 and 3 costs 5.
     */
    private int blackKingFile(int col) {
        int score = 0;
        if (this.pawnFiles[1][col] == 1) {
            score += 0;
        } else if (this.pawnFiles[1][col] == 2) {
            score -= 10;
        } else if (this.pawnFiles[1][col] != 7) {
            score -= 20;
        } else {
            score -= 25;
        }
        if (this.pawnFiles[0][col] == 0) {
            score -= 15;
        } else if (this.pawnFiles[0][col] == 2) {
            score -= 10;
        } else if (this.pawnFiles[0][col] == 3) {
            score -= 5;
        }
        return score;
    }

    /**
     * Runs on the search thread under the monitor; wait() releases it, so setPaused and stop can
     * get in, and their notifyAll wakes the loop. An interrupt ends the wait early and the flag is
     * returned as it stands.
     */
    private synchronized boolean checkStop() {
        try {
            while (this.paused && !this.stopRequested) {
                this.wait();
            }
        } catch (InterruptedException e) {
            // Interrupted: stop waiting and report the stop flag
        }
        return this.stopRequested;
    }

    /**
     * Picks the move to play: the only legal move, a book move, or the
     * result of an aspiration-window search around the last score.
     */
    private MoveRecord findBestMove() {
        MoveRecord best;
        int searchLevel = 0;
        int score = 0;
        int lowerBound;
        int upperBound;
        // A stopped search leaves its moves behind, so the list starts empty.
        this.moveLists[0].count = 0;
        MoveList rootMoves = this.generateMoves(this.moveLists[0], false);
        // With a single legal move, neither the book nor the search is consulted.
        if (rootMoves.count == 1) {
            best = rootMoves.moves[0];
        } else {
            best = this.openingBook.pickBookMove(this.position.getHistory());
            if (best == null) {
                try {
                    // When level is above 3 and the game history holds fewer than four entries,
                    // the depth is held to 3.
                    if (this.level > 3 && this.position.getHistory().size() < 4) {
                        searchLevel = 3;
                    } else {
                        searchLevel = this.level;
                    }
                    this.nodeCount = 0;
                    // A result of 9999 is the negated 1 - 10000 that a ply-1 node in check with no
                    // moves returns; the move stored in principalVariation[0][0] is then played
                    // without the deeper search. The probe only runs when level is above 3.
                    if (this.level > 3 &&
                            this.negamax(-10000, 10000, 1) == 9999) {
                        return this.principalVariation[0][0];
                    }
                    // Aspiration window of ±25 around the previous score, e.g. 15 to 65 after a
                    // score of 40; a fail-low repeats the search with -10000 as the lower bound
                    // and a fail-high with 10000 as the upper.
                    lowerBound = this.lastScore - 25;
                    upperBound = this.lastScore + 25;
                    score = this.pvSearch(lowerBound, upperBound, searchLevel);
                    if (score <= lowerBound) {
                        score = this.pvSearch(-10000, upperBound, searchLevel);
                    } else if (score >= upperBound) {
                        score = this.pvSearch(lowerBound, 10000, searchLevel);
                    }
                    this.lastScore = score;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Ignored: play the best move found so far
                }
                best = this.principalVariation[0][0];
            }
        }
        return best;
    }

    /**
     * Generate moves for the current position into the given result list.
     * If onlyCaptures is true only captures are returned.
     */
    private MoveList generateMoves(MoveList result, boolean onlyCaptures) {
        // Appends to result from result.count onwards, so callers reset count first; existing
        // MoveRecord objects in the list are overwritten in place, and new ones are allocated only
        // for empty slots.
        byte[] boardSquares = this.position.getBoard().getSquares();
        MoveRecord move = this.scratchMove;
        int boardIdx = 0;
        while (boardIdx < 64) {
            byte piece = boardSquares[boardIdx];
            if (!PieceUtils.isEmptyPiece(piece) &&
                    this.position.getCurrentPlayer().colorIndex == (byte) (piece & 1)) {
                // boardIdx is row * 8 + col.
                int fromRow = boardIdx >> 3;
                int fromCol = boardIdx % 8;
                this.position.generateMoves(fromRow, fromCol, this.moveGen, true);
                int size = this.moveGen.getSize();
                int j = 0;
                while (j < size) {
                    // getMove copies move j into the shared scratchMove.
                    this.moveGen.getMove(j, move);
                    int toIdx = (move.toRow << 3) + move.toCol;
                    byte target = boardSquares[toIdx];
                    if (!PieceUtils.isEmptyPiece(target)) {
                        // Capture score is 1000000 + 10 × (victim type - 1) - (attacker type - 1);
                        // e.g. a pawn taking a queen scores 1000040 and a queen taking a pawn
                        // 999996.
                        move.score = ((byte) ((target & 0xE) >> 1) - 1) * 10 + 1000000 - ((byte) ((piece & 0xE) >> 1) - 1);
                        if (result.moves[result.count] == null) {
                            result.moves[result.count] = new MoveRecord(move.fromRow, move.fromCol,
                                    move.toRow, move.toCol,
                                    move.piece, move.flags, move.score);
                        } else {
                            move.copyTo(result.moves[result.count]);
                        }
                        result.count++;
                    } else if (!onlyCaptures) {
                        int promoKind = move.piece & 1;
                        if ((byte) ((move.piece & 0xE) >> 1) == 1 &&
                                (promoKind == 0 && move.toCol == 0 ||
                                        promoKind == 1 && move.toCol == 7)) {
                            // A quiet move whose piece has type 1 and reaches col 0 (bit 0 clear)
                            // or col 7 (bit 0 set) ranks with the best capture.
                            move.score = 1000040;
                        } else {
                            // Other quiet moves are ordered by their history count, indexed as in
                            // negamax.
                            int fIdx = move.fromRow + (move.fromCol << 3);
                            int tIdx = move.toRow + (move.toCol << 3);
                            move.score = this.history[(fIdx << 6) + tIdx];
                        }
                        if (result.moves[result.count] == null) {
                            result.moves[result.count] = new MoveRecord(move.fromRow, move.fromCol,
                                    move.toRow, move.toCol,
                                    move.piece, move.flags, move.score);
                        } else {
                            move.copyTo(result.moves[result.count]);
                        }
                        result.count++;
                    }
                    ++j;
                }
            }
            ++boardIdx;
        }
        return result;
    }

    public final int getScore() {
        return this.lastScore;
    }

    /**
     * Difficulties 1-3 search 1-3 plies with static leaves; 4 searches 1 ply and any other value 2
     * plies, both with quiescence at the leaves.
     */
    public final void setLevel(int difficulty) {
        switch (difficulty) {
            case 1: {
                this.level = 1;
                this.useSearch = false;
                break;
            }
            case 2: {
                this.level = 2;
                this.useSearch = false;
                break;
            }
            case 3: {
                this.level = 3;
                this.useSearch = false;
                break;
            }
            case 4: {
                this.level = 1;
                this.useSearch = true;
                break;
            }
            default: {
                this.level = 2;
                this.useSearch = true;
            }
        }
    }

    /**
     * Start the search thread with a copy of the given game position.
     *
     * @param game The current game state to search from.
     * @param lock Lock held while the position is copied.
     */
    public final synchronized void start(Game game, RecursiveLock lock) {
        // If a thread already exists, the call only resumes it; otherwise the game is copied into
        // the private position under the lock, the flags and counters are cleared and a new
        // minimum-priority thread runs this object.
        if (this.thread != null) {
            this.setPaused(false);
        } else {
            lock.lock();
            try {
                game.copyTo(this.position);
                this.ply = 0;
                this.nodeCount = 0;
            } finally {
                lock.unlock();
            }
            this.stopRequested = false;
            this.paused = false;
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.start();
        }
    }

    /**
     * Has no effect without a running thread or once a stop is pending; resuming calls notifyAll
     * to release a search waiting in checkStop.
     */
    public final synchronized void setPaused(boolean doPause) {
        if (this.thread != null && !this.stopRequested) {
            if (doPause) {
                this.paused = true;
            } else {
                this.paused = false;
                this.notifyAll();
            }
        }
    }

    /**
     * Blocks the caller until run has cleared thread: the flag makes the next checkStop return
     * true, and clearing paused ends any pause wait. run's notifyAll and thread = null happen
     * under the same monitor, so when this loop regains it, it finds thread null. Returns at once
     * if no thread is running.
     */
    public final synchronized void stop() {
        try {
            this.stopRequested = true;
            this.paused = false;
            this.notifyAll();
            while (this.stopRequested && this.thread != null) {
                this.wait();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting for the search to stop; give up waiting
        }
    }

    /**
     * Sets the centre of the next aspiration window.
     */
    public final void setScore(int s) {
        this.lastScore = s;
    }

    /**
     * Thread entry point — runs the search and hands the chosen move
     * to the controller.
     */
    @Override
    public final void run() {
        // The search runs outside the monitor, so stop and setPaused can acquire it; checkStop
        // takes it only briefly.
        MoveRecord move = this.findBestMove();
        synchronized (this) {
            // A move is handed over only if one was found and no stop was requested; the lists for
            // plies 0 to level then have their records dropped.
            if (move != null && !this.stopRequested) {
                this.listener.playMove(move);
                int i = 0;
                while (i < this.level + 1) {
                    MoveList ml = this.moveLists[i];
                    ml.count = 0;
                    int j = 0;
                    while (j < ml.moves.length) {
                        ml.moves[j] = null;
                        ++j;
                    }
                    ++i;
                }
            } else {
                // Wakes a caller blocked in stop when no move is played.
                this.notifyAll();
            }
            int i = 0;
            while (i < 32) {
                int j = 0;
                while (j < 32) {
                    this.principalVariation[i][j] = null;
                    ++j;
                }
                ++i;
            }
            // History aging: each entry loses the value it had at the end of the previous run, and
            // the snapshot takes the new value; e.g. snapshot 5 and entry 12 become 7 and 7, so a
            // search's counts carry into the next search only.
            i = this.history.length - 1;
            while (i >= 0) {
                this.history[i] = this.history[i] - this.historySnapshot[i];
                this.historySnapshot[i] = this.history[i];
                --i;
            }
            // Clearing thread lets start launch a new search and ends the wait in stop.
            this.thread = null;
            return;
        }
    }

}
