// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): builds ready-made charts.
package org.zendelio.chart;

import org.zendelio.chart.plot.PiePlot;
import org.zendelio.data.general.PieDataset;

public class ChartFactory {

	/** A pie chart of dataset. Tooltips and URLs do not exist on this canvas and are ignored. */
	public static AFreeChart createPieChart(String title, PieDataset dataset, boolean legend,
			boolean tooltips, boolean urls) {
		return new AFreeChart(title, AFreeChart.DEFAULT_TITLE_FONT, new PiePlot(dataset), legend);
	}
}
