/*
 * Shows its children turned a quarter turn counter-clockwise. The constructor builds a rotation
 * matrix for drawing and an inverse for touches. dispatchDraw renders the children's central
 * horizontal band into a 320dp-by-48dp offscreen strip and paints that strip rotated.
 * dispatchTouchEvent maps each touch through the inverse matrix so the children receive unrotated
 * coordinates.
 */
package com.obvora.chess.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obvora.movelist.ImageContext;

public final class RotatedBoardFrame extends FrameLayout {

	private ImageContext imageContext;
	private final Rect clipRect;
	private Matrix rotateMatrix = new Matrix(), inverseMatrix = new Matrix();
	private int frameSize, stripHeight;
	private float[] touchPoint = new float[2];
	private final Bitmap buffer; private final Canvas bufferCanvas;
	
	public RotatedBoardFrame(Context context, ImageContext imageContext) {
		super(context);
		this.imageContext = imageContext;
		frameSize = (int) (320.0F*this.imageContext.density);
		stripHeight = (int) (48.0F*this.imageContext.density);
		// the inverse maps touch coordinates back into the unrotated child space
		rotateMatrix.postRotate(-90);
		// inverseMatrix is derived from this first form; the reset below rebuilds rotateMatrix
		// with the horizontal offset negated for drawing.
		rotateMatrix.postTranslate((frameSize - stripHeight)/2, frameSize);
		rotateMatrix.invert(inverseMatrix);
		rotateMatrix.reset();
		rotateMatrix.postRotate(-90);
		rotateMatrix.postTranslate(- (frameSize - stripHeight)/2, frameSize);
		// The frame's rightmost stripHeight columns, the part BoardLayout leaves on screen; at
		// density 1.0 this is x 272 to 320, y 0 to 320.
		clipRect = new Rect(frameSize - stripHeight, 0, frameSize, frameSize);
		buffer = Bitmap.createBitmap(frameSize, stripHeight, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
	}
	
	@Override
	protected final void dispatchDraw(Canvas canvas) {
		// children are drawn into an offscreen strip only when the whole strip is being redrawn
		if (canvas.getClipBounds().contains(clipRect)) {
			buffer.eraseColor(Color.TRANSPARENT);
			bufferCanvas.save();
			try {
				// Shifting up by (frameSize - stripHeight)/2, which is 136 px at density 1.0, puts
				// the children's vertically central band at the buffer's top.
				bufferCanvas.translate(0, -(frameSize - stripHeight)/2);
				super.dispatchDraw(bufferCanvas);
			} finally {
				bufferCanvas.restore();
			}
		} else {
			// On a partial redraw, the previous buffer contents are painted again and a full
			// redraw is requested to refresh them.
			invalidate();
		}
		canvas.save();
		try {
			// setMatrix replaces the canvas transform rather than concatenating with it.
			canvas.setMatrix(rotateMatrix);
			canvas.translate(-getTop(),0);
			canvas.drawBitmap(buffer, 0, (frameSize - stripHeight)/2, null);
		} finally {
			canvas.restore();
		}
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		float[] point = touchPoint;
		point[0] = event.getX(); point[1] = event.getY();
		inverseMatrix.mapPoints(point);
		// The event is changed in place, so it keeps the mapped coordinates after this call
		// returns.
		event.setLocation(point[0], point[1]);
		return super.dispatchTouchEvent(event);
	}

}
