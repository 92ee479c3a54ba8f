// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): told when a chart, its plot or its axes change.
package org.afree.chart.event;

import org.afree.chart.AFreeChart;

public interface ChartChangeListener {

	/**
	 * Takes the chart itself, whereas JFreeChart's listener receives a ChartChangeEvent.
	 */
	void chartChanged(AFreeChart chart);
}
