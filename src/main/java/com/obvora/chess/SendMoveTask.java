package com.obvora.chess;

import java.util.TimerTask;

final class SendMoveTask extends TimerTask {
	private GameController controller;
	private MoveRecord move;

	public SendMoveTask(GameController controller, MoveRecord mv) {
		this.controller = controller;
		// Only the four square fields are copied; the remaining fields are zero.
		move = new MoveRecord(mv.fromRow, mv.fromCol, mv.toRow, mv.toCol, 0, 0, 0);
	}

	@Override
	public void run() {
		// Only the task currently stored in controller.sendMoveTask sends; a replaced task cancels
		// itself on its next run.
		if (controller.sendMoveTask != this) {
			cancel();
		} else {
			try {
				PacketWriter writer = new PacketWriter(32);
				writer.writeInt(move.fromRow);
				writer.writeInt(move.fromCol);
				writer.writeInt(move.toRow);
				writer.writeInt(move.toCol);
				writer.writeBoolean(false);
				byte[] msg = writer.toBytes();
				controller.connection.send(msg);
			} catch (Exception e) {
				// Any send failure stops this task.
				cancel();
			}
		}
	}

}
