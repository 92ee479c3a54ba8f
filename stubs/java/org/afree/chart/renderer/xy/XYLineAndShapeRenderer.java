// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): draws each series of an XY dataset as a line through its points with a shape on
// each point.
package org.afree.chart.renderer.xy;

import java.util.HashMap;
import java.util.Map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;
import org.afree.data.xy.IntervalXYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.OvalShape;
import org.afree.graphics.geom.Shape;

public class XYLineAndShapeRenderer {

	/**
	 * Any series without its own paint or shape gets DEFAULT_PAINT and DEFAULT_SHAPE, whereas
	 * JFreeChart by default gives each series a different paint and shape from its drawing
	 * supplier.
	 */
	private static final PaintType DEFAULT_PAINT = new SolidColor(0xFFFF0000);
	private static final Shape DEFAULT_SHAPE = new OvalShape(-3, -3, 6, 6);

	private boolean baseShapesVisible = true;
	private boolean baseShapesFilled = true;
	private boolean drawSeriesLineAsPath = false;
	private final Map<Integer, Float> seriesStrokes = new HashMap<Integer, Float>();
	private final Map<Integer, Shape> seriesShapes = new HashMap<Integer, Shape>();
	private final Map<Integer, PaintType> seriesPaints = new HashMap<Integer, PaintType>();

	/**
	 * The renderer setters fire no change event, whereas in JFreeChart renderer changes are passed
	 * on to the plot and chart.
	 */
	public void setBaseShapesVisible(boolean visible) {
		baseShapesVisible = visible;
	}

	public void setBaseShapesFilled(boolean filled) {
		baseShapesFilled = filled;
	}

	/** true draws each series' line as one path (joined corners), false as separate segments. */
	public void setDrawSeriesLineAsPath(boolean asPath) {
		drawSeriesLineAsPath = asPath;
	}

	/** Line width of a series. */
	public void setSeriesStroke(int series, Float width) {
		seriesStrokes.put(series, width);
	}

	public void setSeriesShape(int series, Shape shape) {
		seriesShapes.put(series, shape);
	}

	public void setSeriesPaintType(int series, PaintType paintType) {
		seriesPaints.put(series, paintType);
	}

	/** Draws every series of dataset inside dataArea, x placed by domainAxis and y (upwards) by rangeAxis. */
	public void drawSeries(Canvas canvas, RectF dataArea, IntervalXYDataset dataset, ValueAxis domainAxis,
			ValueAxis rangeAxis) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			int n = dataset.getItemCount(s);
			float[] xs = new float[n];
			float[] ys = new float[n];
			for (int i = 0; i < n; i++) {
				xs[i] = domainAxis.valueToScreen(dataset.getXValue(s, i), dataArea.left, dataArea.right);
				ys[i] = rangeAxis.valueToScreen(dataset.getYValue(s, i), dataArea.bottom, dataArea.top);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			(seriesPaints.get(s) != null ? seriesPaints.get(s) : DEFAULT_PAINT).applyTo(paint);
			paint.setStrokeWidth(seriesStrokes.get(s) != null ? seriesStrokes.get(s) : 1f);
			paint.setStyle(Paint.Style.STROKE);
			if (drawSeriesLineAsPath) {
				Path path = new Path();
				for (int i = 0; i < n; i++) {
					if (i == 0) {
						path.moveTo(xs[i], ys[i]);
					} else {
						path.lineTo(xs[i], ys[i]);
					}
				}
				canvas.drawPath(path, paint);
			} else {
				for (int i = 1; i < n; i++) {
					canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
				}
			}
			if (baseShapesVisible) {
				Shape shape = seriesShapes.get(s) != null ? seriesShapes.get(s) : DEFAULT_SHAPE;
				paint.setStyle(baseShapesFilled ? Paint.Style.FILL : Paint.Style.STROKE);
				for (int i = 0; i < n; i++) {
					shape.draw(canvas, xs[i], ys[i], paint);
				}
			}
		}
	}
}
