package com.alvovan.lib.exceptions;

/**
 * The action needs a logged-in user and nobody is logged in.
 */
public class NotLoggedInException extends Exception {
    public NotLoggedInException(String message) {
        super(message);
    }
}
