package com.alvovan.lib.game.events;

/**
 * EventBus event: the server answered "bad token", the login token has to be refreshed.
 */
public class AskRefreshToken {
}
