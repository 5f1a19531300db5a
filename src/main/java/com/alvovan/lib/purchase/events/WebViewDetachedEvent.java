/*
 * Marker event with no data that signals a web view was detached.
 */
package com.alvovan.lib.purchase.events;

public class WebViewDetachedEvent {

	public WebViewDetachedEvent() {
		super();
	}
}
