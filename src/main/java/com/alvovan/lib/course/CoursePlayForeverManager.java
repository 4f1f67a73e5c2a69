package com.alvovan.lib.course;

import android.util.Log;

import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.player.GameEntity;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The units of one course, played in order: it loads the course from the server
 * ({title, minimum, units: [store games, each with an optional own minimum]}), keeps the current
 * unit, and downloads each unit's game as a COURSE_GAME. getInstance() is the manager of the
 * course played last.
 */
public class CoursePlayForeverManager {
    private static final String TAG = CoursePlayForeverManager.class.getSimpleName();

    private static CoursePlayForeverManager msInstance;
    // shared by all courses: the curriculum of the game played last
    private static String msCurriculumName;

    private CourseGamesListener mListener;
    private String mCourseId;
    private String mCourseTitle;
    private String mCurriculumId;
    private final List<GameEntity> mUnits = new CopyOnWriteArrayList<>();
    private int mCurrentUnitIndex;
    // a unit chosen before the units arrived
    private String mPendingUnitId;
    private final Set<String> mRequestedDownloads = Collections.synchronizedSet(new HashSet<String>());

    public CoursePlayForeverManager() {
        msInstance = this;
    }

    public static CoursePlayForeverManager getInstance() {
        return msInstance;
    }

    /**
     * Called when a course game ends, before the next unit is chosen. Nothing is kept per finished
     * game: the unit order is advanced by advanceUnit.
     */
    public static void setCourseGameFinished() {
    }

    public void setListener(CourseGamesListener listener) {
        mListener = listener;
    }

    public void ReleaseListener() {
        mListener = null;
    }

    /**
     * Loads the course. Then the listener hears the unit to play (the one chosen meanwhile, else
     * the first) and that the units are there.
     */
    public void init(String courseId) {
        mCourseId = courseId;
        String url = ServerApiManager.getCourseDataURL(courseId);
        RequestsManager.getInstance().getRequest(url, false, new HashMap<String, String>(), null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    JSONObject data = new JSONObject((String) response).getJSONObject("data");
                    mCourseTitle = data.optString("title");
                    int minimum = data.optInt("minimum");
                    JSONArray units = data.getJSONArray("units");
                    mUnits.clear();
                    for (int i = 0; i < units.length(); i++) {
                        JSONObject unit = units.getJSONObject(i);
                        mUnits.add(PlayForeverManager.parseGameEntity(unit, unit.optInt("minimum", minimum)));
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.e(TAG, "init: bad course " + mCourseId, e);
                    return;
                }
                int pendingIndex = indexOf(mPendingUnitId);
                mCurrentUnitIndex = pendingIndex >= 0 ? pendingIndex : 0;
                String unitId = getCurrentUnitId();
                if (mListener != null && unitId != null && getGameEntity(unitId) != null) {
                    mListener.onGetPlayNext(unitId, getGameEntity(unitId).getMinScore());
                }
                if (mListener != null) {
                    mListener.onGetCourseGamesDone();
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "init: course " + mCourseId + " failed: " + serverError.getMessage());
            }
        });
    }

    public String getCourseId() {
        return mCourseId;
    }

    public String getCourseTitle() {
        return mCourseTitle;
    }

    public int getCourseSize() {
        return mUnits.size();
    }

    public void setCurriculumId(String curriculumId) {
        mCurriculumId = curriculumId;
    }

    public String getCurriculumName() {
        return msCurriculumName;
    }

    public void setCurriculumName(String curriculumName) {
        msCurriculumName = curriculumName;
    }

    //region units

    /**
     * Null once the last unit has been passed. Before the units arrive, the unit chosen so far.
     */
    public String getCurrentUnitId() {
        if (mUnits.isEmpty()) {
            return mPendingUnitId;
        }
        return mCurrentUnitIndex < mUnits.size() ? mUnits.get(mCurrentUnitIndex).mGameId : null;
    }

    public int getCurrentUnitIndex() {
        return mCurrentUnitIndex;
    }

    public void setCurrentUnitId(String unitId) {
        msInstance = this;
        mPendingUnitId = unitId;
        int index = indexOf(unitId);
        if (index >= 0) {
            mCurrentUnitIndex = index;
        }
    }

    public void advanceUnit() {
        mPendingUnitId = null;
        mCurrentUnitIndex++;
    }

    /**
     * The id of the unit after the given index, or null after the last one.
     */
    public String getNextGameID(int index) {
        return index + 1 < mUnits.size() ? mUnits.get(index + 1).mGameId : null;
    }

    public GameEntity getGameEntity(String storePk) {
        int index = indexOf(storePk);
        return index >= 0 ? mUnits.get(index) : null;
    }

    private int indexOf(String unitId) {
        if (unitId == null) {
            return -1;
        }
        for (int i = 0; i < mUnits.size(); i++) {
            if (unitId.equals(mUnits.get(i).mGameId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Downloads the current unit; with playOnFinish the listener is asked to show it and start it
     * once it is there.
     */
    public void playCurrentUnit(boolean playOnFinish) {
        msInstance = this;
        String unitId = getCurrentUnitId();
        if (unitId == null) {
            return;
        }
        downloadGame(unitId);
        if (playOnFinish && mListener != null) {
            mListener.onDownloadGame(unitId, true, true);
        }
    }
    //endregion

    //region games

    /**
     * Starts the download of a unit's game unless it is on the device or already requested.
     * Returns whether a download started.
     */
    public boolean downloadGame(String storePk) {
        if (storePk == null || getGame(storePk) != null || !mRequestedDownloads.add(storePk)) {
            return false;
        }
        new GameMetaInfo(storePk, GameMetaInfo.GameType.COURSE_GAME).initiateDownloadCourseGame();
        return true;
    }

    /**
     * The unit's game among the course games, else among the downloaded games; null until its
     * download has begun.
     */
    public Game getGame(String storePk) {
        Game game = Repository.getInstance().getCourseItemByStorePK(storePk);
        return game != null ? game : Repository.getInstance().getDownloadedItemByStorePK(storePk);
    }

    /**
     * The game can be shown: it is in the repository (its archive may still be downloading).
     */
    public boolean isGameCoverDone(String storePk) {
        return getGame(storePk) != null;
    }

    public void clear() {
        mUnits.clear();
        mRequestedDownloads.clear();
        mCurrentUnitIndex = 0;
        mPendingUnitId = null;
    }
    //endregion
}
