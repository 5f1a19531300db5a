package com.alvovan.lib.enums;

/**
 * Which guide UiManager.showGuide opens: the welcome guide or the artist guide.
 */
public enum GuideType {
    /**
     * GuideActivity shows the welcome pages for this and for null.
     */
    TYPE_WELCOME,
    TYPE_ARTIST
}
