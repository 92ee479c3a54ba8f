// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): an XY plot: background, gridlines at the axis ticks, range markers, the dataset drawn
// by its renderer, and tick labels left of and below the data area.
package org.afree.chart.plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.IntervalXYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.ui.Layer;

public class XYPlot extends Plot {

	/** Space between the tick labels and the data area. */
	private static final float GAP = 6f;

	private final IntervalXYDataset dataset;
	private final ValueAxis domainAxis;
	private final ValueAxis rangeAxis;
	private final XYLineAndShapeRenderer renderer;
	private PaintType rangeGridlinePaintType = new SolidColor(0xFFC0C0C0);
	private PaintType domainGridlinePaintType = new SolidColor(0xFFC0C0C0);
	/** The settings below are kept only: this plot draws one dataset, vertically, without
	 *  crosshairs or panning. */
	private boolean domainCrosshairVisible;
	private boolean rangeCrosshairVisible;
	private final Map<Integer, Integer> datasetToRangeAxis = new HashMap<Integer, Integer>();
	private DatasetRenderingOrder datasetRenderingOrder = DatasetRenderingOrder.FORWARD;
	private PlotOrientation orientation = PlotOrientation.VERTICAL;
	private boolean rangePannable;
	/** All in Layer.BACKGROUND, the only layer there is: drawn behind the series. */
	private final List<Marker> rangeMarkers = new ArrayList<Marker>();

	/** dataset may be null: then only the axes, gridlines and markers are drawn. */
	public XYPlot(IntervalXYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYLineAndShapeRenderer renderer) {
		this.dataset = dataset;
		this.domainAxis = domainAxis;
		this.rangeAxis = rangeAxis;
		this.renderer = renderer;
		// Only the axes are linked to this plot, whereas JFreeChart's XYPlot also registers with
		// its renderer, so that renderer changes reach the chart.
		domainAxis.setPlot(this);
		rangeAxis.setPlot(this);
	}

	public ValueAxis getDomainAxis() {
		return domainAxis;
	}

	public void setRangeGridlinePaintType(PaintType paintType) {
		rangeGridlinePaintType = paintType;
		fireChangeEvent();
	}

	public void setDomainGridlinePaintType(PaintType paintType) {
		domainGridlinePaintType = paintType;
		fireChangeEvent();
	}

	public void setDomainCrosshairVisible(boolean visible) {
		domainCrosshairVisible = visible;
		fireChangeEvent();
	}

	public void setRangeCrosshairVisible(boolean visible) {
		rangeCrosshairVisible = visible;
		fireChangeEvent();
	}

	public void mapDatasetToRangeAxis(int index, int axisIndex) {
		datasetToRangeAxis.put(index, axisIndex);
		fireChangeEvent();
	}

	public void setDatasetRenderingOrder(DatasetRenderingOrder order) {
		datasetRenderingOrder = order;
		fireChangeEvent();
	}

	public void setOrientation(PlotOrientation orientation) {
		this.orientation = orientation;
		fireChangeEvent();
	}

	public void setRangePannable(boolean pannable) {
		rangePannable = pannable;
	}

	/**
	 * The plot does not listen to the marker, whereas JFreeChart does, so that a marker changed
	 * later fires a chart change there.
	 */
	public void addRangeMarker(Marker marker, Layer layer) {
		rangeMarkers.add(marker);
		fireChangeEvent();
	}

	@Override
	protected void drawPlot(Canvas canvas, RectF area) {
		Paint rangeText = new Paint(Paint.ANTI_ALIAS_FLAG);
		rangeAxis.getTickLabelFont().applyTo(rangeText);
		rangeAxis.getTickLabelPaintType().applyTo(rangeText);
		rangeText.setTextAlign(Paint.Align.RIGHT);
		Paint domainText = new Paint(Paint.ANTI_ALIAS_FLAG);
		domainAxis.getTickLabelFont().applyTo(domainText);
		domainAxis.getTickLabelPaintType().applyTo(domainText);
		domainText.setTextAlign(Paint.Align.CENTER);

		// Leave room for the widest range label on the left, half a label above the top one
		// and one line of dates underneath.
		List<Double> rangeTicks = rangeAxis.getTicks(area.height());
		float labelWidth = 0;
		for (double v : rangeTicks) {
			labelWidth = Math.max(labelWidth, rangeText.measureText(rangeAxis.getTickLabel(v)));
		}
		RectF data = new RectF(area.left + labelWidth + GAP, area.top + rangeText.getFontSpacing() / 2,
				area.right, area.bottom - domainText.getFontSpacing() - GAP);
		List<Double> domainTicks = domainAxis.getTicks(data.width());

		drawBackground(canvas, data);
		Paint line = new Paint();
		rangeGridlinePaintType.applyTo(line);
		for (double v : rangeTicks) {
			float y = rangeAxis.valueToScreen(v, data.bottom, data.top);
			canvas.drawLine(data.left, y, data.right, y, line);
		}
		domainGridlinePaintType.applyTo(line);
		for (double v : domainTicks) {
			float x = domainAxis.valueToScreen(v, data.left, data.right);
			canvas.drawLine(x, data.top, x, data.bottom, line);
		}

		canvas.save();
		canvas.clipRect(data);
		for (Marker marker : rangeMarkers) {
			marker.draw(canvas, data, rangeAxis);
		}
		if (dataset != null) {
			renderer.drawSeries(canvas, data, dataset, domainAxis, rangeAxis);
		}
		canvas.restore();
		drawOutline(canvas, data);

		for (double v : rangeTicks) {
			float y = rangeAxis.valueToScreen(v, data.bottom, data.top);
			canvas.drawText(rangeAxis.getTickLabel(v), data.left - GAP,
					y - (rangeText.ascent() + rangeText.descent()) / 2, rangeText);
		}
		for (double v : domainTicks) {
			float x = domainAxis.valueToScreen(v, data.left, data.right);
			canvas.drawText(domainAxis.getTickLabel(v), x, data.bottom + GAP - domainText.ascent(), domainText);
		}
	}
}
