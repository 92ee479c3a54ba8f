// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): a named chart theme (only created by the app, never applied).
package org.zendelio.chart;

public class StandardChartTheme {

	private final String name;

	public StandardChartTheme(String name) {
		this.name = name;
	}
}
