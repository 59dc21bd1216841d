/*
 * Opens a TCP connection on a background thread and splits its traffic between a MessageReader and
 * a MessageWriter, each on its own thread. connect stores the address and starts run. run parses
 * the address as a URI, opens the socket, builds both workers and starts them. Incoming messages
 * and errors reach the shared listener. close stops both workers and the socket, and it may be
 * called before or while run is connecting.
 */
package com.obvora.chess;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class Connection implements Runnable {
    private int tag;
    DataListener listener = null;
    private Socket socket = null;
    private String address = null;
    private MessageReader reader = null;
    private MessageWriter writer = null;
    private volatile boolean closed = false;

    public Connection(DataListener connectionListener) {
        this.listener = connectionListener;
    }

    /**
     * Blocks until bArr is full, looping because one read may return fewer bytes; a stream that
     * ends first raises IOException.
     */
    static void readFully(InputStream inputStream, byte[] bArr) throws IOException {
        int read;
        for (int i = 0; i < bArr.length; i += read) {
            read = inputStream.read(bArr, i, bArr.length - i);
            if (read == -1) {
                throw new IOException("Input stream closed");
            }
        }
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(int i) {
        this.tag = i;
    }

    public final void connect(String str) {
        this.address = str;
        new Thread(this).start();
    }

    /**
     * Needs the writer that run creates once the socket is open; until then writer is null.
     */
    public final void send(byte[] bArr) {
        this.writer.enqueue(bArr);
    }

    public final void close() {
        this.closed = true;
        if (this.reader != null) {
            this.reader.stop();
        }
        if (this.writer != null) {
            this.writer.stop();
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public final void run() {
        try {
            Uri parse = Uri.parse(this.address);
            this.socket = new Socket(parse.getHost(), parse.getPort());
            this.socket.setTcpNoDelay(true);
            this.writer = new MessageWriter(this, this.socket.getOutputStream());
            this.reader = new MessageReader(this, this.socket.getInputStream());
            new Thread(this.writer).start();
            new Thread(this.reader).start();
            // close() may have been called while connecting
            if (this.closed) {
                close();
            }
        } catch (IOException e) {
            // Tears down any half-built workers before the listener hears of the failure.
            close();
            this.listener.onError(e, this);
        }
    }
}
