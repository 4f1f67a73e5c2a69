package com.alvovan.lib.repository.model;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.alvovan.lib.repository.StateObservable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for one playable step of a page. The default hooks below report "feature absent"
 * (null, false, -1 or an empty list), and subclasses override the ones they support. Actions sort
 * by getOrder().
 */
public abstract class Action extends StateObservable implements Comparable<Action> {

    private Photo.EngineType engineType;

    /**
     * Gets action folder path.
     *
     * @return the folder path
     */
    public abstract String getFolderPath();

    @Override
    public int compareTo(@NonNull Action another) {
        // When either action's order is null, the two actions compare as equal.
        if (getOrder() == another.getOrder() || getOrder() == null || another.getOrder() == null) {
            return 0;
        }

        return getOrder().compareTo(another.getOrder());
    }

    /**
     * Gets list of shapes which are ready for playing.
     *
     * @return the ready shapes
     */
    public List<? extends Shape> getReadyShapes() {
        return null;
    }

    /**
     * Gets list of shapes.
     *
     * @return the shapes
     */
    public List<? extends Shape> getShapes() {
        return null;
    }

    /**
     * Gets order.
     *
     * @return the order
     */
    public abstract Integer getOrder();

    /**
     * Gets the index of the linked page.
     *
     * @return the link to photo index, or -1 for no linking.
     */
    public int getLinkToPhoto() {
        return -1;
    }

    /**
     * Returns true if action should be linked to another page or false if not.
     *
     * @return true if need to link to page, false else.
     */
    public boolean shouldLinkToPhoto() {
        // Any index of 0 or more counts as a link, so the first page is a valid target. Only
        // negative values mean no link.
        return getLinkToPhoto() >= 0;
    }

    /**
     * Should go next after question finish playing.
     *
     * @return the flag
     */
    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        return false;
    }

    /**
     * Should repeat question.
     *
     * @return the flag
     */
    public boolean shouldRepeatQuestion() {
        return true;
    }

    /**
     * Should show exit corner.
     *
     * @return the flag
     */
    public boolean shouldShowExitCorner() {
        return false;
    }

    /**
     * Gets audio right answer.
     *
     * @return the path, null if no audio right answer file.
     */
    public String getAudioRightAnswerPath() {
        return null;
    }

    /**
     * Gets audio wrong answer.
     *
     * @return the path, null if no audio wrong answer file.
     */
    public String getAudioWrongAnswerPath() {
        return null;
    }

    /**
     * Get points.
     *
     * @return the list of points
     */
    public List<Point> getPoints() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    /**
     * True if should play video.
     *
     * @return the boolean true if should play video, false else.
     */
    public boolean shouldPlayVideo() {
        return false;
    }

    /**
     * Stays null until setShapesStates is called.
     */
    public List<ShapeState> getShapesStates() {
        return mShapesStates;
    }

    public void setShapesStates(List<ShapeState> shapeStateInfo) {
        this.mShapesStates = shapeStateInfo;
    }

    /**
     * Gets video url.
     *
     * @return the video url, null if there is no video
     */
    public String getVideoURL() {
        return null;
    }

    /**
     * Gets video time frame, the beginning and ending for playing the video.
     *
     * @return the video time frame, null if none is set.
     */
    public Pair<Float, Float> getVideoTimeFrame() {
        return null;
    }

    /**
     * Returns true if activity is local menu.
     *
     * @return the boolean true if activity is local menu, false else.
     */
    public boolean isMenu() {
        return false;
    }

    /**
     * True if in reading only mode and false if not.
     *
     * @return boolean true if reading only mode, false else.
     */
    public boolean isReadingOnly() {
        return false;
    }

    /**
     * True if in sound fun mode and false if not.
     *
     * @return boolean true if sound fun mode, false if not.
     */
    public boolean isSoundFunMode() {
        return false;
    }

    /**
     * Checks if recorded in flat mode.
     *
     * @return the boolean true if flat mode, false else.
     */
    public boolean isSoundFlatMode() {
        return false;
    }

    /**
     * Checks if in easy mode.
     *
     * @return true if in easy mode, false if not.
     */
    public boolean isEasyMode() {
        return false;
    }

    /**
     * True if in fun mode and false if not.
     *
     * @return true if fun mode, false if not.
     */
    public boolean isFunMode() {
        return false;
    }

    /**
     * True if should mark shapes hidden.
     *
     * @return true if should mark shapes hidden, false if not.
     */
    public boolean getSoundHideHints() {
        return false;
    }

    /**
     * Returns true if activity is text input mode.
     *
     * @return the boolean true if activity is text input mode, false else.
     */
    public boolean isInTextInputMode() {
        return false;
    }

    /**
     * Returns true if is puzzle mode.
     *
     * @return true if play puzzle mode
     */
    public boolean isPuzzleMode() {
        return false;
    }

    /**
     * True if should count score.
     *
     * @return the flag
     */
    public boolean shouldCountScore() {
        return false;
    }

    /**
     * This runtime flag is separate from isCompleted(). It is set by setActionCompleted and
     * cleared by clearCompletenessStatus.
     */
    protected boolean mActionCompleted = false;
    private List<ShapeState> mShapesStates;

    public boolean isActionCompleted() {
        return mActionCompleted;
    }

    /**
     * True only for a non-null, non-empty path whose file exists right now. The file system is
     * checked on every call.
     */
    public boolean hasIntro() {
        return getIntroRecordingPath() != null && !"".equals(getIntroRecordingPath())
                && new File(getIntroRecordingPath()).exists();
    }

    /**
     * Gets intro recording path.
     *
     * @return the intro recording path
     */
    public String getIntroRecordingPath() {
        return null;
    }

    public void setActionCompleted() {
        mActionCompleted = true;
    }

    public void clearCompletenessStatus() {
        mActionCompleted = false;
    }

    /**
     * Identity is by folder path alone. If either path is null the result is false, so an action
     * with no folder path does not match even itself.
     */
    public boolean equalTo(Action action) {
        if (getFolderPath() != null && action.getFolderPath() != null) {
            return getFolderPath().equals(action.getFolderPath());
        } else {
            return false;
        }
    }

    /**
     * Is completed boolean.
     *
     * @return the boolean
     */
    public abstract boolean isCompleted();

    /**
     * Gets engine type.
     *
     * @return the engine type
     */
    public Photo.EngineType getEngineType() {
        return engineType;
    }

    /**
     * Sets engine type.
     *
     * @param engineType the engine type
     */
    void setEngineType(Photo.EngineType engineType) {
        // Package-private, so only model classes set it, for example through ActivityType.setMode.
        this.engineType = engineType;
    }
}
