// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): the point of a rectangle a label is anchored to (only the value the app uses).
package org.afree.ui;

public enum RectangleAnchor {
	RIGHT
}
