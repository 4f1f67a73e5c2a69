/*
 * Base for the game-creator screens. It holds shared string keys and default music names, the
 * popover currently shown, and the background music list. The list stays null until
 * initBgMusicList loads it from the app assets. Quiz mode is off by default and
 * updateChallengeButton does nothing unless a subclass overrides it.
 */
package com.alvovan.lib.activities.gamecreator;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.popovers.PopoverView;

import java.util.List;

public abstract class CreatorActivityPrototype extends BaseActivity {

    public static String GAME_TO_EDIT = "GAME_TO_EDIT";
    public static String GAME_TO_EDIT_STORE_PK = "store_pk";

    public static final String NON_QUIZ_DEFAULT_MUSIC_NAME = "No Music";
    public static final String QUIZ_DEFAULT_MUSIC_NAME = "Cuckoo to You";

    protected PopoverView activePopover;
    protected List<BackgroundMusic.MusicFile> music;

    public void setActivePopover(PopoverView activePopover) {
        this.activePopover = activePopover;
    }

    public void initBgMusicList() {
        this.music = BackgroundMusic.createListOfMusic(getAssets());
    }

    public boolean isQuizModeEnabled() {
        return false;
    }

    public void updateChallengeButton(Game game) { }

}
