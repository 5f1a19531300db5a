/*
 * Lists the purchase actions an activity can start: premium game subscriptions, sticker purchases,
 * and private upload subscriptions, plus removing the purchase event listener.
 */
package com.alvovan.lib.activities;

import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;

public interface IPurchasesUtilsInterface {

	public void initiatePremiumGameSubscription(String gameName);
	public void initiateSmartPlayPremiumGameSubscription(String gameName, PremiumGameInvitationWebPageInterface invitationWebPageInterface);
	public void initiatePremiumStickerPurchase(String sticker);
	public void unregisterPurchasesEventListener();
	public void purchaseSticker(String stickerGoodId);
	public void initiatePrivateUploadPurchase();
	public void purchasePrivateUploadSubscription(String goodId);


}
