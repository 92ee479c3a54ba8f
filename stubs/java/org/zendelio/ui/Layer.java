// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): where a marker is drawn relative to the data (only the value the app uses).
package org.zendelio.ui;

public enum Layer {
	BACKGROUND
}
