/*
 * Routes a server error string: the bad-token code posts a token refresh request on the default
 * EventBus, and any other value is only logged.
 */
package com.alvovan.lib.server;

import com.immersion.content.Log;
import com.alvovan.lib.game.events.AskRefreshToken;

import de.greenrobot.event.EventBus;

public class ErrorHandler {

    public static void handleError(String error) {
        switch (error) {
            case ErrorResponses.BAD_TOKEN:
                EventBus.getDefault().post(new AskRefreshToken());
                break;
            default:
                Log.e("AlvoVanResult", "Unknown error");
                break;
        }
    }

}
