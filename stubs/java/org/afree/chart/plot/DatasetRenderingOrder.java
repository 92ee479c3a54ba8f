// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): the order datasets are drawn in (only the value the app uses).
package org.afree.chart.plot;

public enum DatasetRenderingOrder {
	FORWARD
}
