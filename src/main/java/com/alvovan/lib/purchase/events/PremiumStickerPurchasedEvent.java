/*
 * Event that reports a premium sticker purchase by its ID.
 */
package com.alvovan.lib.purchase.events;

public class PremiumStickerPurchasedEvent {
	private String mID;

	public String getID() {
		return mID;
	}

	public PremiumStickerPurchasedEvent(String mID) {
		this.mID = mID;
	}
	
	
}
