// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): which way an XY plot runs (only the value the app uses: x across, y up).
package org.afree.chart.plot;

public enum PlotOrientation {
	VERTICAL
}
