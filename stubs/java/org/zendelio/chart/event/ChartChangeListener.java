// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): told when a chart, its plot or its axes change.
package org.zendelio.chart.event;

import org.zendelio.chart.AFreeChart;

public interface ChartChangeListener {

	void chartChanged(AFreeChart chart);
}
