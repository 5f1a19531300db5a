/*
 * Shared constants for deep-link prefixes, the store link, broadcast and saved-state keys,
 * threshold counts and menu indices. Each deep-link prefix is DEEP_LINK_SCHEMA followed by "://",
 * a path word and a trailing slash, so text appended to it becomes the last path segment. All
 * values are compile-time constants, except the two folder names.
 */
package com.alvovan.lib.common;

public class Params {

	public static final String DEEP_LINK_SCHEMA = "it.alvovan";
	public static final String DEEP_LINK_ARTIST_SEARCH_SCHEMA = DEEP_LINK_SCHEMA
			+ "://web_search/";
	public static final String DEEP_LINK_PLAY_SCHEMA = DEEP_LINK_SCHEMA
			+ "://appstore_popup/";
	public static final String DEEP_MARKET_SEARCH_SCHEMA = DEEP_LINK_SCHEMA
			+ "://market_search/";
	public static final String DEEP_LINK_NEWS_SCHEMA = DEEP_LINK_SCHEMA + "://news/";
	public static final String DEEP_LINK_INVITE_SCHEMA = DEEP_LINK_SCHEMA
			+ "://invite/";
	public static final String DEEP_LINK_HTTP_PATH_PREFIX = "/application";
	public static final String DEEP_LINK_HTTP_HOST = "www.deeplink.example";

	public static final String OUTER_LINK_SCHEMA = "safari";

	public static final String MAIN_PACKAGE_NAME = "it.alvovan.market";
	/**
	 * The prefix ends in "id=", so appending a package name such as MAIN_PACKAGE_NAME gives a
	 * complete store details address.
	 */
	public static final String GOOGLE_PLAY_SEARCH_PREFIX = "https://play.google.com/store/apps/details?id=";

	public static final String ALBUM_PREFIX_ON_SERVER = "AndroidGame";
	public static final String CONTEXT_PREFIX = "context";

	/**
	 * The prefix ends with a slash and GET_PROFILE_IMAGE_SUFFIX starts with one, so an id placed
	 * between them is cleanly separated on both sides.
	 */
	public static final String FB_GRAPH_API_PREFIX = "http://graph.facebook.com/";
	public static final String GET_PROFILE_IMAGE_SUFFIX = "/picture?type=large";
	public static final String LOCAL_BROAD_CAST_REFRESH_PROFILE = "refreshProfile";
	public static final String LOGOUT_BROADCAST_KEY = "logout_broadcast_key";
	public static final String OPEN_LOGIN_POPOVER_KEY = "open_login_popover";
	public static final String SHOW_NEWS_KEY = "show_news_popover";
	public static final String NEWS_URL = "news_url";
	public static final String AUTO_DOWNLOADED_GAMES_MAP_STATE_KEY = "auto_downloaded_games_map";
	public static final String ARTIST_SEARCH_KEY = "ARTIST_SEARCH_KEY";
	public static final String GAME_STORE_PK = "game_store_pk";
	public static final String GAME_PATH = "game_app_path";
	public static final int GAMES_THRESHOLD_FOR_SHOWING_LOGIN = 5;
	public static final int GAMES_THRESHOLD_FOR_SHOWING_RATE_US = 7;
	public static final int MIN_DIGITS_OF_PASSWORD = 6;
	public static final String PLAY_FOREVER_MODE_STATE_KEY = "play_forever_mode_state";
	/**
	 * Not final, so these two folder names can be reassigned at runtime, and every reader sees the
	 * change.
	 */
	public static String ALVOVAN_FOLDER_NAME = "AlvoVan";
	public static String ALVOVAN_TEMP_FOLDER_NAME = "AlvovanTemp";

	public static final String SHARED_PREF_KEY_ACCOUNT = "Account";

	/*
	 * menu items
	 */
	public static final int MENU_ITEM_CREATOR = 0;
	/**
	 * With the creator entry at 0, the menu indices run consecutively from 0 to 3.
	 */
	public static final int MENU_ITEM_MARKET = 1;
	public static final int MENU_ITEM_USER_FEED = 2;
	public static final int MENU_ITEM_USER_PROFILE = 3;
	
}
