/*
 * Robolectric tests of GameLayersLoader.readPhotoLayersJson. One test reads a layers file from a
 * photo folder in test resources and checks each layer's type, file path, order, frame,
 * interaction settings and sound. It also checks the affine transform that extractAffineParams
 * builds for a target screen size. The other writes bad layers files into a temporary photo folder
 * and expects null for a filename leaving the folder and for an unparsable transform.
 */
package com.alvovan.lib.repository.model.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.repository.model.Layer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameLayersLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsThePageLayers() throws Exception {
        // The photo folder is located on the test classpath and passed as a plain path.
        String photo = new File(getClass().getResource("/layers-photo").toURI()).getPath();
        List<Layer> layers = GameLayersLoader.readPhotoLayersJson(photo);

        assertEquals(2, layers.size());
        Layer bg = layers.get(0);
        assertEquals("bg", bg.getType());
        // Filenames come back resolved under the photo's layers folder.
        assertEquals(photo + "/layers/bg.png", bg.getFilename());
        assertFalse(bg.isInteractiveLayer());

        Layer sun = layers.get(1);
        assertEquals(1, sun.getOrder());
        assertEquals(new android.graphics.Point(10, 20), sun.getFrame()[0]);
        assertEquals(new android.graphics.Point(200, 100), sun.getFrame()[1]);
        // the 200x100 image centred, scaled by half and moved by (100, -50) in 1024x768 units,
        // on a screen twice that size
        sun.extractAffineParams(200, 100, 2048, 1536);
        float[] centre = {100, 50};
        sun.getTransform().mapPoints(centre);
        // The shift (100, -50) doubles to (200, -100) on the 2048x1536 screen and moves the screen
        // centre (1024, 768) to (1224, 668); the scale leaves the image centre in place.
        assertArrayEquals(new float[]{1224, 668}, centre, 0.01f);
        assertEquals(2, sun.getInteractiveLoopType());
        assertEquals(1, sun.getInteractiveShowType());
        assertTrue(sun.isInteractiveLayer());
        assertTrue(sun.getInteractiveToggleShow());
        assertFalse(sun.isSoundHideHints());
        assertEquals("sun.mp3", sun.getInteractiveLayerSound());
    }

    @Test
    public void aBrokenOrEscapingLayersFileGivesNoLayers() throws Exception {
        // The json sits in photo/layers, so the folder passed to the reader is the parent, photo.
        File layersDir = tmp.newFolder("photo", "layers");
        File json = new File(layersDir, "layers.json");
        // A filename that climbs two folders up makes the whole list null, not just that entry.
        Files.write(json.toPath(), "[{\"type\":\"img\",\"filename\":\"../../x.png\",\"transform\":\"[1,0,0,1,0,0]\"}]"
                .getBytes(StandardCharsets.UTF_8));
        assertNull(GameLayersLoader.readPhotoLayersJson(layersDir.getParent()));

        // The same file is overwritten with a transform array that cannot be parsed, which also
        // gives null.
        Files.write(json.toPath(), "[{\"type\":\"img\",\"filename\":\"a.png\",\"transform\":\"[1,0,x]\"}]"
                .getBytes(StandardCharsets.UTF_8));
        assertNull(GameLayersLoader.readPhotoLayersJson(layersDir.getParent()));
    }
}
