/*
 * Parses recorded JSON fixtures the way the client does: plain Gson for the list of Discover rows,
 * and a Gson with two custom deserializers for a row's mixed items. The first item, an AlbumStore,
 * is then turned into a GameItem to check which fields carry over.
 */
package com.alvovan.lib.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.server.entities.AlbumStore;
import com.alvovan.lib.server.entities.AssignAlbum;
import com.alvovan.lib.server.entities.Course;
import com.alvovan.lib.server.entities.ModelBase;
import com.alvovan.lib.server.responses.ContentRowsResponse;
import com.alvovan.lib.server.responses.CoursesAlbumsCollectionResponse;
import com.alvovan.lib.server.responses.ModelBaseResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import it.alvovan.market.entities.GameItem;

@RunWith(RobolectricTestRunner.class)
public class ContentRowsParsingTest {

    private static String json(String name) {
        // Fixtures are looked up from the classpath root under json; a missing file gives a null
        // stream, and the Scanner constructor then throws.
        InputStream in = ContentRowsParsingTest.class.getResourceAsStream("/json/" + name);
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    @Test
    public void discoverRowsAndTheirItemsParseIntoAlbumsCoursesAndAssignments() {
        ContentRowsResponse rows = new Gson().fromJson(json("discover_rows.json"), ContentRowsResponse.class);
        assertEquals("ok", rows.getResult());
        assertEquals(2, rows.getContentRows().size());
        // Rows keep fixture order, so index 1 is the second row with its relative URL.
        assertEquals("store/api/row/2/", rows.getContentRows().get(1).getUrl());

        // A row's items, read as ContentRowsLineFragment.loadCollection reads them.
        ModelBaseResponse response = new GsonBuilder()
                .registerTypeAdapter(ModelBaseResponse.class, new GsonModelBaseResponseToContentRowItemDeserializer())
                .registerTypeAdapter(ModelBase.class, new GsonBaseToTypeModelDeserializer())
                .create().fromJson(json("discover_row_items.json"), ModelBaseResponse.class);
        // The registered response deserializer chooses the concrete response class, here the
        // collection of albums and courses.
        assertTrue(response instanceof CoursesAlbumsCollectionResponse);
        List<ModelBase> items = ((CoursesAlbumsCollectionResponse) response).getAlbumStores();
        // Four items come back in fixture order: an album, a course, an assignment and one unknown
        // kind.
        assertEquals(4, items.size());

        AlbumStore albumStore = (AlbumStore) items.get(0);
        // The row URL and the two false flags only serve to build the item; the checks cover
        // fields copied from the AlbumStore.
        GameItem gameItem = new GameItem(albumStore, "store/api/row/1/", false, false);
        assertEquals(70, gameItem.albumPk);
        assertEquals("Farm animals", gameItem.name);
        assertEquals("Ann Lee", gameItem.fullNameAuthor);
        assertEquals("en_US", gameItem.lang);
        assertTrue(gameItem.isFree);
        assertEquals("Counting", ((Course) items.get(1)).getTitle());
        assertTrue(items.get(2) instanceof AssignAlbum);
        // A model name that the client doesn't know gives a null item.
        assertNull(items.get(3));
    }
}
