// Stand-in for the org.afree chart library (a JFreeChart-like API for Android): keyed values, one per pie section.
package org.afree.data.general;

public interface PieDataset {

	int getItemCount();

	Comparable<?> getKey(int item);

	Number getValue(int item);
}
