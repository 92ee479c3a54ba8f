// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): an oval inside the rectangle x, y, width, height.
package org.afree.graphics.geom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalShape extends Shape {

	private final float x;
	private final float y;
	private final float width;
	private final float height;

	public OvalShape(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawOval(new RectF(x + this.x, y + this.y, x + this.x + width, y + this.y + height), paint);
	}
}
