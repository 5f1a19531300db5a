/*
 * Event that asks for a text-input tooltip and carries the drawer that renders it.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.newdrawing.shapes.drawers.TooltipDrawer;

public class ShowTextInputToolTip {
	private TooltipDrawer mTooltipDrawer;

	public ShowTextInputToolTip(TooltipDrawer drawer) {
		mTooltipDrawer = drawer;
	}

	public TooltipDrawer getTooltipDrawer() {
		return mTooltipDrawer;
	}

}
