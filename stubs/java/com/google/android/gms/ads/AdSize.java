// Stand-in for Google Mobile Ads' AdSize.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize("320x50_mb");
    public static final AdSize SMART_BANNER = new AdSize("smart_banner");

    private final String mName;

    private AdSize(String name) {
        mName = name;
    }

    /** The size named by an ads:adSize layout attribute, or null for an unknown name. */
    static AdSize fromName(String name) {
        if ("BANNER".equals(name)) {
            return BANNER;
        }
        return "SMART_BANNER".equals(name) ? SMART_BANNER : null;
    }

    @Override
    public String toString() {
        return mName;
    }
}
