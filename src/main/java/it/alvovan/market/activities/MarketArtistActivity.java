/*
 * Fits the shared artist screen to this app by returning its game creator and main activity
 * classes, plus a new MarketQuestionDialog on each call.
 */
package it.alvovan.market.activities;

import android.annotation.SuppressLint;

import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.dialogs.QuestionDialog;

import it.alvovan.market.popups.MarketQuestionDialog;

@SuppressLint("NewApi")
public class MarketArtistActivity extends ArtistActivity {

    private final static String TAG = "MarketArtistActivity";

    @Override
    protected Class<? extends BaseActivity> getGameCreatorActivityClass() {
        return MarketGameCreatorActivity.class;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MarketMainActivity.class;
    }

    @Override
    protected QuestionDialog getQuestionDialog() {
        return new MarketQuestionDialog();
    }
}
