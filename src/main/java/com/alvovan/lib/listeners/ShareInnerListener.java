package com.alvovan.lib.listeners;

/**
 * Choices of the share-game dialog: share through the system, upload the game again, invite by SMS.
 */
public interface ShareInnerListener {
    void onSystemShare();

    /**
     * Chosen when the user picks to upload the game again.
     */
    void onUpdate();

    void onInviteBySms();
}
