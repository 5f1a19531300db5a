/*
 * Contract for handing Google sign-in connection and sign-in clicks to a delegate.
 */
package com.alvovan.lib.activities;

public interface GoogleSignInDelegate {
	void connect();
	void disconnect();
	boolean isConnecting();
	void signInClicked(boolean silent);
}
