package com.alvovan.lib.listeners;

import com.alvovan.lib.server.listeners.RequestListener;

/**
 * Listener of a login or logout request, also told when there was nothing to do.
 */
public interface LoginListener extends RequestListener {
    /**
     * Told when a login was asked for but someone already was.
     */
    void alreadyLoggedIn();

    void alreadyLoggedOut();
}
