// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): one calendar day in the default time zone.
package org.afree.data.time;

import java.util.Calendar;
import java.util.Date;

public class Day implements Comparable<Day> {

	/** Midnight at the start of the day. */
	private final long firstMillisecond;

	/** month is 1-based (1 = January). */
	public Day(int day, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The calendar is lenient here, so 31 February rolls into March; the library rejects dates
		// that do not exist.
		calendar.set(year, month - 1, day);
		firstMillisecond = calendar.getTimeInMillis();
	}

	/** The day the given moment falls on; the time of day is dropped. */
	public Day(Date time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		firstMillisecond = calendar.getTimeInMillis();
	}

	public long getFirstMillisecond() {
		return firstMillisecond;
	}

	public int compareTo(Day other) {
		return Long.compare(firstMillisecond, other.firstMillisecond);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Day && ((Day) o).firstMillisecond == firstMillisecond;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(firstMillisecond).hashCode();
	}
}
