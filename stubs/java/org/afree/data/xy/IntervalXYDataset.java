// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): series of (x, y) items (only the members the charts read).
package org.afree.data.xy;

public interface IntervalXYDataset {

	int getSeriesCount();

	int getItemCount(int series);

	double getXValue(int series, int item);

	double getYValue(int series, int item);
}
