// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): the point of a rectangle a label is anchored to (only the value the app uses).
package org.zendelio.ui;

public enum RectangleAnchor {
	RIGHT
}
