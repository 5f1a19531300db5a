/*
 * Event that carries a game's metadata along with a request for the user to sign in before
 * monetized actions.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class AskMonetizationLoginEvent {
	private GameMetaInfo mGameMetaInfo;
	
	public GameMetaInfo getGameMetaInfo() {
		return mGameMetaInfo;
	}

	public AskMonetizationLoginEvent(GameMetaInfo gameMetaInfo) {
		mGameMetaInfo = gameMetaInfo;
	}
}
