// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): how an area or line is coloured.
package org.afree.graphics;

import android.graphics.Paint;

public abstract class PaintType {

	/** Sets this colouring on the given paint. */
	public abstract void applyTo(Paint paint);
}
