/*
 * A View that paints an AFreeChart and stays in step with it. setChart moves a change listener
 * from the old chart to the new one, the listener schedules a redraw, and onDraw paints the chart
 * into a rectangle from the top-left corner.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.afree.chart.AFreeChart;
import org.afree.chart.event.ChartChangeListener;

/**
 * Draws one chart across the view, no wider than the maximum draw width, and redraws whenever
 * that chart (or its plot or axes) changes.
 */
public class GraphView extends View {

	private AFreeChart chart;
	/**
	 * Integer.MAX_VALUE means no cap: the chart spans the whole view width.
	 */
	private int maximumDrawWidth = Integer.MAX_VALUE;

	private final ChartChangeListener chartListener = new ChartChangeListener() {
		public void chartChanged(AFreeChart changed) {
			// postInvalidate, unlike invalidate, may be called off the UI thread, so chart changes
			// made elsewhere still redraw.
			postInvalidate();
		}
	};

	public GraphView(Context context) {
		super(context);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the given chart, or nothing if it is null. Only the chart shown is listened to.
	 */
	public void setChart(AFreeChart chart) {
		if (this.chart != null) {
			// Detaching keeps a chart that is no longer shown from redrawing this view.
			this.chart.removeChangeListener(chartListener);
		}
		this.chart = chart;
		if (chart != null) {
			chart.addChangeListener(chartListener);
		}
		invalidate();
	}

	public AFreeChart getChart() {
		return chart;
	}

	public void setMaximumDrawWidth(int width) {
		maximumDrawWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (chart == null) {
			return;
		}
		// With a 1080-pixel-wide view and a cap of 800, the chart fills 0 to 800 and the rest
		// stays blank.
		int width = Math.min(getWidth(), maximumDrawWidth);
		chart.draw(canvas, new RectF(0, 0, width, getHeight()));
	}

}
