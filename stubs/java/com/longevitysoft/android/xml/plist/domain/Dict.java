// Stand-in for the longevitysoft Android plist library: a <dict> of keyed plist values.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;

public class Dict extends PListObject {

	private final LinkedHashMap<java.lang.String, PListObject> values = new LinkedHashMap<java.lang.String, PListObject>();

	public Dict() {
		super("dict", null);
	}

	public void put(java.lang.String key, PListObject value) {
		values.put(key, value);
	}

	/**
	 * The <string> value under key, or null when the key is absent. A value of another type
	 * throws ClassCastException.
	 */
	public String getConfiguration(java.lang.String key) {
		return (String) values.get(key);
	}
}
