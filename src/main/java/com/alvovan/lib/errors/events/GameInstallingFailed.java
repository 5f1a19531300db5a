package com.alvovan.lib.errors.events;

/**
 * EventBus event: a downloaded game could not be installed.
 */
public class GameInstallingFailed {
}
