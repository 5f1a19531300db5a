package com.alvovan.lib.listeners;

/**
 * Registered at LoginManager to hear when the user logs in or out.
 */
public interface LoginStatusListener {
    /**
     * Neither callback says which account; only the change is reported.
     */
    void onLogin();

    void onLogout();
}
