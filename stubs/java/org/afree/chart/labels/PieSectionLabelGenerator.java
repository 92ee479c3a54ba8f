// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): makes the text label of a pie section.
package org.afree.chart.labels;

import org.afree.data.general.PieDataset;

public interface PieSectionLabelGenerator {

	String generateSectionLabel(PieDataset dataset, Comparable<?> key);
}
