/*
 * Builds a one-page game through the creator's mutable model, saves it, and checks that Repository
 * reads it back as a Game. newSavedGame is the shared builder, and VerticalDragDropGridTest calls
 * it too, so it asserts the readiness rule as it goes. The second test stores a traced puzzle
 * shape. It then reads the points back, after the loaded photo has been prepared asynchronously.
 */
package com.alvovan.lib.repository.model.mutable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The creator's game: a new game gets a page from a picture and a reading activity, is saved to
 * the games folder and loads again as a game the player can show.
 */
@RunWith(RobolectricTestRunner.class)
public class MutableGameTest {

    /** A new game as the creator makes it: a page from a picture with a recorded reading, saved. */
    public static MutableGame newSavedGame(String name) throws Exception {
        // A nonzero ARGB bitmap gives the page pixels to store; the blue fill is not checked
        // anywhere.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        MutableGame game = MutableGame.createNewGame();
        MutablePhoto page = game.getAlbum().addPhotoFromBitmap(picture);
        // A page with no activity does not make the game playable, and this assertion pins that
        // before the reading is added.
        assertFalse(game.isReadyToPlay());

        page.addReadingActivity();
        MutableActivityType reading = page.getActivities().get(0);
        // The recording is written to the path the activity names in advance, so the file exists
        // there before questionRecordedSuccesfully is told about it.
        File recording = new File(reading.getFutureQuestionRecordingPath());
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        reading.questionRecordedSuccesfully(recording.getPath());
        // One reading whose question is recorded is what turns isReadyToPlay true here.
        assertTrue(game.isReadyToPlay());

        game.setName(name);
        game.save(RuntimeEnvironment.getApplication());
        // Saving writes the game folder, and createOrUpdateGame then registers that folder with
        // the repository so getDownloadedItem can find it by path; its true result is asserted.
        assertTrue(Repository.getInstance().createOrUpdateGame(game.getPath()));
        return game;
    }

    @Test
    public void aNewGameIsSavedAndLoadsAgain() throws Exception {
        MutableGame game = newSavedGame("My picture game");

        Game loaded = Repository.getInstance().getDownloadedItem(game.getPath());
        // The loaded Game fills in asynchronously, so its album is read only after isLoaded holds.
        AppServer.await(loaded::isLoaded);
        // The name set on the mutable game comes back as the album's name.
        assertEquals("My picture game", loaded.getAlbum().getName());
        assertEquals(1, loaded.getAlbum().getPhotos().size());
        assertEquals(Photo.EngineType.READING_ENGINE, loaded.getAlbum().getPhotos().get(0).getEngineType());
    }

    @Test
    public void aTracedShapeLoadsAgainFromTheFileTheAppWrote() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        MutableGame game = MutableGame.createNewGame();
        MutablePhoto page = game.getAlbum().addPhotoFromBitmap(picture);
        page.addPuzzleActivity();
        // The points trace a closed 200 by 150 rectangle: move to (100,50), lines to (300,50),
        // (300,200) and (100,200), then close; the close point's zeros are not checked.
        List<Point> traced = Arrays.asList(new Point(Point.POINT_MOVE_TO, 100, 50), new Point(Point.POINT_LINE_TO, 300, 50),
                new Point(Point.POINT_LINE_TO, 300, 200), new Point(Point.POINT_LINE_TO, 100, 200), new Point(Point.POINT_CLOSE, 0, 0));
        page.getActivities().get(0).addShapeFromPoints(traced);
        game.setName("Puzzle game");
        game.save(RuntimeEnvironment.getApplication());
        assertTrue(Repository.getInstance().createOrUpdateGame(game.getPath()));

        // The page read back as the creator and the player read it, its shape from the plist the app wrote.
        Game saved = Repository.getInstance().getDownloadedItem(game.getPath());
        AppServer.await(saved::isLoaded);
        Photo loaded = saved.getAlbum().getPhotos().get(0);
        // Photos load lazily, so prepareAsync must be called and awaited before getActivities
        // returns the stored shapes.
        loaded.prepareAsync();
        AppServer.await(loaded::isLoaded);
        List<Point> points = loaded.getActivities().get(0).getShapes().get(0).getPoints();
        assertEquals(traced.size(), points.size());
        // Index 2 is the third point, (300,200); exact float equality shows the coordinates
        // survive the save and reload unrounded.
        assertEquals(300f, points.get(2).getX(), 0f);
        assertEquals(200f, points.get(2).getY(), 0f);
    }
}
