// Stand-in for the Google Maps v1 add-on library (com.google.android.maps): something drawn on top
// of a MapView that may also take taps. MapView calls draw() for each overlay and offers a tap to
// the overlays from the top one down.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
