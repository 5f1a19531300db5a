// Stand-in for the Facebook SDK's CallbackManager. No Facebook login screen is ever started here (no Facebook
// app or server), so no activity result is ever one of its own: login attempts end in onCancel (see LoginManager).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
