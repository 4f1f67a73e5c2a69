/*
 * Describes one playable activity whose behaviour flags are read from a loosely typed
 * extended-info map and whose mode comes from the photo engine type. setMode sets at most one mode
 * flag. setExtendedInfoData supplies the map and parses its transform. setShapes stores the shapes
 * and applies the flat flag from that map, so the map should be set before the shapes.
 * getReadyShapes filters the shapes once by the current mode and caches the result, while a
 * LoadingTask loads shape point data in the background via PointsFastLoadFromXml.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityType extends Action {
    private static final String TAG = "ActivityType";
    protected static final String FUN_MODE_KEY = "funMode";
    protected static final String SOUND_FLAT_MODE_KEY = "soundFlatMode";
    protected static final String SOUND_FUN_MODE_KEY = "soundFunMode";
    protected static final String SOUND_HIDE_HINTS = "soundHideHints";
    protected static final String SHOW_SHAPE_KEY = "showShape";
    protected static final String VIDEO_URL_KEY = "videoURL";
    protected static final String TRANSFORM_KEY = "transform";
    protected static final String VIDEO_RANGE_KEY = "videoRange";
    protected static final String ADVANCE_KEY = "advance";
    protected static final String LINK_TO_PAGE_KEY = "linkToPage";
    protected static final String SHAPE_PUZZLE_THEME_KEY = "ShapePuzzleTheme";

    /**
     * Mode flags; setMode clears all four and sets at most one, though the individual setters can
     * change them separately.
     */
    protected boolean mReadingOnly = false;
    protected boolean mPuzzleMode = false;
    protected boolean mTextInputMode;

    protected boolean mSlideMode;
    protected Integer mOrder;
    /**
     * Values are stored as Object and cast on read, so flags must be Boolean, the puzzle theme an
     * Integer, and the transform a String, or the casts throw (getSoundHideHints alone catches
     * this).
     */
    protected Map<String, Object> mExtendedInfoData;
    protected PuzzleStyle mPuzzleStyle;
    protected String mActivityIntroRecordingPath;
    protected String mFolderPath;
    private List<Shape> mShapes;
    private List<Shape> mReadyShapes;
    /**
     * Cached parse of the transform entry; only setExtendedInfoData sets it, and it keeps an
     * earlier value if a later map lacks the key.
     */
    private Float[] mParsedTransform;

    /**
     * Maps a stored marker to its enum value; an unknown marker, e.g. 7, falls back to STYLE_3D,
     * the same result as marker 0.
     */
    private PuzzleStyle getPuzzleStyle(int marker) {
        for (PuzzleStyle puzzleStyle : PuzzleStyle.values()) {
            if (marker == puzzleStyle.getMarker()) {
                return puzzleStyle;
            }
        }
        return PuzzleStyle.STYLE_3D;
    }

    @Override
    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * Sets folder path.
     *
     * @param folderPath the folder path
     */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * Built on first call and never rebuilt, so shapes or mode changed afterwards are not
     * reflected; setShapes must have supplied a non-null list before this runs.
     */
    private void generateReadyShapesIfNeeded() {
        if (mReadyShapes != null) {
            return;
        }

        mReadyShapes = new ArrayList<>();

        for (Shape shape : mShapes) {
            // Text input mode takes precedence over puzzle mode; with neither set, the soundboard
            // completeness test decides whether a shape is ready.
            if (isInTextInputMode() ? shape.isCompletedForTextInput() : isPuzzleMode() ? shape.isCompletedforPuzzle() : shape.isCompletedForSoundboard()) {
                mReadyShapes.add(shape);
            }
        }
    }

    @Override
    public List<? extends Shape> getReadyShapes() {
        generateReadyShapesIfNeeded();
        return mReadyShapes;
    }

    @Override
    public List<? extends Shape> getShapes() {
        return mShapes;
    }

    /**
     * Sets shapes and applies the sound flat mode to each of them.
     *
     * @param shapes the shapes
     */
    public void setShapes(List<Shape> shapes) {
        mShapes = shapes;

        if (shapes == null) {
            return;
        }

        // Reads the flat flag from the extended-info map, so setExtendedInfoData must come first;
        // without the map every shape is set non-flat.
        boolean isSoundFlat = isSoundFlatMode();
        for (Shape shape : shapes) {
            shape.setFlat(isSoundFlat);
        }


    }

    /**
     * Sets intro recording path.
     *
     * @param activityIntroRecordingPath the activity intro recording path
     */
    public void setActivityIntroRecordingPath(String activityIntroRecordingPath) {
        mActivityIntroRecordingPath = activityIntroRecordingPath;
    }

    @Override
    public int compareTo(Action activity) {
        // Unlike the base version, only this action's order is checked for null. Two actions are
        // equal when both orders are the same Integer object or this one is null. Otherwise they
        // sort ascending by value, e.g. 2 against 5 gives a negative result.
        if (getOrder() == activity.getOrder() || getOrder() == null) {
            return 0;
        }

        return getOrder().compareTo(activity.getOrder());
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(String... params) {
                // Priority 9 on Android's thread scale is below the default of 0, so the UI thread
                // is favored while parsing runs.
                android.os.Process.setThreadPriority(9);
                long startTime = System.currentTimeMillis();
                Log.d(TAG, "Loading shape points started");
                PointsFastLoadFromXml pointsFastLoadFromXml = new PointsFastLoadFromXml();
                // Any exception during parsing is logged and swallowed, and the task still returns
                // LOADED either way.
                try {
                    pointsFastLoadFromXml.fastLoadInfoFromActivity(ActivityType.this);
                } catch (Exception e) {
                    Log.e(TAG, "createLoadingTask", e);
                }
                long timePassed = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Loading shape points finished: " + timePassed + "msec");
                return State.LOADED;
            }
        };
    }

    @Override
    public Integer getOrder() {
        return mOrder;
    }

    /**
     * Sets order.
     *
     * @param order the order
     */
    public void setOrder(Integer order) {
        mOrder = order;
    }

    public Map<String, Object> getExtendedInfoData() {
        return mExtendedInfoData;
    }

    /**
     * Sets extended info data.
     *
     * @param extendedInfoData the extended info data
     */
    public void setExtendedInfoData(Map<String, Object> extendedInfoData) {
        mExtendedInfoData = extendedInfoData;

        // The map must be non-null here. The transform entry is a JSON array string, e.g. "[1, 0,
        // 0, 1]" parses to four Floats.
        String transformJson = (String) extendedInfoData.get(TRANSFORM_KEY);
        if (transformJson != null) {
            mParsedTransform = new Gson().fromJson(transformJson, Float[].class);
        }
    }

    @Override
    public String getIntroRecordingPath() {
        return mActivityIntroRecordingPath;
    }

    @Override
    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        boolean shouldGoNext = false;
        // The advance flag only takes effect in reading-only mode; in any other mode this returns
        // false even when the flag is true.
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(ADVANCE_KEY)) {
            shouldGoNext = (boolean) mExtendedInfoData.get(ADVANCE_KEY);
        }

        if (mReadingOnly && shouldGoNext) {
            return true;
        }

        return false;
    }

    @Override
    public int getLinkToPhoto() {
        int result = -1;
        // Numeric map values may arrive as Integer or Long, e.g. Long 3 becomes 3; any other type,
        // or a missing key, yields -1, which shouldLinkToPhoto treats as no link.
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(LINK_TO_PAGE_KEY)) {
            Object linkToPageObject = mExtendedInfoData.get(LINK_TO_PAGE_KEY);
            if (linkToPageObject instanceof Integer) {
                result = (Integer) linkToPageObject;
            } else if (linkToPageObject instanceof Long) {
                Long linkToPageLong = (Long) linkToPageObject;
                result = linkToPageLong.intValue();
            }
        }
        return result;
    }

    @Override
    public boolean isReadingOnly() {
        return mReadingOnly;
    }

    /**
     * Sets reading only mode
     *
     * @param isReadingOnly the mode
     */
    public void setReadingOnly(boolean isReadingOnly) {
        this.mReadingOnly = isReadingOnly;
    }

    @Override
    public boolean isInTextInputMode() {
        return mTextInputMode;
    }

    /**
     * Sets text input mode.
     *
     * @param isTextInputMode the is text input mode
     */
    public void setTextInputMode(boolean isTextInputMode) {
        this.mTextInputMode = isTextInputMode;
    }

    @Override
    public boolean shouldRepeatQuestion() {
        // Puzzle mode never repeats. Otherwise the question repeats only when at least one shape
        // passes the ready filter, and this call also builds that cache.
        if (isPuzzleMode()) {
            return false;
        }
        return getReadyShapes() != null && getReadyShapes().size() > 0;
    }

    @Override
    public boolean shouldPlayVideo() {
        return getVideoURL() != null && !"".equals(getVideoURL());
    }

    @Override
    public String getVideoURL() {
        if (mExtendedInfoData == null) {
            return null;
        }
        return (String) mExtendedInfoData.get(VIDEO_URL_KEY);
    }

    @Override
    public boolean isSoundFunMode() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SOUND_FUN_MODE_KEY)) {
            return (boolean) mExtendedInfoData.get(SOUND_FUN_MODE_KEY);
        }
        return false;
    }

    @Override
    public boolean isSoundFlatMode() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SOUND_FLAT_MODE_KEY)) {
            return (boolean) mExtendedInfoData.get(SOUND_FLAT_MODE_KEY);
        }
        return false;
    }

    @Override
    public boolean isFunMode() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(FUN_MODE_KEY)) {
            return (boolean) mExtendedInfoData.get(FUN_MODE_KEY);
        }
        return false;
    }

    @Override
    public boolean isEasyMode() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SHOW_SHAPE_KEY)) {
            return (boolean) mExtendedInfoData.get(SHOW_SHAPE_KEY);
        }
        return false;
    }

    @Override
    public Pair<Float, Float> getVideoTimeFrame() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(VIDEO_RANGE_KEY)) {
            if (!(mExtendedInfoData.get(VIDEO_RANGE_KEY) instanceof String)) {
                return null;
            }

            String rangeString = (String) mExtendedInfoData.get(VIDEO_RANGE_KEY);
            // Strings under six characters cannot hold two numbers with the separator and the
            // enclosing characters, so they give null.
            if (rangeString.length() < 6) {
                return null;
            }
            // Drops the first and last characters, e.g. "{1.5, 4.0}" becomes "1.5, 4.0", which
            // splits on comma-space into 1.5 and 4.0. Tokens beyond the second are ignored, and a
            // non-numeric token throws NumberFormatException.
            rangeString = rangeString.substring(1, rangeString.length() - 1);

            String[] tokens = rangeString.split(", ");
            if (tokens.length < 2) {
                return null;
            }
            return new Pair<Float, Float>(Float.parseFloat(tokens[0]), Float.parseFloat(tokens[1]));
        }
        return null;
    }

    @Override
    public boolean isPuzzleMode() {
        return mPuzzleMode;
    }

    /**
     * Sets puzzle mode.
     *
     * @param isPuzzleMode the is puzzle mode
     */
    public void setPuzzleMode(boolean isPuzzleMode) {
        this.mPuzzleMode = isPuzzleMode;
    }

    @Override
    public boolean shouldCountScore() {
        // Scoring is tied to the puzzle and text-input modes only.
        return isPuzzleMode() || isInTextInputMode();
    }

    public PuzzleStyle getPuzzleStyle() {
        int marker = 0;
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SHAPE_PUZZLE_THEME_KEY)) {
            // A missing theme gives marker 0, i.e. STYLE_3D; a stored value must be an Integer for
            // this cast.
            marker = (int) mExtendedInfoData.get(SHAPE_PUZZLE_THEME_KEY);
        }
        return getPuzzleStyle(marker);
    }

    /**
     * Gets affine transform.
     *
     * @return the parsed transform
     */
    public Float[] getAffineTransform() {
        return mParsedTransform;
    }

    @Override
    public boolean isMenu() {
        // An activity counts as a menu when any shape's linked photo index is not -1; null shapes
        // give false.
        if (mShapes != null) {
            for (Shape shape : mShapes) {
                if (shape.getLinkedPhoto() != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean getSoundHideHints() {
        if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SOUND_HIDE_HINTS)) {
            // Unlike the other flag readers, a value of the wrong type is caught here and treated
            // as false.
            try {
                return (boolean) mExtendedInfoData.get(SOUND_HIDE_HINTS);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    public boolean isSlideMode() {
        return mSlideMode;
    }

    public void setSlideMode(boolean isSlideMode) {
        this.mSlideMode = isSlideMode;
    }

    /**
     * Sets the engine type and the matching mode flag.
     *
     * @param photoEngine the engine type
     */
    public void setMode(Photo.EngineType photoEngine) {
        setEngineType(photoEngine);

        // All flags are cleared first so a previous engine's mode cannot survive; engine types
        // other than the four in the switch leave every flag false.
        mReadingOnly = false;
        mPuzzleMode = false;
        mTextInputMode = false;
        mSlideMode = false;

        switch (photoEngine) {
            case READING_ENGINE:
                mReadingOnly = true;
                break;
            case PUZZLE_ENGINE:
                mPuzzleMode = true;
                break;
            case TEXT_INPUT_ENGINE:
                mTextInputMode = true;
                break;
            case SLIDE_ENGINE:
                mSlideMode = true;
                break;

        }
    }

    @Override
    public boolean isCompleted() {
        // Reports complete unconditionally for this type.
        return true;
    }

    /**
     * The enum Puzzle style for possible values of shape in puzzle mode.
     */
    public static enum PuzzleStyle {
        /**
         * Markers are the integer values read from the puzzle theme entry of the extended-info
         * map.
         */
        STYLE_3D(0),
        STYLE_FLAT(1);

        private int mMarker;

        PuzzleStyle(int marker) {
            mMarker = marker;
        }

        public int getMarker() {
            return mMarker;
        }
    }

}
