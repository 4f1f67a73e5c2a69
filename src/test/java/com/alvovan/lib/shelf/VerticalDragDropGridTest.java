package com.alvovan.lib.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutableGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.alvovan.creator.R;
import it.alvovan.market.activities.MarketGameCreatorActivity;

/**
 * The creator's page grid (a VerticalDragDropGrid over the creator's GameCreatorGridAdapter) and its
 * default music, on a saved two-page quiz game opened in the creator as the shelf opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class VerticalDragDropGridTest {

    private MarketGameCreatorActivity mCreator;
    private VerticalDragDropGrid mScroll;

    private void openCreator() throws Exception {
        MutableGame game = MutableGameTest.newSavedGame("Two pages");
        game.getAlbum().addPhotoFromBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        game.buildExtendedInfo(true, 60.0, 3, true);
        game.save(RuntimeEnvironment.getApplication());
        assertTrue(Repository.getInstance().createOrUpdateGame(game.getPath()));
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), MarketGameCreatorActivity.class)
                .putExtra(MarketGameCreatorActivity.GAME_TO_EDIT, game.getPath());
        mCreator = Robolectric.buildActivity(MarketGameCreatorActivity.class, edit).setup().get();
        mScroll = mCreator.findViewById(R.id.movable_grid);
        AppServer.await(() -> mScroll.grid.getChildren().size() == 3 && mScroll.grid.getChildren().get(2).getWidth() > 0);
    }

    /** The cells' tags as the adapter built them from the game: its pages, then "add photo". */
    private List<Object> cells() {
        List<Object> tags = new ArrayList<>();
        for (View cell : mScroll.grid.getChildren()) tags.add(((GameCreatorGridAdapter.PhotoViewWrapper) cell.getTag()).tag);
        return tags;
    }

    /** A touch on the window at the middle of a cell, shifted by dx cell widths. */
    private void touch(int action, long down, View cell, float dx) {
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        float x = at[0] + cell.getWidth() * (0.5f + dx), y = at[1] + cell.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mCreator.getWindow().getDecorView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageHeldAndDraggedLandsWhereItIsDroppedAndAddPhotoStaysLast() throws Exception {
        openCreator();
        List<Object> before = cells();
        View first = mScroll.grid.getChildren().get(0);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, first, 0);
        // held until the long press picks it up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // over the second page, then on over "add photo" (which stays), and dropped there
        touch(MotionEvent.ACTION_MOVE, down, first, 0.2f);
        touch(MotionEvent.ACTION_MOVE, down, first, 1f);
        touch(MotionEvent.ACTION_MOVE, down, first, 2f);
        touch(MotionEvent.ACTION_UP, down, first, 2f);

        // the cells rebuilt from the game, as the creator refreshes its grid
        mScroll.notifyDataSetChanged();
        assertEquals(Arrays.asList(before.get(1), before.get(0), GameCreatorGridAdapter.ADD_PHOTO_TAG), cells());
    }

    @Test
    public void aTapOnAPageOpensItAndATapBesideTheCellsDoesNothing() throws Exception {
        openCreator();
        // beside "add photo", in the row's empty fourth column: no artist, no page
        View add = mScroll.grid.getChildren().get(2);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, add, 1);
        touch(MotionEvent.ACTION_UP, down, add, 1);
        assertTrue(mScroll.isEnabled());
        assertNull(shadowOf(mCreator).getNextStartedActivity());

        View first = mScroll.grid.getChildren().get(0);
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, first, 0);
        touch(MotionEvent.ACTION_UP, down, first, 0);
        // the page's reading opens over the grid, which takes no taps meanwhile
        assertFalse(mScroll.isEnabled());
    }

    @Test
    public void theCreatorsDefaultMusicForAQuizIsAnAssetThatOpens() throws Exception {
        openCreator();
        BackgroundMusic.MusicFile music = mCreator.getDefaultBackgroundMusic();
        assertNotNull(music);
        assertEquals("Cuckoo to You", music.getTitle());
        assertTrue(mCreator.getAssets().openFd(music.getPath()).getLength() > 0);
    }
}
