package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Album-store record of a game: album, its fields, and the user who made it.
 */
public class AlbumStore {
    @SerializedName("album")
    private Album mAlbum;

    public Album getAlbum() {
        return mAlbum;
    }

    public static class Album {
        @SerializedName("fields")
        private Fields mFields;

        public Fields getFields() {
            return mFields;
        }
    }

    public static class Fields {
        @SerializedName("user")
        private User mUser;

        public User getUser() {
            return mUser;
        }
    }
}
