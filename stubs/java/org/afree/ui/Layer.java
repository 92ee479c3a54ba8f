// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): where a marker is drawn relative to the data (only the value the app uses).
package org.afree.ui;

public enum Layer {
	BACKGROUND
}
