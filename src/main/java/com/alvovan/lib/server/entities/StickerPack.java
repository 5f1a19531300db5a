package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A sticker pack of the Artist: free or sold under a product id, with its thumbnail and stickers.
 */
public class StickerPack {
    @SerializedName("pk")
    private int mPk;
    @SerializedName("is_free")
    private boolean mIsFree;
    @SerializedName("apple_product_id")
    private String mAppleProductId;
    @SerializedName("thumbnail")
    private String mThumbnail;
    @SerializedName("stickers")
    private List<Sticker> mStickerList;

    public int getPk() {
        return mPk;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public String getAppleProductId() {
        return mAppleProductId;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public List<Sticker> getStickerList() {
        return mStickerList;
    }
}
