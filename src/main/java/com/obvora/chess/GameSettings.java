package com.obvora.chess;

import com.obvora.sync.RecursiveLock;
import com.obvora.chess.text.BaseStrings;
import com.obvora.chess.text.EnglishStrings;

/**
 * User choices that apply() copies into a game.
 */
public final class GameSettings {
    public int mode;
    public int level;
    public int side;
    public int pieceSet;
    public boolean showMoves;
    public boolean animateMoves;
    public boolean sound;
    public int volume;
    public boolean vibrate;
    public String language;
    public int seekColor;
    public int seekMinutes;
    public int seekIncrement;
    public boolean seekRated;
    private int gameMinutes;
    public String username;
    public String password;

    public GameSettings() {
        reset();
        this.username = "";
        this.password = "";
    }

    /**
     * username, password and seekColor are left unchanged.
     */
    public final void reset() {
        this.gameMinutes = 0;
        this.animateMoves = true;
        this.language = "en";
        this.sound = true;
        this.volume = 5;
        this.vibrate = false;
        this.mode = 0;
        this.level = 1;
        this.side = 0;
        this.pieceSet = 0;
        this.showMoves = true;
        this.seekMinutes = 10;
        this.seekIncrement = 30;
        this.seekRated = false;
        this.side = 0;
    }

    /**
     * Installs English strings if none are set. Then, under the exclusive lock, it sets pieceSet,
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
            gameController.board.setPieceStyle(this.pieceSet);
            if (game.getState() == 0) {
                int playerSide;
                // Mode 2 takes seekColor. Any value other than 0 or 1 falls back to 0.
                if (this.mode == 2) {
                    playerSide = this.seekColor;
                } else {
                    playerSide = this.side;
                }
                if (playerSide != 0 && playerSide != 1) {
                    playerSide = 0;
                }
                gameController.board.setSide(playerSide);
                if (this.username.equals("")) {
                    game.getPlayer(playerSide).playerName = baseStrings.defaultName();
                } else {
                    game.getPlayer(playerSide).playerName = this.username;
                }
                game.setTimeLimit(this.gameMinutes);
                game.getPlayer(playerSide).kind = 0;
                // playerSide ^ 1 is the other side. Its kind is 0 in mode 1, 2 in mode 2 and
                // 1 otherwise. Only the default branch sets the AI level.
                switch (this.mode) {
                    case 1:
                        game.getPlayer(playerSide ^ 1).kind = 0;
                        game.getPlayer(playerSide ^ 1).playerName = (playerSide ^ 1) == 0 ? baseStrings.labelWhite() : baseStrings.labelBlack();
                        break;
                    case 2:
                        game.getPlayer(playerSide ^ 1).kind = 2;
                        game.getPlayer(playerSide ^ 1).playerName = "";
                        break;
                    default:
                        game.getPlayer(playerSide ^ 1).kind = 1;
                        // With level 3, the name is the AI label followed by " (3)".
                        game.getPlayer(playerSide ^ 1).playerName = baseStrings.labelAi() + " (" + this.level + ")";
                        gameController.getSearcher().setLevel(this.level);
                        break;
                }
            } else if (game.getState() == 11) {
                // Unlike state 0, side is used here without the 0-or-1 check.
                gameController.board.setSide(this.side);
                game.getPlayer(this.side ^ 1).playerName = baseStrings.labelAi() + " (" + this.level + ")";
                gameController.getSearcher().setLevel(this.level);
            } else if (!gameController.hasConnection()) {
                int playerSide = this.side;
                if (this.username.equals("")) {
                    game.getPlayer(playerSide).playerName = baseStrings.defaultName();
                } else {
                    game.getPlayer(playerSide).playerName = this.username;
                }
            }
        } finally {
            recursiveLock.unlock();
        }
    }
}
