/*
 * Gson model of an album description reply. Gson fills fields whose names match the JSON keys, so
 * the snake_case names are part of the format and must not be renamed. albumId is the exception
 * and is read from the key pk. The two top-level getters read through data.album.fields.
 */
package com.alvovan.lib.server;

import com.google.gson.annotations.SerializedName;

public class DescriptionResponse {

    /**
     * Nothing here checks for a missing level: if data, album or fields is absent from the reply,
     * a NullPointerException is thrown.
     */
    public String getDescription() {
        return data.album.fields.description;
    }

    /**
     * Follows the same path with the same failure on missing levels, returning the fields' hash
     * value.
     */
    public String getHashLinkSuffix() {
        return data.album.fields.hash;
    }

    public Data data;

    public static class Data {

        public String getAppleProductId() {
            return apple_product_id;
        }

        public void setAppleProductId(String appleProductId) {
            this.apple_product_id = appleProductId;
        }

        /**
         * Maps the JSON key pk to this field; id below is read from the key id, a separate value.
         */
        @SerializedName("pk")
        public Long albumId;

        public static class Fields {
            public Author author;

            public String description;
            public String hash;
            public String origin_id;
            public String share_image;
            public String unique_id;
            public String version;
        }

        public boolean editable;
        public Long id;
        public boolean is_free;
        public boolean is_public;
        public Long likes_count;
        public Long play_count;
        /**
         * price is a primitive float, so a missing key leaves 0 rather than null, unlike the Long
         * counters beside it; the primitive booleans likewise default to false.
         */
        public float price;
        public Long rank;
        public boolean show_fullscreen_ads;
        public boolean show_in_game_ads;

        public Album album;
        public String apple_product_id;

        /**
         * Holds the album's own pk as an Integer next to its fields. This is separate from
         * Data.albumId, a Long read from Data's pk key.
         */
        public static class Album {
            public Integer pk;
            public Fields fields;
        }

        /**
         * Gson reads the reply straight into these private fields. The accessors use camel-case
         * names over the snake_case fields, so the JSON keys follow the field names, not the
         * accessors.
         */
        public static class Author {

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getPicture() {
                return picture;
            }

            public void setPicture(String picture) {
                this.picture = picture;
            }

            public String getLastName() {
                return last_name;
            }

            public void setLastName(String lastName) {
                this.last_name = lastName;
            }

            public String getBio() {
                return bio;
            }

            public void setBio(String bio) {
                this.bio = bio;
            }

            public String getCoverPhoto() {
                return cover_photo;
            }

            public void setCoverPhoto(String coverPhoto) {
                this.cover_photo = coverPhoto;
            }

            public String getUserType() {
                return user_type;
            }

            public void setUserType(String userType) {
                this.user_type = userType;
            }

            public Long getRank() {
                return rank;
            }

            public void setRank(Long rank) {
                this.rank = rank;
            }

            public Long getPlaysCount() {
                return plays_count;
            }

            public void setPlaysCount(Long playsCount) {
                this.plays_count = playsCount;
            }

            public boolean isCertified() {
                return certified;
            }

            public void setCertified(boolean certified) {
                this.certified = certified;
            }

            public String getFirstName() {
                return first_name;
            }

            public void setFirstName(String firstName) {
                this.first_name = firstName;
            }

            public Long getUserPk() {
                return user_pk;
            }

            public void setUserPk(Long userPk) {
                this.user_pk = userPk;
            }

            public Long getFacebookDd() {
                return facebook_id;
            }

            public void setFacebookDd(Long facebookDd) {
                this.facebook_id = facebookDd;
            }

            public boolean isFollowed() {
                return is_followed;
            }

            public void setIsFollowed(boolean isFollowed) {
                this.is_followed = isFollowed;
            }

            private String username;
            private String picture;
            private String last_name;
            private String bio;
            private String cover_photo;
            private String user_type;
            private Long rank;
            private Long plays_count;
            private boolean certified;
            private String first_name;
            public Long user_pk;
            private Long facebook_id;
            /**
             * Stays false when the key is missing from the reply.
             */
            private boolean is_followed = false;
        }
    }
}
