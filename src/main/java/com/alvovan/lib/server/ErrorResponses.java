/*
 * Error code constants matched by ErrorHandler; BAD_TOKEN triggers a token refresh.
 */
package com.alvovan.lib.server;

public class ErrorResponses {
    public final static String BAD_TOKEN = "bad_token";
}
