package it.alvovan.market.activities;

import static com.alvovan.lib.AppServer.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.dialogs.SaveGameDialogTest;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGameTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import it.alvovan.market.MarketStartTest;
import it.alvovan.market.R;

/** Buying from the main screen: a paid game that the server denies, asked for in Discover. */
@RunWith(RobolectricTestRunner.class)
public class MarketMainPurchaseTest {

    private static final String PRODUCT = "it.alvovan.game.paid";

    private ActivityController<MarketMainActivity> mMain;

    /** A main screen left on the event bus would take the next test's purchase events. */
    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    /**
     * The server's games: the sample game (store pk 1, as the game the app ships) and a paid copy
     * of it (store pk 2), paid by its product identifier.
     */
    private static File games() throws Exception {
        Path from = Paths.get("src/test/resources/games/sample-game");
        Path root = Files.createTempDirectory("games");
        for (String name : new String[]{"1-free", "2-paid"}) {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, root.resolve(name).resolve(from.relativize(file).toString()));
                }
            }
        }
        Path plist = root.resolve("2-paid/albumModal.plist");
        Files.write(plist, new String(Files.readAllBytes(plist), StandardCharsets.UTF_8).replace("<key>name</key>",
                "<key>productIdentifier</key><string>" + PRODUCT + "</string><key>name</key>").getBytes(StandardCharsets.UTF_8));
        return root.toFile();
    }

    @Test
    public void aDeniedGameOffersItsProductAndBuyingEndsInTheBillingRefusal() throws Exception {
        AppServer.pointApp(games());
        AppServer.register("buyer" + System.nanoTime() + "@example.com");
        mMain = Robolectric.buildActivity(MarketMainActivity.class).setup();
        buyThePaidGame(mMain.get());
    }

    /** The save dialog takes the purchase events while it is shown, and gives them back when it closes. */
    @Test
    public void buyingAfterTheShelfsSaveDialogClosesEndsInTheRefusalToo() throws Exception {
        AppServer.pointApp(games());
        AppServer.register("sharer" + System.nanoTime() + "@example.com");
        Game game = Repository.getInstance().getDownloadedItem(MutableGameTest.newSavedGame("Shared game").getPath());
        mMain = Robolectric.buildActivity(MarketMainActivity.class).setup();
        SaveGameDialogTest.openFromTheShelf(mMain.get(), game).dismiss();
        buyThePaidGame(mMain.get());
    }

    private static void buyThePaidGame(MarketMainActivity main) throws Exception {
        await(() -> MarketStartTest.rowsShown(main) > 0);

        // the paid game's link, typed in Discover's search box
        main.findViewById(R.id.searchView).performClick();
        await(() -> main.findViewById(R.id.search_edit_text) != null);
        EditText box = main.findViewById(R.id.search_edit_text);
        box.setText("it.alvovan://albumStore/2");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> main.getFragmentManager().findFragmentByTag(WebViewDialog.WEBVIEW_DIALOG_TAG) != null);
        WebViewDialog offer = (WebViewDialog) main.getFragmentManager().findFragmentByTag(WebViewDialog.WEBVIEW_DIALOG_TAG);
        String url = offer.getArguments().getString(WebViewDialog.URL_ADDRESS);
        assertTrue(url, url.contains("product_id=" + PRODUCT + "&"));

        // Buy: the offer page's link, as the dialog's web view is told of it
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher buy = Pattern.compile("href=\"([^\"]+)\">Buy<").matcher(page);
        assertTrue(page, buy.find());
        WebView web = offer.getDialog().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, buy.group(1));

        await(() -> main.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
