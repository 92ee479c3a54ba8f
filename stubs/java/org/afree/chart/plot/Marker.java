// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a value or band marked across a plot, with an optional label.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.afree.chart.axis.ValueAxis;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.LengthAdjustmentType;
import org.afree.ui.RectangleAnchor;
import org.afree.ui.RectangleInsets;

public abstract class Marker {

	private PaintType paintType = new SolidColor(0xFF808080);
	private Float stroke = Float.valueOf(1f);
	private String label;
	private Font labelFont = new Font("SansSerif", Typeface.NORMAL, 9);
	private PaintType labelPaintType = new SolidColor(0xFF000000);
	private RectangleInsets labelOffset = new RectangleInsets(3, 3, 3, 3);
	/** RIGHT is the only anchor there is: the middle of the right edge. */
	private RectangleAnchor labelAnchor = RectangleAnchor.RIGHT;
	/** EXPAND is the only type there is: the top and bottom offsets enlarge the marker's area. */
	private LengthAdjustmentType labelOffsetType = LengthAdjustmentType.EXPAND;

	/**
	 * None of the marker setters fires a change event, whereas JFreeChart's markers notify their
	 * listeners, so an edit reaches the chart.
	 */
	public void setPaintType(PaintType paintType) {
		this.paintType = paintType;
	}

	/** Line width of a value marker. */
	public void setStroke(Float width) {
		stroke = width;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLabelFont(Font font) {
		labelFont = font;
	}

	public void setLabelPaintType(PaintType paintType) {
		labelPaintType = paintType;
	}

	public void setLabelOffset(RectangleInsets offset) {
		labelOffset = offset;
	}

	public void setLabelAnchor(RectangleAnchor anchor) {
		labelAnchor = anchor;
	}

	public void setLabelOffsetType(LengthAdjustmentType type) {
		labelOffsetType = type;
	}

	/** Draws the marker across dataArea, its values placed by the range axis (y grows upwards). */
	public abstract void draw(Canvas canvas, RectF dataArea, ValueAxis rangeAxis);

	protected Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintType.applyTo(paint);
		paint.setStrokeWidth(stroke);
		return paint;
	}

	/**
	 * Draws the label centred on the anchor point of the marker's area, after moving the left
	 * and right edges inwards and the top and bottom edges outwards by the label offset.
	 */
	protected void drawLabel(Canvas canvas, RectF markerArea) {
		if (label == null) {
			return;
		}
		RectF area = new RectF(markerArea.left + (float) labelOffset.getLeft(),
				markerArea.top - (float) labelOffset.getTop(),
				markerArea.right - (float) labelOffset.getRight(),
				markerArea.bottom + (float) labelOffset.getBottom());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelFont.applyTo(paint);
		labelPaintType.applyTo(paint);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, area.right, area.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
