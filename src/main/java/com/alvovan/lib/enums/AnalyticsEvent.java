/*
 * Maps each analytics event or event parameter to the fixed lowercase string that is reported for
 * it, so callers pass constants instead of raw text. Constants whose names begin with PARAM_ are
 * parameter names that go with an event, and the other constants are event names. The sent string
 * is held in the constant's own field, so renaming a constant in code leaves the reported name
 * unchanged, while editing a string changes what is reported from then on.
 */
package com.alvovan.lib.enums;

/**
 * Analytics (Google Analytics / Flurry) events and event parameters; getName() is the string sent.
 */
public enum AnalyticsEvent {
    // parameters of events
    PARAM_ALBUM_ID("album_id"),
    PARAM_ALBUM_URL("album_url"),
    PARAM_USER_ID("user_id"),
    PARAM_RATE_APP_VALUE("rate_app_value"),

    // albums
    FLURRY_KEY_ALBUM_INSTALLED("album_installed"),
    FLURRY_KEY_ALBUM_EDITED("album_edited"),
    FLURRY_KEY_ALBUM_CREATED("album_created"),
    FLURRY_KEY_SEARCH_MARKET("search_market"),
    FLURRY_WEBVIEW_PLAY_BUTTON_CLICKED("webview_play_button_clicked"),
    FLURRY_WEBVIEW_BUY_GAME_CLICKED("webview_buy_game_clicked"),

    // player
    FLURRY_PLAYER_BUTTON_EXIT_WELCOME_GAME("player_button_exit_welcome_game"),
    FLURRY_PLAYER_BUTTON_MUTE("player_button_mute"),
    FLURRY_PLAYER_BUTTON_HOME("player_button_home"),
    FLURRY_PLAYER_SKIP_AUTOGAME("player_skip_autogame"),
    FLURRY_PLAYER_NEXT_AUTOGAME("player_next_autogame"),
    FLURRY_PLAYER_PLAY_STARTED("player_play_started"),
    FLURRY_PLAYER_PLAY_COMPLETED("player_play_completed"),
    FLURRY_PLAYER_PLAY_GAME_DURATION("player_play_game_duration"),
    FLURRY_PLAYER_END_SCREEN_BUTTON_LIKE("player_end_screen_button_like"),
    FLURRY_PLAYER_END_SCREEN_BUTTON_SHARE("player_end_screen_button_share"),
    FLURRY_PLAYER_BUY_ON_SAVE_GAME("player_buy_on_save_game"),

    // main screen
    FLURRY_SA_MORE_GAMES("sa_more_games"),
    FLURRY_SA_DOWNLOAD_ALVOVAN_APP("sa_download_alvovan_app"),

    // game creator
    FLURRY_GAME_CREATOR_ACTIVITY("game_creator_activity"),

    // login
    FLURRY_LOGIN_DIALOG_OPENED("login_dialog_opened"),
    FLURRY_LOGIN_WITH_USER_PASSWORD("login_with_user_password"),
    FLURRY_LOGIN_FAILED("login_failed"),
    FLURRY_LOGIN_SUCCEEDED("login_succeeded"),
    FLURRY_LOGIN_JOIN("login_join"),
    FLURRY_LOGIN_FORGOT_PASSWORD("login_forgot_password"),
    FLURRY_LOGIN_GOOGLE_SIGNIN("login_google_signin"),
    FLURRY_LOGIN_FACEBOOK_SIGNIN("login_facebook_signin"),

    // artist
    FLURRY_ARTIST_ACTIVITY("artist_activity"),
    FLURRY_ARTIST_STICKERS_PRESSED("artist_stickers_pressed"),
    FLURRY_ARTIST_CAMERA_PRESSED("artist_camera_pressed"),
    FLURRY_ARTIST_TEXT_PRESSED("artist_text_pressed"),
    FLURRY_ARTIST_GALLERY_PRESSED("artist_gallery_pressed"),
    FLURRY_ARTIST_WEB_SEARCH_PRESSED("artist_web_search_pressed"),
    FLURRY_ARTIST_SHARE_IMAGE_PRESSED("artist_share_image_pressed"),
    FLURRY_ARTIST_GUIDE_PRESSED("artist_guide_pressed"),
    FLURRY_ARTIST_DONE_PRESSED("artist_done_pressed"),
    FLURRY_ARTIST_BUY_STICKER_PRESSED("artist_buy_sticker_pressed"),

    // rate us and share dialogs
    FLURRY_RATE_US_DIALOG("rate_us_dialog"),
    FLURRY_RATE_US_DIALOG_ON_PLAY("rate_us_dialog_on_play"),
    FLURRY_RATE_APP_PRESSED("rate_app_pressed"),
    FLURRY_SHARE_GAME_DIALOG("share_game_dialog"),
    FLURRY_SHARE_GAME_BY_SMS_PRESSED("share_game_by_sms_pressed"),
    FLURRY_SHARE_GAME_BY_NATIVE_PRESSED("share_game_by_native_pressed"),
    FLURRY_SHARE_TINY_TAP_APP_DIALOG("share_app_dialog"),
    FLURRY_SHARE_ALVOVAN_BY_SMS_PRESSED("share_alvovan_by_sms_pressed"),
    FLURRY_SHARE_ALVOVAN_BY_NATIVE_PRESSED("share_alvovan_by_native_pressed");

    /**
     * Set once by the constructor and never changed, so each constant always reports the same
     * string.
     */
    private final String mName;

    AnalyticsEvent(String name) {
        mName = name;
    }

    /**
     * Use this rather than name(): PARAM_ALBUM_ID.name() is "PARAM_ALBUM_ID", while getName()
     * gives "album_id".
     */
    public String getName() {
        return mName;
    }
}
