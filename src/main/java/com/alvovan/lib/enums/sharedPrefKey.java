/*
 * Holds the fixed string keys under which app settings are stored, so every read and write of a
 * setting uses the same key.
 */
package com.alvovan.lib.enums;

/**
 * Keys of the values kept through SharedPrefManager; getValue() is the preference key.
 */
public enum sharedPrefKey {
    PUBLISH_OPTIONS_RESPONSE("publish_options_response"),
    FORCE_CLOSE_APP("force_close_app"),
    CLOSE_FACEBOOK_SESSION("close_facebook_session"),
    DISCONNECT_FROM_GOOGLE_PLUS("disconnect_from_google_plus"),
    GCM_REGISTRATION_ID("gcm_registration_id"),
    APP_VERSION("app_version"),
    IS_PRO("is_pro"),
    RATED_THE_APP_ALREADY("rated_the_app_already");

    private final String mValue;

    sharedPrefKey(String value) {
        mValue = value;
    }

    /**
     * IS_PRO gives "is_pro". Changing a string here means values saved under the old key are no
     * longer found.
     */
    public String getValue() {
        return mValue;
    }
}
