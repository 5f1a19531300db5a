package com.alvovan.lib.enums;

/**
 * Extensions of the image files the app saves; getValue() is the extension without the dot.
 */
public enum ImageExtensionsEnum {
    JPG("jpg");

    private final String mValue;

    ImageExtensionsEnum(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
