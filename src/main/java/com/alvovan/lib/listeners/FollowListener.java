package com.alvovan.lib.listeners;

/**
 * Told by ContentManager when the user followed or unfollowed an author.
 */
public interface FollowListener {
    /**
     * No arguments: neither the author nor the new status is passed.
     */
    void onFollowStatusChanged();
}
