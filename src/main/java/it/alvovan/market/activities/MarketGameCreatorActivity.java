/*
 * Fits the shared game creator to this app by naming its main, play and artist activities and
 * supplying a new MarketQuestionDialog on each call. goPlay opens a game path in
 * MarketPlayGameActivity.
 */
package it.alvovan.market.activities;

import android.content.Intent;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.dialogs.QuestionDialog;

import it.alvovan.market.popups.MarketQuestionDialog;

public class MarketGameCreatorActivity extends GameCreatorActivity {
    public final static short CODE = 12349;

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MarketMainActivity.class;
    }

    @Override
    protected Class<? extends PlayGameActivity> playActivityClass() {
        return MarketPlayGameActivity.class;
    }

    @Override
    protected Class<? extends BaseActivity> getArtistActivityClass() {
        return MarketArtistActivity.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected QuestionDialog getQuestionDialog() {
        return new MarketQuestionDialog();
    }

    @Override
    protected void goPlay(String path) {
        Intent intent = new Intent(this, MarketPlayGameActivity.class);
        // Same "GAME_PATH" key that MarketPlayGameActivity puts when it relaunches itself.
        intent.putExtra("GAME_PATH", path);
        // If a player is already in the task, the activities above it are cleared instead of
        // another player being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1);
    }
}
