// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a band between two values, filled in the marker paint.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;

public class IntervalMarker extends Marker {

	private final double start;
	private final double end;

	public IntervalMarker(double start, double end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public void draw(Canvas canvas, RectF dataArea, ValueAxis rangeAxis) {
		float y1 = rangeAxis.valueToScreen(start, dataArea.bottom, dataArea.top);
		float y2 = rangeAxis.valueToScreen(end, dataArea.bottom, dataArea.top);
		RectF band = new RectF(dataArea.left, Math.min(y1, y2), dataArea.right, Math.max(y1, y2));
		Paint paint = createPaint();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(band, paint);
		drawLabel(canvas, band);
	}
}
