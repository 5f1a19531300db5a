/*
 * Event that requests an in-app purchase of the SKU it carries.
 */
package com.alvovan.lib.purchase.events;

public class DoInAppPurchaseEvent {
	private String mStickerSKU;
	
	public DoInAppPurchaseEvent(String stickerSKU) {
		mStickerSKU = stickerSKU;
	}
	
	public String getGameSKU(){
		return mStickerSKU;
	}
}
