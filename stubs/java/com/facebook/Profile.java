// Stand-in for the Facebook SDK's Profile. No login ever succeeds here, so there is never a current profile.
package com.facebook;

public final class Profile {

    private final String mFirstName;

    public Profile(String firstName) {
        mFirstName = firstName;
    }

    public String getFirstName() {
        return mFirstName;
    }
}
