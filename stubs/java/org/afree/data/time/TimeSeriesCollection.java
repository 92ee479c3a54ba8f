// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): time series as an XY dataset (x = start of the day in ms).
package org.afree.data.time;

import java.util.ArrayList;
import java.util.List;

import org.afree.data.xy.IntervalXYDataset;

public class TimeSeriesCollection implements IntervalXYDataset {

	private final List<TimeSeries> series = new ArrayList<TimeSeries>();

	public TimeSeriesCollection(TimeSeries series) {
		if (series != null) {
			this.series.add(series);
		}
	}

	public int getSeriesCount() {
		return series.size();
	}

	public int getItemCount(int s) {
		return series.get(s).getItemCount();
	}

	public double getXValue(int s, int item) {
		return series.get(s).getTimePeriod(item).getFirstMillisecond();
	}

	public double getYValue(int s, int item) {
		return series.get(s).getValue(item);
	}
}
