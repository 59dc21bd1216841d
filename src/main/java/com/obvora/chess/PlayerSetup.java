/*
 * Player name, colour index and kind, written as a UTF string, a boolean and an int and read back
 * in the same order. Only colour 0 is written as true, so any other colour reads back as 1.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerSetup {
    public int colorIndex;
    public String playerName;
    public int kind;

    public PlayerSetup(String name, int color, int kind) {
        this.playerName = name;
        this.colorIndex = color;
        this.kind = kind;
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        this.playerName = dataInputStream.readUTF();
        this.colorIndex = dataInputStream.readBoolean() ? 0 : 1;
        this.kind = dataInputStream.readInt();
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.playerName);
        dataOutputStream.writeBoolean(this.colorIndex == 0);
        dataOutputStream.writeInt(this.kind);
    }
}
