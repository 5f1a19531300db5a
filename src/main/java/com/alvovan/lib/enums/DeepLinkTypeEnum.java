package com.alvovan.lib.enums;

import com.alvovan.lib.ArtistScreen;
import com.alvovan.lib.MainActivity;

/**
 * Action of an it.alvovan:// deep link; the constant's name is the link's host in upper case
 * (it.alvovan://market_search/... is MARKET_SEARCH). getDestinationClass() names the activity
 * the link opens, or is null for links handled in place (web view dialog, login, share...).
 */
public enum DeepLinkTypeEnum {
    PLAY(MainActivity.class),
    ALBUM,
    ALBUMSTORE,
    PROFILE,
    LOGIN,
    LOGOUT,
    MARKET_SEARCH,
    CREATION_PACK(ArtistScreen.class),
    WEB_SEARCH(ArtistScreen.class),
    NEWS,
    APPSTORE_POPUP,
    IN_APP_PURCHASE,
    INVITE,
    REFRESH_PROFILE,
    NON_DEEPLINK;

    private final String mDestinationClass;

    DeepLinkTypeEnum() {
        mDestinationClass = null;
    }

    DeepLinkTypeEnum(Class<?> destinationClass) {
        mDestinationClass = destinationClass.getName();
    }

    public String getDestinationClass() {
        return mDestinationClass;
    }
}
