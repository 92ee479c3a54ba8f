package com.torvevia.android.carbcounter;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * This class extends a standard {@link OverlayItem} to carry extra info. 
 * 
 */
public class CustomOverlayItem extends OverlayItem {

	/**
	 * Starts empty rather than null, so getData returns null only after setData(null).
	 */
	private String itemData= "";

	/**
	 * C'tor
	 * @param point
	 * @param title
	 * @param snippet
	 */
	public CustomOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	/** 
	 * Set's the data that carries extra info 
	 * @param s
	 */
	public void setData(String s) {
		itemData = s;
	}

	/**
	 * Get's the data that carries extra info 
	 * @return String
	 */
	public String getData() {
		return itemData;
	}
	
}
