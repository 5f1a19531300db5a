/*
 * Wraps an AlbumStore parsed from the data key and digs the author out of it.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.AlbumStore;
import com.alvovan.lib.server.entities.User;

public class AuthorResponse extends BaseResponse {

    @SerializedName("data")
    private AlbumStore mAlbumStore;

    public User getAuthor() {
        // Walks album store, album, fields, then user, and any null link throws
        // NullPointerException. The toString below follows the same chain.
        return mAlbumStore.getAlbum().getFields().getUser();
    }

    @Override
    public Object getData() {
        return mAlbumStore;
    }

    @Override
    public String toString() {
        return "AuthorResponse{" +
                "mUser=" + mAlbumStore.getAlbum().getFields().getUser().toString() +
                '}';
    }
}
