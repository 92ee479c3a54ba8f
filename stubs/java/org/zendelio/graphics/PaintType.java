// Stand-in for the org.zendelio chart library (a JFreeChart-like API for Android): how an area or line is coloured.
package org.zendelio.graphics;

import android.graphics.Paint;

public abstract class PaintType {

	/** Sets this colouring on the given paint. */
	public abstract void applyTo(Paint paint);
}
