// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): how label offsets change a marker's area (only the value the app uses).
package org.zendelio.ui;

public enum LengthAdjustmentType {
	EXPAND
}
