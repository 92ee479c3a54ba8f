// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): how label offsets change a marker's area (only the value the app uses).
package org.afree.ui;

public enum LengthAdjustmentType {
	EXPAND
}
