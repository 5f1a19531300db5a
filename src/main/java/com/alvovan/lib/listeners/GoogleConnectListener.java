package com.alvovan.lib.listeners;

import com.google.android.gms.plus.model.people.Person;

/**
 * Callbacks of the Google+ sign-in: the signed-in person with the account's e-mail, or the sign-out.
 */
public interface GoogleConnectListener {
    /**
     * The account's e-mail comes separately from the Person object.
     */
    void onGoogleSignIn(Person person, String email);

    void onGoogleSignOut();
}
