package com.alvovan.lib.course;

import com.alvovan.lib.repository.model.Game;

/**
 * Callbacks of CoursePlayForeverManager.
 */
public interface CourseGamesListener {
    /**
     * The course's units arrived from the server.
     */
    void onGetCourseGamesDone();

    /**
     * The unit to play next, with the score needed to pass it.
     */
    void onGetPlayNext(String unitId, int minScore);

    /**
     * The unit's game is being downloaded; once it is there, show it or start it as asked.
     */
    void onDownloadGame(String gameId, boolean showCover, boolean playOnFinish);

    void onGameStart(Game game);
}
