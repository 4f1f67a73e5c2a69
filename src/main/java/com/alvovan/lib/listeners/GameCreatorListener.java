package com.alvovan.lib.listeners;

/**
 * Told when the "create a game" cell of the games grid is tapped.
 */
public interface GameCreatorListener {
    void onGameCreatorClicked();
}
