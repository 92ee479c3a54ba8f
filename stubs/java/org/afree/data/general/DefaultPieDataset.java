// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): pie values kept in the order their keys were first set.
package org.afree.data.general;

import java.util.ArrayList;
import java.util.List;

public class DefaultPieDataset implements PieDataset {

	private final List<Comparable<?>> keys = new ArrayList<Comparable<?>>();
	private final List<Number> values = new ArrayList<Number>();

	/** Sets the value for key, adding the key at the end if it is new. */
	public void setValue(Comparable<?> key, Number value) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			values.set(i, value);
		} else {
			keys.add(key);
			values.add(value);
		}
	}

	public int getItemCount() {
		return keys.size();
	}

	public Comparable<?> getKey(int item) {
		return keys.get(item);
	}

	public Number getValue(int item) {
		return values.get(item);
	}
}
