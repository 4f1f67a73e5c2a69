/*
 * Walks through app start with an account whose onboarding is complete. setUp registers the
 * account and fills in its profile. The test launches the splash, follows the intent it starts to
 * the main activity, and waits for Discover rows that hold games. rowsShown and screen are public
 * static so other tests can use them; screen renders the window into a PNG under the screens.dir
 * property, target/screens by default.
 */
package it.alvovan.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.managers.RequestsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import it.alvovan.market.activities.MarketMainActivity;

/**
 * The start of the app: the launcher's splash hands over to the main screen, whose Discover tab
 * shows the rows of the replacement server. Each screen reached is written as a PNG under
 * target/screens (or -Dscreens.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MarketStartTest {

    @Before
    public void setUp() throws Exception {
        AppServer.pointApp();
        // An account whose onboarding is done: user type, age and language, name and birth year.
        AtomicReference<Object> answer = new AtomicReference<>();
        // One listener and one slot serve both requests; the slot is cleared between them so the
        // second wait sees only the second answer.
        QuickRegisterListener listener = new QuickRegisterListener() {
            @Override
            public void onSuccess(Object data, boolean isObjectData) {
                answer.set(data);
            }

            @Override
            public void onError(String message) {
                answer.set(message);
            }
        };
        // The codes after the password are the onboarding answers listed above, passed as given.
        RequestsManager.getInstance().quickRegister("parent" + System.nanoTime() + "@example.com", "secret1", "2", "1", "1", listener);
        AppServer.await(() -> answer.get() != null);
        // The registration answer, read as a String, goes through processProfileObject before the
        // name and birth year are sent.
        com.alvovan.lib.server.ProfileFetchManager.getInstance().processProfileObject((String) answer.get(), true);
        answer.set(null);
        RequestsManager.getInstance().updateUser("Ann", null, 1980, listener);
        AppServer.await(() -> answer.get() != null);
    }

    @Test
    public void theLauncherOpensTheMainScreenWithTheServersRows() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        screen(splash, "1-splash");

        // Four seconds of main-looper time runs the splash's posted and delayed work; the await
        // then covers work on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MarketMainActivity.class.getName(), next.getComponent().getClassName());

        MarketMainActivity main = Robolectric.buildActivity(MarketMainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The main screen's tab bar holds five tabs.
        assertEquals(5, tabs.getTabCount());
        AppServer.await(() -> rowsShown(main) > 0);
        screen(main, "2-main-discover");
        assertTrue(rowsShown(main) > 0);
    }

    /** The rows of the Discover list that hold games. */
    public static int rowsShown(Activity activity) {
        // A missing list gives 0; only rows whose inner games list has an adapter with at least
        // one item count, so rows that are empty or still loading do not.
        RecyclerView list = activity.findViewById(R.id.items_container);
        int rows = 0;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            RecyclerView games = list.getChildAt(i).findViewById(R.id.games_container);
            if (games != null && games.getAdapter() != null && games.getAdapter().getItemCount() > 0) rows++;
        }
        return rows;
    }

    /** Writes what the activity's window shows as a PNG. */
    public static void screen(Activity activity, String name) throws Exception {
        // Runs layout and drawing work already queued on the main looper first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size; 1280 by 800 is used then, so the bitmap is
        // never empty.
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Real pixels come only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        // The result of mkdirs is ignored because a folder that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality value has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
