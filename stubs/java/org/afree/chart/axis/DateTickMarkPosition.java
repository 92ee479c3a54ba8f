// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): where in its period a date tick sits (only the value the app uses: the period start).
package org.afree.chart.axis;

public enum DateTickMarkPosition {
	START
}
