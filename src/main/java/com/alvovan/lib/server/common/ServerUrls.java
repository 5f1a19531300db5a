/*
 * Holds the server endpoints as string constants, each built at class load by concatenating a
 * plain-HTTP or HTTPS base with path pieces. Constants containing %s are templates meant for
 * String.format with one id.
 */
package com.alvovan.lib.server.common;

public class ServerUrls {

    public static final String FEEDBACK_URL = "http://feedback.playhub.example/";
    public static final String ALBUMS_STORE_MIDFIX= "albumStore/";
    public static final String SERVER_BASE_URL = "http://www.playhub.example/";
    public static final String GAMES_MIDFIX = "games/";
    public static final String ALBUM = "album/";
    /**
     * Album links use the plain-HTTP base, so this gives base + games/albumStore/, while the hash
     * prefix below stops at base + games/.
     */
    public static final String ALBUM_LINK_PREFIX = SERVER_BASE_URL + GAMES_MIDFIX + ALBUMS_STORE_MIDFIX;
    public static final String ALBUM_HASH_LINK_PREFIX = SERVER_BASE_URL + GAMES_MIDFIX;
    public static final String SECURED_SERVER_BASE_URL = "https://www.playhub.example/";
    public static final String COMMUNITY_API_SUFFIX = "community/api/";
    /**
     * Facebook connect sits under games/ on the secured base, whereas the Google connect and GCM
     * registration URLs sit under community/api/.
     */
    public static final String FACEBOOK_CONNECT_SUFFIX = GAMES_MIDFIX + "facebookConnect/";
    public static final String GOOGLE_CONNECT_SUFFIX = "google_connect/";
    public static final String REGISTER_GCM_SUFFIX = "gcm/register/";
    public static final String FACEBOOK_CONNECT_REQUEST_URL = SECURED_SERVER_BASE_URL + FACEBOOK_CONNECT_SUFFIX;
    public static final String GOOGLE_CONNECT_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + GOOGLE_CONNECT_SUFFIX;
    public static final String REGISTER_GCM_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + REGISTER_GCM_SUFFIX;
    /**
     * Template example: String.format(LIKE_ALBUM_URL, "42") yields the secured base followed by
     * community/api/album/42/like.
     */
    public static final String LIKE_ALBUM_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "album/%s/like";
    public static final String LOGIN_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "login";
    /**
     * The %s here is the album store id, sent as a query parameter together with light=1 rather
     * than as a path segment.
     */
    public static final String GET_AUTHOR_OF_A_GAME = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "album/?album_store_id=%s&light=1";
    public static final String GET_USER_ORDINATED_DATA_ON_GAME = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "album/%s/liked";
    public static final String LOGOUT_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "logout";
    public static final String ALVOVAN_FB_URL = "https://www.facebook.com/playhubpage";
    public static final String ALVOVAN_FB_PROFILE_ID = "playhubpage";
    public static final String FOLLOW_AUTHOR_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "profile/%s/follow";
    public static final String STICKER_REQUEST_URL = SECURED_SERVER_BASE_URL + "store/api/stickers/";
    public static final String GET_PROFILE_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "profile/";
    /**
     * These two suffixes are bare path words with no base prepended, unlike the full URLs above.
     */
    public static final String TERMS_AND_CONDITIONS_SUFFIX = "terms";
    public static final String PRIVACY_POLICY_SUFFIX = "privacy";


}
