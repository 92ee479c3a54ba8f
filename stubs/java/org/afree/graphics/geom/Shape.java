// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a shape drawn around a point (e.g. a series dot).
package org.afree.graphics.geom;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Shape {

	/** Draws the shape with its origin moved to (x, y). */
	public abstract void draw(Canvas canvas, float x, float y, Paint paint);
}
