package com.alvovan.lib.listeners;

/**
 * Callbacks of ShareUtils.shareGame to the screen sharing a game.
 */
public interface ShareListener {
    void onLoginNeeded();

    void onUploadToServerNeeded();

    /**
     * Start and Finished bracket getting the game's description from the server.
     */
    void onGetDescriptionStart();

    void onGetDescriptionFinished();
}
