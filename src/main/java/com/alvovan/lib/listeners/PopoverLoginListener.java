package com.alvovan.lib.listeners;

/**
 * Listener of the login popover, handed along with a login request (RequestsManager.loginRequest).
 */
public interface PopoverLoginListener {
}
