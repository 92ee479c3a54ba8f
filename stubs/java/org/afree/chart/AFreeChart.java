// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a chart, which owns one plot and draws it on a Canvas.
package org.afree.chart;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.afree.chart.event.ChartChangeListener;
import org.afree.chart.plot.Plot;
import org.afree.chart.plot.XYPlot;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public class AFreeChart {

	public static final Font DEFAULT_TITLE_FONT = new Font("SansSerif", Typeface.BOLD, 18);

	private final String title;
	private final Font titleFont;
	private final Plot plot;
	/** Kept only: no legend is drawn (both app charts ask for none). */
	private final boolean legend;
	private PaintType backgroundPaintType = new SolidColor(0xFFFFFFFF);
	private boolean borderVisible = false;
	private RectangleInsets padding = new RectangleInsets(4, 4, 4, 4);
	private final List<ChartChangeListener> listeners = new ArrayList<ChartChangeListener>();

	public AFreeChart(String title, Font titleFont, Plot plot, boolean createLegend) {
		this.title = title;
		this.titleFont = titleFont;
		this.plot = plot;
		this.legend = createLegend;
		plot.setChart(this);
	}

	public Plot getPlot() {
		return plot;
	}

	/** The plot as an XYPlot; a ClassCastException if it is another kind. */
	public XYPlot getXYPlot() {
		return (XYPlot) plot;
	}

	public void setBackgroundPaintType(PaintType paintType) {
		backgroundPaintType = paintType;
		fireChartChanged();
	}

	public void setBorderVisible(boolean visible) {
		borderVisible = visible;
		fireChartChanged();
	}

	public void setPadding(RectangleInsets padding) {
		this.padding = padding;
		fireChartChanged();
	}

	public void addChangeListener(ChartChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChartChangeListener listener) {
		listeners.remove(listener);
	}

	/** Tells every listener that the chart (or its plot or axes) changed. */
	public void fireChartChanged() {
		for (ChartChangeListener l : new ArrayList<ChartChangeListener>(listeners)) {
			l.chartChanged(this);
		}
	}

	/** Fills area with the background, then draws the title (if any) and the plot inside the padding. */
	public void draw(Canvas canvas, RectF area) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (backgroundPaintType != null) {
			backgroundPaintType.applyTo(paint);
			canvas.drawRect(area, paint);
		}
		RectF inner = padding.shrink(area);
		if (title != null && title.length() > 0) {
			Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
			titleFont.applyTo(text);
			text.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, inner.centerX(), inner.top - text.ascent(), text);
			inner.top += text.getFontSpacing();
		}
		plot.draw(canvas, inner);
		if (borderVisible) {
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(area, paint);
		}
	}
}
