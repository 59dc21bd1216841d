/*
 * Checks the online framing from both ends. PacketWriter builds payloads, MessageWriter frames the
 * queued payloads onto a stream from its own thread, and MessageReader unframes them and hands
 * each type and body to a DataListener. The listener logs everything it receives into one list. On
 * an error it logs the message and stops the reader, and that stop is what ends run() once the
 * input is used up.
 */
package com.obvora.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The online protocol's framing: a payload is its 2-byte little-endian type and big-endian values,
 * a frame is the payload's 2-byte little-endian length and the payload.
 */
public class FramingTest {
	private final List<Object> received = new ArrayList<>();
	private MessageReader reader;

	private final DataListener listener = new DataListener() {
		@Override
		public void onDataReceived(int type, byte[] data) {
			received.add(type);
			received.add(data);
		}

		@Override
		public void onError(Exception error, Connection connection) {
			received.add(error.getMessage());
			// reader has to be assigned before run() is called, since this error path uses it.
			reader.stop();
		}
	};

	@Test
	public void framesWrittenAreReadBackWithTheirTypes() throws Exception {
		PacketWriter move = new PacketWriter(32);
		move.writeInt(4);
		move.writeBoolean(false);
		byte[] payload = move.toBytes();
		// Type 32 becomes 32, 0, the int 4 becomes 0, 0, 0, 4, and false becomes 0.
		assertArrayEquals(new byte[] {32, 0, 0, 0, 0, 4, 0}, payload);
		PacketWriter chat = new PacketWriter(0x0109);
		chat.writeString("hi");
		Connection connection = new Connection(listener);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		MessageWriter writer = new MessageWriter(connection, wire);
		writer.enqueue(payload);
		writer.enqueue(chat.toBytes());
		new Thread(writer).start();
		long end = System.currentTimeMillis() + 5000;
		// The two frames come to 17 bytes: 2 + 7 for the move, and 2 + 6 for the chat, whose "hi"
		// is written as a 2-byte length and 2 bytes.
		while (wire.size() < 17 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		writer.stop();
		// The first frame's low length byte is 7, the length of the move payload.
		assertEquals(7, wire.toByteArray()[0]);
		reader = new MessageReader(connection, new ByteArrayInputStream(wire.toByteArray()));
		reader.run();
		assertEquals(32, received.get(0));
		// The body is handed on without its 2 type bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 4, 0}, (byte[]) received.get(1));
		assertEquals(0x0109, received.get(2));
		assertEquals("hi", new DataInputStream(new ByteArrayInputStream((byte[]) received.get(3))).readUTF());
		// Running out of input is reported through onError, after both frames.
		assertEquals("Input stream closed", received.get(4));
	}

	@Test
	public void aFrameTooShortToHoldItsTypeIsAnError() {
		Connection connection = new Connection(listener);
		// A frame of length 1 holds only the byte 5, one byte short of a type.
		reader = new MessageReader(connection, new ByteArrayInputStream(new byte[] {1, 0, 5}));
		reader.run();
		assertEquals(1, received.size());
		assertTrue(((String) received.get(0)).startsWith("Message too short"));
	}
}
