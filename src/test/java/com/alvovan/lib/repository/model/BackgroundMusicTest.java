package com.alvovan.lib.repository.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {

    @Test
    public void theCreatorOffersTheMusicListedInTheAssets() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        List<BackgroundMusic.MusicFile> music = BackgroundMusic.createListOfMusic(assets);

        assertEquals(2, music.size());
        // the creator's defaults: "No Music", and "Cuckoo to You" in quiz mode
        BackgroundMusic.MusicFile none = music.get(0);
        BackgroundMusic.MusicFile quiz = music.get(1);
        assertEquals("No Music", none.getTitle());
        assertTrue(none.getPath().endsWith("Silence.m4a"));
        assertEquals("Cuckoo to You", quiz.getTitle());
        assertTrue(assets.openFd(quiz.getPath()).getLength() > 0);
    }
}
