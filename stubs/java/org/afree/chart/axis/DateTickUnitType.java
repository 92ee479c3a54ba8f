// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): the calendar unit of a date tick (only the one the app uses).
package org.afree.chart.axis;

import java.util.Calendar;

public enum DateTickUnitType {
	DAY(Calendar.DAY_OF_YEAR);

	private final int calendarField;

	private DateTickUnitType(int calendarField) {
		this.calendarField = calendarField;
	}

	public int getCalendarField() {
		return calendarField;
	}
}
