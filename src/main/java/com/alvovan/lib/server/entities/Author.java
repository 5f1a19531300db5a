/*
 * Describes a user profile as it arrives in server JSON. Gson fills it through the SerializedName
 * keys, which map the server's snake_case keys onto the m-prefixed fields. The class holds no
 * logic beyond plain getters and setters, so each value is exactly what the server sent or what a
 * setter last stored.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class Author {
    /**
     * The fields are protected so subclasses can read them directly, and a String field stays null
     * when its key is missing from the JSON.
     */
    @SerializedName("username")
    protected String mUsername;
    @SerializedName("picture")
    protected String mPicture;
    @SerializedName("last_name")
    protected String mLastName;
    @SerializedName("first_name")
    protected String mFirstName;
    @SerializedName("bio")
    protected String mBio;
    @SerializedName("cover_photo")
    protected String mCoverPhoto;
    @SerializedName("user_type")
    protected String mUserType;
    /**
     * The primary key and Facebook id are kept as strings, so they are stored and passed on as
     * text rather than as numbers.
     */
    @SerializedName("user_pk")
    protected String mUserPk;
    @SerializedName("facebook_id")
    protected String mFacebookId;
    /**
     * Rank, plays count and certified are primitives, so a missing key leaves rank and plays count
     * at 0 and certified at false. A value of 0 therefore cannot be told apart from an absent one.
     */
    @SerializedName("rank")
    protected int mRank;
    @SerializedName("plays_count")
    protected int mPlaysCount;
    @SerializedName("certified")
    protected boolean mCertified;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public String getCoverPhoto() {
        return mCoverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        mCoverPhoto = coverPhoto;
    }

    public String getUserType() {
        return mUserType;
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public String getUserPk() {
        return mUserPk;
    }

    public void setUserPk(String userPk) {
        mUserPk = userPk;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getPlaysCount() {
        return mPlaysCount;
    }

    public void setPlaysCount(int playsCount) {
        mPlaysCount = playsCount;
    }

    public boolean isCertified() {
        return mCertified;
    }

    public void setCertified(boolean certified) {
        mCertified = certified;
    }

    @Override
    public String toString() {
        // Lists every field, including nulls, for logging. Names and bio appear in full, so the
        // output carries the user's personal details.
        return "Author{" +
                "mUsername='" + mUsername + '\'' +
                ", mPicture='" + mPicture + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mBio='" + mBio + '\'' +
                ", mCoverPhoto='" + mCoverPhoto + '\'' +
                ", mUserType='" + mUserType + '\'' +
                ", mUserPk='" + mUserPk + '\'' +
                ", mFacebookId='" + mFacebookId + '\'' +
                ", mRank=" + mRank +
                ", mPlaysCount=" + mPlaysCount +
                ", mCertified=" + mCertified +
                '}';
    }
}
