/*
 * String keys, header names, status texts and sticker type codes for exchanges with the server.
 * KEY_SUCCESS and STATUS_SUCCESS hold the same text. Only the constant's role tells whether it
 * names a field or a value.
 */
package com.alvovan.lib.common;

public class ServerParams {

	public static final String VERSION = "ver";
	public static final String TOKEN = "token";
	public static final String UNLIKE = "unlike";

	/**
	 * These two header names are all upper case, unlike the lowercase parameter keys above them.
	 */
	public static final String TINY_TOKEN_HEADER = "TINYTOKEN";
	public static final String TINY_DEVICE_ID_HEADER = "TINYDEVICEID";

	public static final String KEY_RESULT = "result";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_DATA = "data";

	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_SUCCESS = "success";
	public static final String APPLICATION_NOT_FOUND = "Application not found";

	public static final String DEVICE_ID = "dev_id";
	public static final String GCM_REGISTRATION_ID = "reg_id";
	public static final String BUNDLE_ID = "bundle_id";

	public static final String GCM_PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_MESSAGE_KEY = "msg";
	public static final String GCM_ACTION_KEY = "action";

	public static final String ANDROID_CLIENT = "Android";
	
	/**
	 * The sticker type codes are 0, 1 and 3, so code 2 is not matched by any of these constants.
	 */
	public final static int STICKER_SPRITE = 0;
	public final static int STICKER_BACKGROUND = 1;
	public final static int STICKER_FOREGROUND = 3; 
}
