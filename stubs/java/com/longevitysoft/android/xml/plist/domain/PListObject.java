// Stand-in for the longevitysoft Android plist library: the common type of every plist value.
package com.longevitysoft.android.xml.plist.domain;

/**
 * One plist value, named by its element ("string", "array", "dict", "integer", "real", "date",
 * "data", "true", "false"). Values that have no class of their own (numbers, dates, data and
 * booleans) are kept as this type with their text; "true" and "false" keep their name as text.
 */
public class PListObject {

	private final java.lang.String type;
	private final java.lang.String text;

	public PListObject(java.lang.String type, java.lang.String text) {
		this.type = type;
		this.text = text;
	}

	public java.lang.String getType() {
		return type;
	}

	public java.lang.String getText() {
		return text;
	}
}
