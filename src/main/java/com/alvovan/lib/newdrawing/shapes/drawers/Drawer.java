/*
 * Contract for adding or removing views in a parent and reordering their layers.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.view.ViewGroup;

public interface Drawer {
	void removeAllViews();
	void addAllViews(ViewGroup parent);
	void finilize();
	void bringSpotToFront();
	void bringTopToFront();
	void bringAdditionToFront();

}
