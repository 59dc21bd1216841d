/*
 * Reads length-prefixed messages from the socket on its own thread and passes each message type
 * and payload to the connection's listener until stopped.
 */
package com.obvora.chess;

import java.io.IOException;
import java.io.InputStream;

final class MessageReader implements Runnable {
    private Connection owner;
    private InputStream input;
    private boolean running;

    public MessageReader(Connection connection, InputStream inputStream) {
        this.owner = connection;
        this.input = inputStream;
        this.running = true;
    }

    /**
     * Closing the stream makes a blocked read fail, so the loop ends; since running is already
     * false, that failure is not reported.
     */
    public final void stop() {
        this.running = false;
        try {
            this.input.close();
        } catch (IOException e) {
        }
    }

    @Override
    public final void run() {
        while (this.running) {
            try {
                // two-byte little-endian length, then a two-byte message type and the payload
                byte[] bArr = new byte[2];
                Connection.readFully(this.input, bArr);
                int length = ((bArr[1] & 255) << 8) | (bArr[0] & 255);
                // The length counts the two type bytes, so anything below 2 cannot hold a type.
                if (length < 2) {
                    throw new IOException("Message too short: " + length);
                }
                bArr = new byte[length];
                Connection.readFully(this.input, bArr);
                int i = ((bArr[1] & 255) << 8) | (bArr[0] & 255);
                byte[] bArr2 = new byte[(bArr.length - 2)];
                System.arraycopy(bArr, 2, bArr2, 0, bArr2.length);
                this.owner.listener.onDataReceived(i, bArr2);
            } catch (IOException e2) {
                // A read error while running is reported, and the loop keeps reading.
                if (this.running) {
                    this.owner.listener.onError(e2, this.owner);
                }
            }
        }
    }
}
