package com.alvovan.lib.utils;

import android.graphics.Bitmap;

import com.alvovan.lib.enums.ImageExtensionsEnum;

/**
 * Formats of the images the app saves: photos as jpg, images that need transparency as png.
 */
public class Settings {

    private static final String OPACITY_IMAGE_EXTENSION = "png";

    public static String getImageExtension() {
        return ImageExtensionsEnum.JPG.getValue();
    }

    public static Bitmap.CompressFormat getCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
    }

    public static String getOpacityImageExtension() {
        return OPACITY_IMAGE_EXTENSION;
    }

    public static Bitmap.CompressFormat getOpacityCompressFormat() {
        return Bitmap.CompressFormat.PNG;
    }
}
