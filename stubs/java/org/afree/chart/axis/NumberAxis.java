// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a numeric axis with ticks at round steps (1, 2 or 5 times a power of ten).
package org.afree.chart.axis;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class NumberAxis extends ValueAxis {

	private final NumberFormat format = NumberFormat.getNumberInstance();

	public NumberAxis(String label) {
		super(label);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(6);
	}

	@Override
	public List<Double> getTicks(float length) {
		// Roughly one tick per three label heights.
		int count = Math.max(2, (int) (length / (getTickLabelFont().getSize() * 3)));
		double raw = (getUpperBound() - getLowerBound()) / count;
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double n = raw / magnitude;
		double step = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
		List<Double> ticks = new ArrayList<Double>();
		double first = Math.ceil(getLowerBound() / step);
		for (int k = 0; (first + k) * step <= getUpperBound() + step * 1e-9; k++) {
			ticks.add((first + k) * step + 0.0);
		}
		return ticks;
	}

	@Override
	public String getTickLabel(double value) {
		return format.format(value);
	}
}
