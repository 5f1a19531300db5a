/*
 * Error event that also extends Exception and carries its own message text.
 */
package com.alvovan.lib.purchase.events;

public class FetchPermissionsErrorEvent extends Exception {

	private String mMessage;
	
	public FetchPermissionsErrorEvent(String message){
		mMessage = message;
	}
	@Override
	public String getMessage() {
		return mMessage;
	}
}
