/*
 * A single side of a text view's frame: style picks the edge, and every side is a light gray line
 * two pixels wide.
 */
package com.dalmeria.reklamist.folders;

import android.graphics.Color;

/**
 * One side of a CustomTextView's frame, drawn as a line of width pixels in color along that side.
 */
public class Border {

	/**
	 * The sides are powers of two, yet CustomTextView matches style by equality, so a sum such as
	 * LEFT | TOP (3) draws no line.
	 */
	public static final int LEFT = 1;
	public static final int TOP = 2;
	public static final int RIGHT = 4;
	public static final int BOTTOM = 8;

	/** LEFT, TOP, RIGHT or BOTTOM. */
	final int style;
	final float width = 2;
	final int color = Color.LTGRAY;

	public Border(int style) {
		this.style = style;
	}
}
