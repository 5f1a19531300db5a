/*
 * Marker event with no data that signals a completed private-upload subscription.
 */
package com.alvovan.lib.purchase.events;

public class PrivateUploadSubscriptionPurchasedEvent {

}
