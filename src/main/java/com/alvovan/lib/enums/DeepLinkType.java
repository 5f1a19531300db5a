package com.alvovan.lib.enums;

/**
 * Where a link handled by DeepLinksManager comes from: a web view inside the app (INTERNAL)
 * or an intent from outside the app (EXTERNAL, the main activity has to be opened first).
 */
public enum DeepLinkType {
    INTERNAL,
    EXTERNAL
}
