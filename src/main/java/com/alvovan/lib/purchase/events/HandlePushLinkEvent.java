/*
 * Event that carries a push-notification URL to be handled.
 */
package com.alvovan.lib.purchase.events;

public class HandlePushLinkEvent {
	private String mUrl;
	
	public String getUrl() {
		return mUrl;
	}
	
	public HandlePushLinkEvent(String url) {
		mUrl = url;
	}
}
