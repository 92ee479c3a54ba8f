// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): which way an XY plot runs (only the value the app uses: x across, y up).
package org.zendelio.chart.plot;

public enum PlotOrientation {
	VERTICAL
}
