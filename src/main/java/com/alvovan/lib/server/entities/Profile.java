/*
 * Gson target for the profile JSON: each field is filled from the key named in its annotation, and
 * the getters return the values as read. isAlbumLiked checks an album id against the liked_albums
 * list.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Profile of the logged-in user as the server gives it (RequestsManager copies it into an Account),
 * with the store ids of the albums the user liked.
 */
public class Profile {
    @SerializedName("username")
    private String mUserName;
    @SerializedName("picture")
    private String mPicture;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("bio")
    private String mBio;
    @SerializedName("cover_photo")
    private String mCoverPhoto;
    /**
     * Boxed, so getRank returns null when the key is absent.
     */
    @SerializedName("rank")
    private Integer mRank;
    /**
     * Primitive, so it reads 0 when the key is absent.
     */
    @SerializedName("plays_count")
    private long mPlaysCount;
    /**
     * Primitive: 0 when the key is absent.
     */
    @SerializedName("user_pk")
    private long mUserPk;
    /**
     * Boxed: null when the key is absent.
     */
    @SerializedName("facebook_id")
    private Long mFacebookId;
    @SerializedName("token")
    private String mToken;
    @SerializedName("old_token")
    private String mOldToken;
    @SerializedName("new_token")
    private String mNewToken;
    @SerializedName("liked_albums")
    private List<String> mLikedAlbums;

    /**
     * False when the list is absent; ids are compared with equals, so the case must match exactly.
     */
    public boolean isAlbumLiked(String albumId) {
        return mLikedAlbums != null && mLikedAlbums.contains(albumId);
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPicture() {
        return mPicture;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getBio() {
        return mBio;
    }

    public String getCoverPhoto() {
        return mCoverPhoto;
    }

    public Integer getRank() {
        return mRank;
    }

    public long getPlaysCount() {
        return mPlaysCount;
    }

    public long getUserPk() {
        return mUserPk;
    }

    public Long getFacebookId() {
        return mFacebookId;
    }

    public String getToken() {
        return mToken;
    }

    public String getOldToken() {
        return mOldToken;
    }

    public String getNewToken() {
        return mNewToken;
    }
}
