// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a line at one value, in the marker paint and stroke.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;

public class ValueMarker extends Marker {

	private final double value;

	public ValueMarker(double value) {
		this.value = value;
	}

	@Override
	public void draw(Canvas canvas, RectF dataArea, ValueAxis rangeAxis) {
		float y = rangeAxis.valueToScreen(value, dataArea.bottom, dataArea.top);
		Paint paint = createPaint();
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(dataArea.left, y, dataArea.right, y, paint);
		drawLabel(canvas, new RectF(dataArea.left, y, dataArea.right, y));
	}
}
