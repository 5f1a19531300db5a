/*
 * Gson target for a user JSON object, with names, picture and user_pk read through getters.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Author of a game, as the album-store answer gives it (album.fields.user).
 */
public class User {
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("picture")
    private String mPicture;
    /**
     * Boxed, so getUserPk returns null when user_pk is absent.
     */
    @SerializedName("user_pk")
    private Long mUserPk;

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPicture() {
        return mPicture;
    }

    public Long getUserPk() {
        return mUserPk;
    }
}
