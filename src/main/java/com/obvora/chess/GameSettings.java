package com.obvora.chess;

import com.obvora.sync.RecursiveLock;
import com.obvora.chess.text.BaseStrings;
import com.obvora.chess.text.EnglishStrings;

/**
 * User choices that apply() copies into a game.
 */
public final class GameSettings {
    public int mode;
    public int number;
    public int side;
    public int depth;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public int level;
    public boolean flagI;
    public String language;
    public int altSide;
    public int timeLimit;
    public int increment;
    public boolean flagN;
    private int startIndex;
    public String nameOne;
    public String nameTwo;

    public GameSettings() {
        reset();
        this.nameOne = "";
        this.nameTwo = "";
    }

    /**
     * nameOne, nameTwo and altSide are left unchanged.
     */
    public final void reset() {
        this.startIndex = 0;
        this.flagF = true;
        this.language = "en";
        this.flagG = true;
        this.level = 5;
        this.flagI = false;
        this.mode = 0;
        this.number = 1;
        this.side = 0;
        this.depth = 0;
        this.flagE = true;
        this.timeLimit = 10;
        this.increment = 30;
        this.flagN = false;
        this.side = 0;
    }

    /**
     * Installs English strings if none are set. Then, under the exclusive lock, it sets depth,
     * sides and names. State 0 gets the full setup. State 11 sets only the side and the AI label.
     * Any other state without a connection sets only the local name.
     */
    public final void apply(GameController gameController, RecursiveLock recursiveLock) {
        if (gameController.appContext.strings == null) {
            String language = this.language;
            // every listed locale uses the English strings
            if (!language.equals("en") && !language.equals("en-AU") && !language.equals("en-CA")
                    && !language.equals("en-GB")) {
                language.equals("en-US");
            }
            gameController.appContext.strings = new EnglishStrings();
        }
        BaseStrings baseStrings = gameController.appContext.strings;
        Game game = gameController.game;
        // Released in finally, so an exception cannot leave the lock held.
        recursiveLock.lockExclusive();
        try {
            gameController.board.setPieceStyle(this.depth);
            if (game.getState() == 0) {
                int playerSide;
                // Mode 2 takes altSide. Any value other than 0 or 1 falls back to 0.
                if (this.mode == 2) {
                    playerSide = this.altSide;
                } else {
                    playerSide = this.side;
                }
                if (playerSide != 0 && playerSide != 1) {
                    playerSide = 0;
                }
                gameController.board.setBoardTheme(playerSide);
                if (this.nameOne.equals("")) {
                    game.getPlayer(playerSide).playerName = baseStrings.defaultName();
                } else {
                    game.getPlayer(playerSide).playerName = this.nameOne;
                }
                game.setTimeLimit(this.startIndex);
                game.getPlayer(playerSide).timeLimit = 0;
                // playerSide ^ 1 is the other side. Its timeLimit is 0 in mode 1, 2 in mode 2 and
                // 1 otherwise. Only the default branch sets the AI level.
                switch (this.mode) {
                    case 1:
                        game.getPlayer(playerSide ^ 1).timeLimit = 0;
                        game.getPlayer(playerSide ^ 1).playerName = (playerSide ^ 1) == 0 ? baseStrings.labelWhite() : baseStrings.labelBlack();
                        break;
                    case 2:
                        game.getPlayer(playerSide ^ 1).timeLimit = 2;
                        game.getPlayer(playerSide ^ 1).playerName = "";
                        break;
                    default:
                        game.getPlayer(playerSide ^ 1).timeLimit = 1;
                        // With number 3, the name is the AI label followed by " (3)".
                        game.getPlayer(playerSide ^ 1).playerName = baseStrings.labelAi() + " (" + this.number + ")";
                        gameController.getTicker().setLevel(this.number);
                        break;
                }
            } else if (game.getState() == 11) {
                // Unlike state 0, side is used here without the 0-or-1 check.
                gameController.board.setBoardTheme(this.side);
                game.getPlayer(this.side ^ 1).playerName = baseStrings.labelAi() + " (" + this.number + ")";
                gameController.getTicker().setLevel(this.number);
            } else if (!gameController.hasConnection()) {
                int playerSide = this.side;
                if (this.nameOne.equals("")) {
                    game.getPlayer(playerSide).playerName = baseStrings.defaultName();
                } else {
                    game.getPlayer(playerSide).playerName = this.nameOne;
                }
            }
        } finally {
            recursiveLock.unlock();
        }
    }
}
