/*
 * Callback with no arguments that signals a successful operation and carries no result data.
 */
package com.alvovan.lib.server.listeners;

public interface ResultListener {

    void onSuccessResult();
}
