package com.alvovan.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.DeepLinksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import it.alvovan.market.activities.MarketArtistActivity;
import it.alvovan.market.utils.SwitchEnvEasterEgg;
import server.ReplacementServer;

/**
 * The artist: sticker packs from the server, a locked premium pack, saving the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistActivityTest {

    /** The artist as the market opens it from the creator (not a new game). */
    private static MarketArtistActivity open() throws Exception {
        AppServer.pointApp();
        AppServer.register("artist" + System.nanoTime() + "@example.com");
        return Robolectric.buildActivity(MarketArtistActivity.class).setup().get();
    }

    @Test
    public void aStickerOfAServedPackGoesOnThePicture() throws Exception {
        MarketArtistActivity artist = open();
        ListView packs = artist.findViewById(R.id.stickerPackList);
        AppServer.await(() -> packs.getAdapter() != null && packs.getAdapter().getCount() > 0);

        packs.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        GridView stickers = artist.findViewById(R.id.stickerPackGridView);
        assertEquals(View.GONE, artist.findViewById(R.id.patch_view).getVisibility());
        stickers.performItemClick(null, 0, 0);
        AppServer.await(() -> artist.findViewById(R.id.artist_progress_bar).getVisibility() == View.GONE);
        // The server serves album photos as backgrounds (type 1): the picture's bottom layer.
        assertTrue(((ViewGroup) artist.findViewById(R.id.artistView)).getChildAt(0) instanceof StickerImage);
    }

    @Test
    public void aPremiumPackFromTheServerStaysLocked() throws Exception {
        // A server whose one game is the sample game made paid (a product id in its albumModal.plist).
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path paid = Files.createTempDirectory("paid-game");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, paid.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path plist = paid.resolve("albumModal.plist");
        Files.write(plist, new String(Files.readAllBytes(plist), "UTF-8").replaceFirst("<dict>",
                "<dict><key>productIdentifier</key><string>it.alvovan.premium.sample</string>").getBytes("UTF-8"));
        ReplacementServer server = ReplacementServer.start(0, paid.toFile());
        try {
            SwitchEnvEasterEgg.switchDevEnvironment("switchenv localhost:" + server.getPort(), null);
            AppServer.register("premium" + System.nanoTime() + "@example.com");
            MarketArtistActivity artist = Robolectric.buildActivity(MarketArtistActivity.class).setup().get();
            ListView packs = artist.findViewById(R.id.stickerPackList);
            AppServer.await(() -> packs.getAdapter() != null && packs.getAdapter().getCount() > 0);

            packs.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, artist.findViewById(R.id.patch_view).getVisibility());
            assertEquals(View.VISIBLE, artist.findViewById(R.id.buy_button).getVisibility());
            assertNull(((GridView) artist.findViewById(R.id.stickerPackGridView)).getOnItemClickListener());
        } finally {
            server.stop();
            // The app keeps the packs it got for as long as it runs; the next test's server has others.
            ContentManager.getInstance().setStickerPackList(null);
        }
    }

    @Test
    public void donesSavesThePictureAndHandsItBack() throws Exception {
        MarketArtistActivity artist = open();
        artist.findViewById(R.id.artist_text).performClick();
        artist.findViewById(R.id.artist_done).performClick();
        ShadowLooper.idleMainLooper();
        QuestionDialog dialog = (QuestionDialog) artist.getSupportFragmentManager().findFragmentByTag("QuestionDialog");
        dialog.getDialog().findViewById(R.id.positiveBtn).performClick();
        // The screenshot is taken 200 ms later; the paused test clock must be moved on to it.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        AppServer.await(artist::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(artist).getResultCode());
        File saved = new File(shadowOf(artist).getResultIntent().getData().getPath());
        assertTrue(saved.length() > 0);
    }

    /** The artist as a creation-pack deep link opens it, naming a pack that the server's list lacks. */
    @Test
    public void aCreationPackLinkToAPackTheServerLacksStillUncoversTheEditor() throws Exception {
        AppServer.pointApp();
        AppServer.register("link" + System.nanoTime() + "@example.com");
        // The packs are asked of the server, so their reply comes once the artist shows.
        ContentManager.getInstance().setStickerPackList(null);
        FragmentActivity opener = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeepLinksManager.getInstance().handleLink(opener, Params.DEEP_LINK_SCHEMA + "://creation_pack/999999", DeepLinkType.INTERNAL);
        MarketArtistActivity artist = Robolectric.buildActivity(MarketArtistActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();

        AppServer.await(() -> artist.findViewById(R.id.artist_dim_view_layout).getVisibility() == View.GONE);
    }
}
