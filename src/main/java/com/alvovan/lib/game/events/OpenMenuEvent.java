package com.alvovan.lib.game.events;

/**
 * EventBus event: the in-game menu is being opened.
 */
public class OpenMenuEvent {
}
