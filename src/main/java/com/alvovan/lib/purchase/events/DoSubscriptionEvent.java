/*
 * Event that requests a subscription for the game SKU it carries.
 */
package com.alvovan.lib.purchase.events;

public class DoSubscriptionEvent {
	private String mGameSKU;
	
	public DoSubscriptionEvent(String gameSKU) {
		mGameSKU = gameSKU;
	}
	
	public String getGameSKU(){
		return mGameSKU;
	}
}
