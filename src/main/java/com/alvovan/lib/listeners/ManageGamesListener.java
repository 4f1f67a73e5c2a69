package com.alvovan.lib.listeners;

import com.alvovan.lib.enums.GamesState;
import com.alvovan.lib.repository.model.Game;

/**
 * The shelf of downloaded games (grid adapter and album views) reports play, edit and upload
 * through this and reads the shelf's current and previous mode from it.
 */
public interface ManageGamesListener {

    void onPlayGame(String path);

    void onEditGame(Game game);

    GamesState getGamesState();

    GamesState getPrevGamesState();

    void onShowUploadGameDialog(Game game);
}
