// Stand-in for the Google Maps v1 add-on library (com.google.android.maps): a map view with no
// tiles. It keeps a centre and a zoom level, projects points with the Web Mercator projection
// (256-pixel world at zoom 0, doubling per level), paints a plain background with a grid one
// world-tile apart, draws its overlays on top, pans the centre when dragged, and hands a tap
// (touch released without a drag) to its overlays from the top one down.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	// Read off the UI thread too (ModMapView polls the centre from an AsyncTask).
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapController controller;
	private Paint gridPaint;
	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The API key is ignored here, whereas the real view needs a valid key to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		controller = new MapController(this);
		gridPaint = new Paint();
		gridPaint.setColor(Color.rgb(0xD0, 0xCA, 0xBC));
		gridPaint.setStrokeWidth(1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	// ---- projection -------------------------------------------------------------------------

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private static double worldX(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * world;
	}

	private static double worldY(GeoPoint p, double world) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	private static GeoPoint fromWorld(double x, double y, double world) {
		y = Math.max(0, Math.min(world, y));
		double lon = x / world * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** Screen position of a point, relative to this view's top left. */
	Point toPixels(GeoPoint p) {
		double world = worldSize();
		double dx = worldX(p, world) - worldX(center, world);
		if (dx > world / 2) dx -= world;
		else if (dx < -world / 2) dx += world;
		double dy = worldY(p, world) - worldY(center, world);
		return new Point((int) Math.round(dx + getWidth() / 2.0), (int) Math.round(dy + getHeight() / 2.0));
	}

	GeoPoint fromPixels(float x, float y) {
		double world = worldSize();
		return fromWorld(worldX(center, world) + x - getWidth() / 2.0,
				worldY(center, world) + y - getHeight() / 2.0, world);
	}

	private void panBy(float dx, float dy) {
		double world = worldSize();
		center = fromWorld(worldX(center, world) - dx, worldY(center, world) - dy, world);
		invalidate();
	}

	// ---- drawing and touch ------------------------------------------------------------------

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEC, 0xE8, 0xDE));
		double world = worldSize();
		int w = getWidth(), h = getHeight();
		double left = worldX(center, world) - w / 2.0;
		double top = worldY(center, world) - h / 2.0;
		for (double x = Math.ceil(left / TILE_SIZE) * TILE_SIZE; x < left + w; x += TILE_SIZE) {
			canvas.drawLine((float) (x - left), 0, (float) (x - left), h, gridPaint);
		}
		for (double y = Math.ceil(top / TILE_SIZE) * TILE_SIZE; y < top + h; y += TILE_SIZE) {
			canvas.drawLine(0, (float) (y - top), w, (float) (y - top), gridPaint);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		// Only one-finger drags and taps are handled here. The real view also zooms on a double
		// tap and through its zoom controls.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				panBy(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(x, y);
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(p, this)) break;
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is put at the top left at its measured size. The real view places
			// children by MapView.LayoutParams, at a map point or a screen position with an
			// alignment.
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
