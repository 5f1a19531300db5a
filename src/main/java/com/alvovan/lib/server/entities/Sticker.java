/*
 * Holds one sticker's data as Gson parses it from server JSON. It is read-only, with getters but
 * no setters.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class Sticker {

    @SerializedName("thumbnail")
    private String mThumbnail;
    @SerializedName("type")
    private int mType;
    @SerializedName("name")
    private String mName;
    /**
     * The id is a boxed Integer, so a missing key leaves it null.
     */
    @SerializedName("id")
    private Integer mId;
    @SerializedName("sprite")
    private String mSprite;

    public String getThumbnail() {
        return mThumbnail;
    }

    public int getType() {
        return mType;
    }

    public int getId() {
        // Auto-unboxing means this throws NullPointerException if the JSON had no id, rather than
        // returning 0.
        return mId;
    }
    /**
     * this is the name of the sticker
     */
    public String getName() {
        return mName;
    }

    public String getSprite() {
        return mSprite;
    }

    @Override
    public String toString() {
        return "Sticker{" +
                "mThumbnail='" + mThumbnail + '\'' +
                ", mType=" + mType +
                ", mName='" + mName + '\'' +
                ", mId='" + mId + '\'' +
                ", mSprite='" + mSprite + '\'' +
                '}';
    }
}
