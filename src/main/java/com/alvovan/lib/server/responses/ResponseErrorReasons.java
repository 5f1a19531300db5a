/*
 * Holds the error reason strings that BaseResponse matches against a failed reply's data.
 */
package com.alvovan.lib.server.responses;

public class ResponseErrorReasons {
 public static final String BAD_TOKEN = "bad_token";
}
