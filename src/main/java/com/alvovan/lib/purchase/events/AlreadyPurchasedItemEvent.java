/*
 * Event that carries the SKU of an item the user already owns.
 */
package com.alvovan.lib.purchase.events;

public class AlreadyPurchasedItemEvent {
	private String mSKU;
	public AlreadyPurchasedItemEvent(String mSKU) {
		this.mSKU = mSKU;
	}
	
	public String getGameSKU(){
		return mSKU;
	}
}
