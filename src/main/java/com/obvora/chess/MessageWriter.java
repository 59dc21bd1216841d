/*
 * Sends queued messages on its own thread. enqueue adds a length prefix and wakes the thread, run
 * takes messages in order and writes each one, and stop ends the loop and closes the stream.
 */
package com.obvora.chess;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

final class MessageWriter implements Runnable {

    private Connection owner;

    private OutputStream output;

    private Vector queue;

    private boolean running;

    public MessageWriter(Connection connection, OutputStream outputStream) {
        this.owner = connection;
        this.output = outputStream;
        this.queue = new Vector();
        this.running = true;
    }

    /**
     * Wakes run from its wait; messages still in the queue are not sent.
     */
    public final synchronized void stop() {
        this.running = false;
        this.notify();
    }

    // Prefixes the message with its length as two little-endian bytes
    public final void enqueue(byte[] bArr) {
        byte[] bArr2 = new byte[(bArr.length + 2)];
        bArr2[0] = (byte) (bArr.length & 255);
        // A 300-byte message gets the prefix 44 then 1, since 300 = 1 * 256 + 44.
        bArr2[1] = (byte) ((bArr.length >> 8) & 255);
        System.arraycopy(bArr, 0, bArr2, 2, bArr.length);
        synchronized (this) {
            this.queue.addElement(bArr2);
            this.notify();
        }
    }

    @Override
    public final void run() {
        byte[] bArr = null;
        while (true) {
            synchronized (this) {
                try {
                    while (this.running && this.queue.isEmpty()) {
                        this.wait();
                    }
                    if (!this.running) {
                        break;
                    }
                    bArr = (byte[]) this.queue.firstElement();
                    this.queue.removeElementAt(0);
                } catch (InterruptedException e2) {
                }
            }
            // Writing outside the lock lets enqueue keep adding while a write blocks.
            try {
                this.output.write(bArr);
                this.output.flush();
            } catch (IOException e3) {
                if (this.running) {
                    this.owner.listener.onError(e3, this.owner);
                }
            }
        }
        // Reached only through the break, once stop has cleared running.
        try {
            this.output.close();
        } catch (IOException e) {
        }
    }
}
