// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): makes the text label of a pie section.
package org.zendelio.chart.labels;

import org.zendelio.data.general.PieDataset;

public interface PieSectionLabelGenerator {

	String generateSectionLabel(PieDataset dataset, Comparable<?> key);
}
