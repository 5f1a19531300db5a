package com.alvovan.lib.game.events;

/**
 * EventBus event: stop the intro of the current page.
 */
public class DisableIntroEvent {
}
