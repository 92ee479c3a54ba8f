/*
 * Builds a map item by passing the point, title and description unchanged to CustomOverlayItem.
 */
package com.torvevia.android.carbcounter;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class RestaurantItemizedOverlay<Item extends OverlayItem> extends CustomOverlayItem {
	 
	public RestaurantItemizedOverlay(GeoPoint point, String title, String description){
		super(point, title, description);
	}
}
