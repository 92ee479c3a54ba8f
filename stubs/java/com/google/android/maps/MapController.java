// Stand-in for the Google Maps v1 add-on library (com.google.android.maps): moves and zooms its
// MapView. animateTo moves at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the zoom level actually set (kept within 1..21). */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
