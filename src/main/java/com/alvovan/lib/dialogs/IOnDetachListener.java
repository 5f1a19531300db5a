/*
 * Single-method callback that LoginDialog fires from onDetach, then forgets.
 */
package com.alvovan.lib.dialogs;

public interface IOnDetachListener {
	void onDetached();
}
