// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a tick every multiple units (e.g. every 3 days).
package org.afree.chart.axis;

public class DateTickUnit {

	private final DateTickUnitType unitType;
	private final int multiple;

	public DateTickUnit(DateTickUnitType unitType, int multiple) {
		if (multiple <= 0) {
			throw new IllegalArgumentException("multiple must be positive");
		}
		this.unitType = unitType;
		this.multiple = multiple;
	}

	public DateTickUnitType getUnitType() {
		return unitType;
	}

	public int getMultiple() {
		return multiple;
	}
}
