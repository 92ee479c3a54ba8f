// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): the part of a chart that draws its data; this base keeps the background, insets and
// outline, and passes changes on to the chart.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.afree.chart.AFreeChart;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public abstract class Plot {

	private static final Font NO_DATA_FONT = new Font("SansSerif", Typeface.NORMAL, 14);

	private AFreeChart chart;
	private PaintType backgroundPaintType = new SolidColor(0xFFFFFFFF);
	private Drawable backgroundImage;
	private RectangleInsets insets = new RectangleInsets(4, 8, 4, 8);
	private boolean outlineVisible = true;
	private String noDataMessage;

	/** Called by the chart that owns this plot. */
	public void setChart(AFreeChart chart) {
		this.chart = chart;
	}

	/** Tells the owning chart's listeners that this plot or one of its axes changed. */
	public void fireChangeEvent() {
		if (chart != null) {
			chart.fireChartChanged();
		}
	}

	public void setBackgroundPaintType(PaintType paintType) {
		backgroundPaintType = paintType;
		fireChangeEvent();
	}

	/** Drawn stretched over the background. */
	public void setBackgroundImage(Drawable image) {
		backgroundImage = image;
		fireChangeEvent();
	}

	public void setInsets(RectangleInsets insets) {
		this.insets = insets;
		fireChangeEvent();
	}

	public void setOutlineVisible(boolean visible) {
		outlineVisible = visible;
		fireChangeEvent();
	}

	public void setNoDataMessage(String message) {
		noDataMessage = message;
		fireChangeEvent();
	}

	/** Draws the plot inside its insets in area. */
	public void draw(Canvas canvas, RectF area) {
		drawPlot(canvas, insets.shrink(area));
	}

	protected abstract void drawPlot(Canvas canvas, RectF area);

	protected void drawBackground(Canvas canvas, RectF area) {
		if (backgroundPaintType != null) {
			Paint paint = new Paint();
			backgroundPaintType.applyTo(paint);
			canvas.drawRect(area, paint);
		}
		if (backgroundImage != null) {
			backgroundImage.setBounds(Math.round(area.left), Math.round(area.top),
					Math.round(area.right), Math.round(area.bottom));
			backgroundImage.draw(canvas);
		}
	}

	protected void drawOutline(Canvas canvas, RectF area) {
		if (outlineVisible) {
			Paint paint = new Paint();
			paint.setColor(0xFF808080);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(area, paint);
		}
	}

	protected void drawNoDataMessage(Canvas canvas, RectF area) {
		if (noDataMessage != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			NO_DATA_FONT.applyTo(paint);
			paint.setColor(0xFF404040);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(noDataMessage, area.centerX(), area.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}
}
