/*
 * String keys for the posted result payload; REPORT holds the JSON report text.
 */
package com.alvovan.lib.postresults.handlers;

public class Keys {

    public static final String UNIQUE_ID = "unique_id";
    public static final String REPORT = "report";
    public static final String USER_ID = "user_id";
}
