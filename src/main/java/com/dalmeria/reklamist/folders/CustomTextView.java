/*
 * Draws a TextView's text and then, on top of it, one line for each Border handed to setBorders.
 * Each line sits on the view's visible edges, shifted for scrolling, and is inset by half its
 * stroke so it lies wholly inside the view.
 */
package com.dalmeria.reklamist.folders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView framed by the sides given to setBorders.
 */
public class CustomTextView extends TextView {

	private final Paint mPaint = new Paint();
	/**
	 * Starts empty, so no frame is drawn until setBorders; setBorders stores the given array
	 * itself, and invalidate makes the next onDraw use it.
	 */
	private Border[] mBorders = new Border[0];

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBorders(Border[] borders) {
		mBorders = borders;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn first, so the frame lines lie over it.
		super.onDraw(canvas);
		// The canvas follows the text's scrolling; the frame stays on the view's edges.
		float left = getScrollX();
		float top = getScrollY();
		float right = left + getWidth();
		float bottom = top + getHeight();
		for (Border border : mBorders) {
			mPaint.setColor(border.color);
			mPaint.setStrokeWidth(border.width);
			// A stroke is centred on its line, so each line is moved inward by half its width:
			// with width 2 the left line runs at x = left + 1 and covers left to left + 2.
			float half = border.width / 2;
			switch (border.style) {
				case Border.LEFT:
					canvas.drawLine(left + half, top, left + half, bottom, mPaint);
					break;
				case Border.TOP:
					canvas.drawLine(left, top + half, right, top + half, mPaint);
					break;
				case Border.RIGHT:
					canvas.drawLine(right - half, top, right - half, bottom, mPaint);
					break;
				case Border.BOTTOM:
					canvas.drawLine(left, bottom - half, right, bottom - half, mPaint);
					break;
			}
		}
	}
}
