/*
 * Callback for typed data payloads and for errors tied to a Connection.
 */
package com.obvora.chess;

public interface DataListener {
    void onDataReceived(int type, byte[] data);

    void onError(Exception error, Connection connection);
}
