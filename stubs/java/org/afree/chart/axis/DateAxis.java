// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): an axis over dates (values are milliseconds), with a tick at the start of every
// tick unit of days.
package org.afree.chart.axis;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateAxis extends ValueAxis {

	private DateTickMarkPosition tickMarkPosition = DateTickMarkPosition.START;
	private DateFormat dateFormatOverride;
	private DateTickUnit tickUnit = new DateTickUnit(DateTickUnitType.DAY, 1);

	public DateAxis(String label) {
		super(label);
	}

	/** START is the only position there is: ticks sit at the start of their day. */
	public void setTickMarkPosition(DateTickMarkPosition position) {
		tickMarkPosition = position;
		fireChanged();
	}

	public void setDateFormatOverride(DateFormat format) {
		dateFormatOverride = format;
		fireChanged();
	}

	public void setTickUnit(DateTickUnit unit) {
		tickUnit = unit;
		fireChanged();
	}

	public void setRange(Date lower, Date upper) {
		setRange(lower.getTime(), upper.getTime());
	}

	/**
	 * Ticks always step by tickUnit, which is one day unless set, whereas JFreeChart's DateAxis
	 * picks a tick unit itself until one is set.
	 */
	@Override
	public List<Double> getTicks(float length) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis((long) getLowerBound());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() < getLowerBound()) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		List<Double> ticks = new ArrayList<Double>();
		while (calendar.getTimeInMillis() <= getUpperBound()) {
			ticks.add((double) calendar.getTimeInMillis());
			calendar.add(tickUnit.getUnitType().getCalendarField(), tickUnit.getMultiple());
		}
		return ticks;
	}

	@Override
	public String getTickLabel(double value) {
		DateFormat format = dateFormatOverride != null ? dateFormatOverride
				: DateFormat.getDateInstance(DateFormat.SHORT);
		return format.format(new Date((long) value));
	}
}
