/*
 * Event that reports a completed premium game subscription and carries the metadata of the
 * subscribed game.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class PremiumGameSubscriptionPurchasedEvent {
	private GameMetaInfo mGameMetaInfo;

	public GameMetaInfo getGameMetaInfo() {
		return mGameMetaInfo;
	}

	public PremiumGameSubscriptionPurchasedEvent(GameMetaInfo mGameMetaInfo) {
		this.mGameMetaInfo = mGameMetaInfo;
	}

}
