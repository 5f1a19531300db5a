// Stand-in for Google Play services' com.google.android.gms.plus.Plus (Google+ sign-in); a client never connects here.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final class PlusOptions {
        private PlusOptions() {
        }
    }

    public interface People {
        Person getCurrentPerson(GoogleApiClient googleApiClient);
    }

    public interface Account {
        String getAccountName(GoogleApiClient googleApiClient);

        void clearDefaultAccount(GoogleApiClient googleApiClient);
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            return null;
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            return null;
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
        }
    };

    private Plus() {
    }

    private static void checkConnected(GoogleApiClient googleApiClient) {
        // The GoogleApiClient stub's isConnected() is always false, so every PeopleApi and
        // AccountApi call throws here.
        if (!googleApiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
    }
}
