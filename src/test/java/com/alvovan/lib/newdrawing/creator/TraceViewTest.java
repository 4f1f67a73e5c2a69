package com.alvovan.lib.newdrawing.creator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.newdrawing.shapes.creator.ShapeButton;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import it.alvovan.market.R;
import it.alvovan.market.activities.MarketGameCreatorActivity;

/**
 * The creator's trace view: a box traced on a Text input page and added keeps its outline when its
 * answer field is touched, in the game that Home saves. Native graphics, as the start draws, give
 * the traced outline its real bounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TraceViewTest {

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void aTextInputBoxWhoseFieldIsTouchedKeepsItsOutlineInTheSavedGame() throws Exception {
        AppServer.pointApp();
        MarketGameCreatorActivity creator = creatorOnANewPicture(RuntimeEnvironment.getApplication());
        creator.findViewById(R.id.photo_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        creator.findViewById(R.id.text_input_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the page grows to the whole screen
        ViewGroup trace = creator.findViewById(R.id.game_player_view);
        traceAndAdd(creator, trace, new float[][]{{240, 180}, {560, 180}, {560, 300}, {240, 300}, {240, 180}});
        ((EditText) creator.findViewById(R.id.tooltip_edittext)).setText("cat"); // its answer, in the box's popover
        creator.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the popover fades out

        // A finger put down on the box's answer field, and lifted.
        touch(creator, MotionEvent.ACTION_DOWN, trace, 400, 240);
        touch(creator, MotionEvent.ACTION_UP, trace, 400, 240);
        creator.findViewById(R.id.back_text_input_button).performClick();
        AppServer.await(() -> trace.getVisibility() != View.VISIBLE);
        creator.findViewById(R.id.home_button).performClick();
        AppServer.await(creator::isFinishing);

        Game saved = Repository.getInstance().getDownloadedItem(shadowOf(creator).getResultIntent().getStringExtra("POPULATE_GAME_KEY"));
        AppServer.await(saved::isLoaded);
        Photo page = saved.getAlbum().getPhotos().get(0);
        page.prepareAsync();
        AppServer.await(page::isLoaded);
        float top = Float.MAX_VALUE, bottom = 0;
        for (Point point : page.getActivities().get(0).getShapes().get(0).getPoints()) {
            if (point.getType() == Point.POINT_CLOSE) continue;
            top = Math.min(top, point.getY() * ((TraceView) trace).getPathScale());
            bottom = Math.max(bottom, point.getY() * ((TraceView) trace).getPathScale());
        }
        assertEquals(180, top, 1);
        assertEquals(300, bottom, 1);
    }

    /** The creator on a new game whose first page is a picture, handed over as the artist hands it. */
    public static MarketGameCreatorActivity creatorOnANewPicture(Context from) throws Exception {
        File picture = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MarketGameCreatorActivity creator = Robolectric.buildActivity(MarketGameCreatorActivity.class,
                new Intent(from, MarketGameCreatorActivity.class).setData(Uri.fromFile(picture))).setup().get();
        AppServer.await(() -> creator.findViewById(R.id.photo_image_view) != null);
        return creator;
    }

    /** An outline traced with a finger, ten moves a side, and its add button tapped. */
    public static void traceAndAdd(Activity creator, ViewGroup trace, float[][] outline) {
        touch(creator, MotionEvent.ACTION_DOWN, trace, outline[0][0], outline[0][1]);
        for (int side = 1; side < outline.length; side++) {
            for (int i = 1; i <= 10; i++) {
                touch(creator, MotionEvent.ACTION_MOVE, trace, outline[side - 1][0] + (outline[side][0] - outline[side - 1][0]) * i / 10,
                        outline[side - 1][1] + (outline[side][1] - outline[side - 1][1]) * i / 10);
            }
        }
        touch(creator, MotionEvent.ACTION_UP, trace, outline[0][0], outline[0][1]);
        for (int i = 0; i < trace.getChildCount(); i++) {
            if (trace.getChildAt(i) instanceof ShapeButton) {
                ShapeButton add = (ShapeButton) trace.getChildAt(i);
                touch(creator, MotionEvent.ACTION_DOWN, trace, add.getXPosition() + 1, add.getYPosition() + 1);
                touch(creator, MotionEvent.ACTION_UP, trace, add.getXPosition() + 1, add.getYPosition() + 1);
                break;
            }
        }
    }

    /** A touch on the creator's window at a point of a view. */
    public static void touch(Activity activity, int action, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
