/*
 * Holds one user's profile and session data as a mutable bean: names, bio, images, rank, play
 * count, unread feed counter, three token strings, a Facebook id and a permission list. Every
 * field but the permission list starts as an empty string or zero, so getters return non-null
 * values until a setter is handed null. The permission list stays null until setPermissions is
 * called.
 */
package com.alvovan.lib.repository.model;

import java.util.List;

public class Account {

    protected String username = "";
    protected String picture = "";
    protected String last_name = "";
    protected String bio = "";
    protected String cover_photo = "";
    protected Integer rank = 0;
    protected Integer plays_count = 0;
    protected String old_token = "";
    protected String first_name = "";
    protected Integer user_pk = 0;
    /**
     * Unread feed count, read and written through getUnreadedFeedsCounter and
     * setUnreadedFeedsCounter rather than accessors named after the field. The getter unboxes it
     * to int, and the setter takes an int, so null cannot be stored through it.
     */
    protected Integer feed_unread = 0;
    protected String token = "";
    protected Long facebook_id = 0l;
    protected String new_token = "";
    /**
     * No default here, unlike the other fields: callers must handle null until setPermissions has
     * run.
     */
    protected List<Permission> permissions;

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public int getUnreadedFeedsCounter() {
        return feed_unread;
    }

    public void setUnreadedFeedsCounter(int mUnreadedFeedsCounter) {
        this.feed_unread = mUnreadedFeedsCounter;
    }

    /**
     * Builds an account holding only the field defaults; each value is filled in afterwards
     * through the setters.
     */
    public Account() {

    }

    public String getPicture() {
        return picture;
    }

    /**
     * Paired with setUsername below; both use the username field despite the different spelling.
     */
    public String getUserName() {
        return username;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getBio() {
        return bio;
    }


    public String getCover_photo() {
        return cover_photo;
    }


    public Integer getRank() {
        return rank;
    }


    public Integer getPlays_count() {
        return plays_count;
    }


    public String getOld_token() {
        return old_token;
    }


    public String getFirst_name() {
        return first_name;
    }


    public Integer getUser_pk() {
        return user_pk;
    }


    public String getToken() {
        return token;
    }


    public Long getFacebook_id() {
        return facebook_id;
    }


    public String getNew_token() {
        return new_token;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public void setPicture(String picture) {
        this.picture = picture;
    }


    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }


    public void setBio(String bio) {
        this.bio = bio;
    }


    public void setCover_photo(String cover_photo) {
        this.cover_photo = cover_photo;
    }


    public void setRank(Integer rank) {
        this.rank = rank;
    }


    public void setPlays_count(Integer plays_count) {
        this.plays_count = plays_count;
    }


    public void setOld_token(String old_token) {
        this.old_token = old_token;
    }


    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }


    public void setUser_pk(Integer user_pk) {
        this.user_pk = user_pk;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public void setFacebook_id(Long facebook_id) {
        this.facebook_id = facebook_id;
    }


    public void setNew_token(String new_token) {
        this.new_token = new_token;
    }


}
