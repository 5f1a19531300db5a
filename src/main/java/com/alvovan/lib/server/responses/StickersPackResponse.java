/*
 * Sticker pack reply whose data key is a JSON array parsed into a list of StickerPack.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

public class StickersPackResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<StickerPack> mStickerPackList;

    @Override
    public Object getData() {
        return mStickerPackList;
    }

    /**
     * Returns the response's own list, so changes made by the caller are also seen through
     * getData. It is null when the data key was absent.
     */
    public ArrayList<StickerPack> getStickerPackList() {
        return mStickerPackList;
    }

    @Override
    public String toString() {
        return super.toString() + " StickersPackResponse{" +
                "mStickerPackList=" + mStickerPackList +
                '}';
    }
}
