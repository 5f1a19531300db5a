package com.alvovan.lib.server.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login POST: the user name (or e-mail) and the password.
 */
public class LoginRequest {
    @SerializedName("auth")
    private String mUserName;
    @SerializedName("password")
    private String mPassword;

    public LoginRequest(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }
}
