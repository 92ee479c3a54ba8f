// Stand-in for the longevitysoft Android plist library: an <array> of plist values, in order.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends PListObject {

	private final ArrayList<PListObject> items = new ArrayList<PListObject>();

	public Array() {
		super("array", null);
	}

	public void add(PListObject value) {
		items.add(value);
	}

	public int size() {
		return items.size();
	}

	public PListObject get(int index) {
		return items.get(index);
	}
}
