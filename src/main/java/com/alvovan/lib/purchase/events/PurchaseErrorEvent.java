/*
 * Marker event with no data that signals a failed purchase.
 */
package com.alvovan.lib.purchase.events;

public class PurchaseErrorEvent {

	public PurchaseErrorEvent() {
		super();
	}
}
