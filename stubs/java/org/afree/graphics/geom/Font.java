// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): a font family, Typeface style and size.
package org.afree.graphics.geom;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

	private final String name;
	private final int style;
	private final int size;

	public Font(String name, int style, int size) {
		this.name = name;
		this.style = style;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	/** Sets this font's typeface and text size on the given paint. */
	public void applyTo(Paint paint) {
		paint.setTypeface(Typeface.create(name, style));
		paint.setTextSize(size);
	}
}
