// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): values by day, kept in date order.
package org.afree.data.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeSeries {

	private final Comparable<?> key;
	private final List<Day> days = new ArrayList<Day>();
	private final List<Double> values = new ArrayList<Double>();

	public TimeSeries(Comparable<?> key) {
		this.key = key;
	}

	/** Adds a value for a day not yet in the series; a day already present is refused. */
	public void add(Day period, double value) {
		int i = Collections.binarySearch(days, period);
		if (i >= 0) {
			// The library throws SeriesException for a duplicate day, not
			// IllegalArgumentException.
			throw new IllegalArgumentException("TimeSeries " + key + " already has a value for that day");
		}
		days.add(-i - 1, period);
		values.add(-i - 1, value);
	}

	public int getItemCount() {
		return days.size();
	}

	public Day getTimePeriod(int item) {
		return days.get(item);
	}

	public double getValue(int item) {
		return values.get(item);
	}
}
