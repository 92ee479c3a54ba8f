// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): builds ready-made charts.
package org.afree.chart;

import org.afree.chart.plot.PiePlot;
import org.afree.data.general.PieDataset;

public class ChartFactory {

	/** A pie chart of dataset. Tooltips and URLs do not exist on this canvas and are ignored. */
	public static AFreeChart createPieChart(String title, PieDataset dataset, boolean legend,
			boolean tooltips, boolean urls) {
		return new AFreeChart(title, AFreeChart.DEFAULT_TITLE_FONT, new PiePlot(dataset), legend);
	}
}
