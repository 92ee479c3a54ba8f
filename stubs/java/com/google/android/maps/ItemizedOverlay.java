// Stand-in for the Google Maps v1 add-on library (com.google.android.maps): an overlay holding a
// list of OverlayItems. The subclass supplies them through size()/createItem(i) and calls populate()
// after they change. Each item is drawn as the marker drawable with its bottom centre on the point
// (a drawable with no size fills a 24dp square centred on the point; with no drawable a dot is
// drawn there). A tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		dotPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from createItem(0..size()-1). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	/** Called when the marker of item index is tapped; true when handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Screen rectangle of a marker: the drawable's size with its bottom centre on the point, or a 24dp square centred on it. */
	private Rect markerBounds(Item item, MapView mapView) {
		Point pt = mapView.toPixels(item.getPoint());
		float density = mapView.getResources().getDisplayMetrics().density;
		if (defaultMarker != null && defaultMarker.getIntrinsicWidth() > 0 && defaultMarker.getIntrinsicHeight() > 0) {
			int w = defaultMarker.getIntrinsicWidth();
			int h = defaultMarker.getIntrinsicHeight();
			return new Rect(pt.x - w / 2, pt.y - h, pt.x - w / 2 + w, pt.y);
		}
		int half = Math.round(12 * density);
		return new Rect(pt.x - half, pt.y - half, pt.x + half, pt.y + half);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass, whereas the real overlay draws each marker's shadow
		// there.
		if (shadow) return;
		for (Item item : items) {
			Rect r = markerBounds(item, mapView);
			if (defaultMarker != null) {
				// The bounds are set here from the point on every draw. The real overlay draws the
				// drawable at whatever bounds the subclass gave it, such as through
				// boundCenterBottom.
				defaultMarker.setBounds(r);
				defaultMarker.draw(canvas);
			} else {
				canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 3f, dotPaint);
			}
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		// The last item is drawn on top, so it is hit first.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (markerBounds(items.get(i), mapView).contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
