/*
 * Event that asks for the save-game popup and carries the file path of the game to save.
 */
package com.alvovan.lib.purchase.events;

public class ShowSaveGamePopupEvent {
	private String mGameToSavePath;

	public ShowSaveGamePopupEvent(String gameToSavePath) {
		mGameToSavePath = gameToSavePath;
	}

	public String getGameToSavePath() {
		return mGameToSavePath;
	}

}
