// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a named chart theme (only created by the app, never applied).
package org.afree.chart;

public class StandardChartTheme {

	private final String name;

	public StandardChartTheme(String name) {
		this.name = name;
	}
}
