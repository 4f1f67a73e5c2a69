package com.alvovan.lib.game.events;

/**
 * Posted when the player's page menu opens.
 */
public class OpenMenuEvent {
}
