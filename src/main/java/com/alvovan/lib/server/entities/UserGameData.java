/*
 * Carries the current user's relation to one game: whether they liked it and whether they follow
 * its author, read from the liked and followed keys.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class UserGameData {

    @SerializedName("liked")
    protected boolean mIsLiked;
    @SerializedName("followed")
    protected boolean mAuthorFollowed;


    /**
     * A missing key leaves the flag false, the same as an explicit false from the server.
     */
    public boolean isLiked() {
        return mIsLiked;
    }

    public void setLiked(boolean isLiked) {
        this.mIsLiked = isLiked;
    }

    public boolean isAuthorFollowed() {
        return mAuthorFollowed;
    }

    public void setAuthorFollowed(boolean authorFollowed) {
        this.mAuthorFollowed = authorFollowed;
    }

    @Override
    public String toString() {
        return "UserGameData{" +
                "mIsLiked=" + mIsLiked +
                ", mAuthorFollowed=" + mAuthorFollowed +
                '}';
    }
}
