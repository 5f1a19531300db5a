package com.alvovan.lib.listeners;

/**
 * Told by RoundedWebView when the news page finished loading.
 */
public interface NewsPopupListener {
    /**
     * Capital O as it stands; implementations must match that name.
     */
    void OnNewsFinishLoading();
}
