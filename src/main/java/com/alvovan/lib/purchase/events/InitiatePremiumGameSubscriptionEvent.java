/*
 * Event that starts a premium game subscription flow and carries the metadata of the game being
 * subscribed to.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class InitiatePremiumGameSubscriptionEvent {
	private GameMetaInfo mGameMetaInfo;

	public GameMetaInfo getGameMetaInfo() {
		return mGameMetaInfo;
	}

	public InitiatePremiumGameSubscriptionEvent(GameMetaInfo mGameMetaInfo) {
		this.mGameMetaInfo = mGameMetaInfo;
	}
}
