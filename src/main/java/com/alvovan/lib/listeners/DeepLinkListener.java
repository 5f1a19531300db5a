package com.alvovan.lib.listeners;

/**
 * Callbacks from DeepLinksManager to the screen that shows the market and plays games.
 */
public interface DeepLinkListener {
    /**
     * Given the URL of the search to show in the market.
     */
    void onMarketSearch(String marketSearchUrl);

    void onGameInDownloadProgress();

    void onPlayGameClicked(String gamePath);
}
