// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): space to leave inside a rectangle.
package org.afree.ui;

import android.graphics.RectF;

public class RectangleInsets {

	private final double top;
	private final double left;
	private final double bottom;
	private final double right;

	public RectangleInsets(double top, double left, double bottom, double right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public double getTop() {
		return top;
	}

	public double getLeft() {
		return left;
	}

	public double getBottom() {
		return bottom;
	}

	public double getRight() {
		return right;
	}

	/** Returns the part of area left inside these insets. */
	public RectF shrink(RectF area) {
		return new RectF(area.left + (float) left, area.top + (float) top,
				area.right - (float) right, area.bottom - (float) bottom);
	}
}
