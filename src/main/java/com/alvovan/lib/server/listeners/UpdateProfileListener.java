/*
 * Callback pair for a profile fetch: a games count on success, or the exception on failure.
 */
package com.alvovan.lib.server.listeners;

public interface UpdateProfileListener {
    void onProfileFetched(int pGamesCount);

    void onErrorOccurred(Exception pError);
}
