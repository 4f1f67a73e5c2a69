/*
 * Picks the player class for a game: a challenge player when the game's album has quiz mode on,
 * and a plain player otherwise.
 */
package com.alvovan.lib.player;

import android.content.Context;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.player.challenge.ChallengeGamePlayer;
import com.alvovan.lib.repository.model.Game;

public class GamePlayerFactory {
    public static GamePlayer buildGamePlayer(Game game, PlayGameActivity context, Context appContext) {
        // A game with no album, or one whose album has quiz mode off, gets the plain GamePlayer.
        return game.getAlbum() == null ?
                new GamePlayer(game, context, appContext) :
                game.getAlbum().isQuizModeEnabled() ?
                        new ChallengeGamePlayer(game, context, appContext) :
                        new GamePlayer(game, context, appContext);
    }
}
