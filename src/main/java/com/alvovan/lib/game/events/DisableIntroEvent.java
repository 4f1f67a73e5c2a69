package com.alvovan.lib.game.events;

/**
 * Asks the player to stop the intro audio.
 */
public class DisableIntroEvent {
}
