// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a pie of the dataset's positive values, drawn clockwise from the start angle, each
// section in its own paint and outline.
package org.afree.chart.plot;

import java.util.HashMap;
import java.util.Map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.afree.chart.labels.PieSectionLabelGenerator;
import org.afree.data.general.PieDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;

public class PiePlot extends Plot {

	/** Share of the plot's size left free around the pie. */
	private static final float INTERIOR_GAP = 0.08f;

	private final PieDataset dataset;
	/** The label font and generator are kept only: no section labels are drawn. */
	private Font labelFont = new Font("SansSerif", Typeface.NORMAL, 10);
	private PieSectionLabelGenerator labelGenerator;
	private boolean circular = true;
	private double startAngle = 90.0;
	private final Map<Comparable<?>, PaintType> sectionPaints = new HashMap<Comparable<?>, PaintType>();
	private final Map<Comparable<?>, PaintType> sectionOutlinePaints = new HashMap<Comparable<?>, PaintType>();
	private final Map<Comparable<?>, Float> sectionOutlineStrokes = new HashMap<Comparable<?>, Float>();

	public PiePlot(PieDataset dataset) {
		this.dataset = dataset;
	}

	public void setLabelFont(Font font) {
		labelFont = font;
		fireChangeEvent();
	}

	public void setLabelGenerator(PieSectionLabelGenerator generator) {
		labelGenerator = generator;
		fireChangeEvent();
	}

	/** true keeps the pie round whatever the plot's shape; false stretches it to an oval. */
	public void setCircular(boolean circular) {
		this.circular = circular;
		fireChangeEvent();
	}

	/** Degrees counter-clockwise from three o'clock (90 = twelve o'clock, 180 = nine o'clock). */
	public void setStartAngle(double angle) {
		startAngle = angle;
		fireChangeEvent();
	}

	public void setSectionPaintType(Comparable<?> key, PaintType paintType) {
		sectionPaints.put(key, paintType);
		fireChangeEvent();
	}

	public void setSectionOutlinePaintType(Comparable<?> key, PaintType paintType) {
		sectionOutlinePaints.put(key, paintType);
		fireChangeEvent();
	}

	public void setSectionOutlineStroke(Comparable<?> key, Float width) {
		sectionOutlineStrokes.put(key, width);
		fireChangeEvent();
	}

	@Override
	protected void drawPlot(Canvas canvas, RectF area) {
		drawBackground(canvas, area);
		double total = 0;
		int count = dataset == null ? 0 : dataset.getItemCount();
		for (int i = 0; i < count; i++) {
			Number v = dataset.getValue(i);
			if (v != null && v.doubleValue() > 0) {
				total += v.doubleValue();
			}
		}
		if (total <= 0) {
			drawNoDataMessage(canvas, area);
		} else {
			RectF pie = new RectF(area);
			if (circular) {
				float side = Math.min(area.width(), area.height());
				pie.set(area.centerX() - side / 2, area.centerY() - side / 2, area.centerX() + side / 2, area.centerY() + side / 2);
			}
			pie.inset(pie.width() * INTERIOR_GAP / 2, pie.height() * INTERIOR_GAP / 2);
			// Canvas angles run clockwise from three o'clock.
			float angle = (float) -startAngle;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			for (int i = 0; i < count; i++) {
				Number v = dataset.getValue(i);
				if (v == null || v.doubleValue() <= 0) {
					continue;
				}
				Comparable<?> key = dataset.getKey(i);
				float sweep = (float) (360.0 * v.doubleValue() / total);
				paint.setStyle(Paint.Style.FILL);
				// A section without its own paint is grey here, whereas JFreeChart's PiePlot by
				// default gives each section a different paint from its drawing supplier.
				paint.setColor(0xFF808080);
				if (sectionPaints.get(key) != null) {
					sectionPaints.get(key).applyTo(paint);
				}
				canvas.drawArc(pie, angle, sweep, true, paint);
				// Only sections given an outline paint are outlined, whereas JFreeChart's PiePlot
				// by default outlines every section in a base outline paint.
				if (sectionOutlinePaints.get(key) != null) {
					sectionOutlinePaints.get(key).applyTo(paint);
					paint.setStyle(Paint.Style.STROKE);
					Float width = sectionOutlineStrokes.get(key);
					paint.setStrokeWidth(width != null ? width : 1f);
					canvas.drawArc(pie, angle, sweep, true, paint);
				}
				angle += sweep;
			}
		}
		drawOutline(canvas, area);
	}
}
