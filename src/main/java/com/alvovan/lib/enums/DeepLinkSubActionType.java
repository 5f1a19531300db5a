package com.alvovan.lib.enums;

/**
 * Sub-action of an it.alvovan://in_app_purchase/ link. getDeepLinkValue() is the path segment that names
 * the sub-action; getDeepLinkSubActionValueOriginal() is the value the parsed link carried with it
 * (the product SKU), set by the parser.
 */
public enum DeepLinkSubActionType {
    IN_APP_PURCHASE_ALREADY_COMPLETED("already_completed"),
    IN_APP_SUBSCRIPTION("subscription"),
    IN_APP_REMOVE_ADS_PURCHASE("remove_ads"),
    IN_APP_PURCHASE("purchase");

    private final String mDeepLinkValue;
    private String mDeepLinkSubActionValueOriginal;

    DeepLinkSubActionType(String deepLinkValue) {
        mDeepLinkValue = deepLinkValue;
    }

    public String getDeepLinkValue() {
        return mDeepLinkValue;
    }

    public String getDeepLinkSubActionValueOriginal() {
        return mDeepLinkSubActionValueOriginal;
    }

    public void setDeepLinkSubActionValueOriginal(String value) {
        mDeepLinkSubActionValueOriginal = value;
    }
}
