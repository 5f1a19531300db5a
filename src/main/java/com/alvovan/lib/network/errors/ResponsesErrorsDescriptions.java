package com.alvovan.lib.network.errors;

/**
 * 
 * Contains error description for responses errors
 * 
 */
public class ResponsesErrorsDescriptions {
	/**
	 * Shared message text, so every user reports this response error with identical wording.
	 */
	public static final String NO_RECEIPT_OR_SUBSCRIPTION_FOUND = "No reciept or subscription found";
}
