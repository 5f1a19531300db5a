// Stand-in for the Facebook SDK's AccessToken. No login ever succeeds here, so there is never a current token.
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
