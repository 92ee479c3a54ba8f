// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): an axis over a range of numbers, with tick label font and paint.
package org.afree.chart.axis;

import java.util.List;

import android.graphics.Typeface;

import org.afree.chart.plot.Plot;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

public abstract class ValueAxis {

	/** Kept only: the app's axes have empty labels, and none is drawn. */
	private final String label;
	private Font tickLabelFont = new Font("SansSerif", Typeface.NORMAL, 12);
	private PaintType tickLabelPaintType = new SolidColor(0xFF404040);
	/**
	 * The range stays 0 to 1 until setRange is called, unlike JFreeChart's axes, which by default
	 * fit their range to the data.
	 */
	private double lower = 0.0;
	private double upper = 1.0;
	private Plot plot;

	protected ValueAxis(String label) {
		this.label = label;
	}

	/** Called by the plot that owns this axis, so changes reach its chart. */
	public void setPlot(Plot plot) {
		this.plot = plot;
	}

	public Font getTickLabelFont() {
		return tickLabelFont;
	}

	public void setTickLabelFont(Font font) {
		tickLabelFont = font;
		fireChanged();
	}

	public PaintType getTickLabelPaintType() {
		return tickLabelPaintType;
	}

	public void setTickLabelPaintType(PaintType paintType) {
		tickLabelPaintType = paintType;
		fireChanged();
	}

	public void setRange(double lower, double upper) {
		if (!(lower < upper)) {
			throw new IllegalArgumentException("Range lower bound must be below the upper bound");
		}
		this.lower = lower;
		this.upper = upper;
		fireChanged();
	}

	public double getLowerBound() {
		return lower;
	}

	public double getUpperBound() {
		return upper;
	}

	/** Maps value linearly so that the lower bound lands on start and the upper bound on end. */
	public float valueToScreen(double value, float start, float end) {
		return (float) (start + (value - lower) / (upper - lower) * (end - start));
	}

	/** Tick values inside the range, for an axis drawn length pixels long. */
	public abstract List<Double> getTicks(float length);

	public abstract String getTickLabel(double value);

	protected void fireChanged() {
		if (plot != null) {
			plot.fireChangeEvent();
		}
	}
}
