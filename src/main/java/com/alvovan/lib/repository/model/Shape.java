/*
 * Holds one shape's saved data (outline points, recording and thumbnail file paths, display order
 * and a plist XML settings string) and reports whether the shape is complete enough for puzzle,
 * soundboard or text-input use. setExtendedInfo parses that XML once into a map, tooltip text, a
 * linked photo index and a float transform array, and getTranslate takes its offset from that
 * array. Text-input answers, speaking mode and language are read from the raw string on demand
 * instead. The answer list is cached after its first successful read, while the other two are
 * reparsed on every call. Shapes sort by their order value.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class Shape implements Comparable<Shape> {
    private static final String TAG = Shape.class.getSimpleName();
    protected static final String TRANSFORM_KEY = "originTransform";
    protected static final String LINK_KEY = "linkToPage";
    protected static final String TOOLTIP_KEY = "toolTipText";

    protected String mFilePath;
    protected String mFolderPath;
    protected List<Point> mPoints;
    protected String mExtendedInfo;
    /**
     * Boxed so it can be unset; compareTo treats a null order as equal to anything.
     */
    protected Integer mOrder;
    protected String mFilePathRecording1;
    protected String mFilePathRecording2;
    protected String mFilePathThumb;
    /**
     * -1 means no linked photo, and isCompletedForSoundboard treats any value of 0 or more as a
     * link.
     */
    protected int mLinkToPhoto = -1;
    protected ArrayList<String> mTextInputAnswers;
    protected boolean mUsingSpeakingMode;
    protected Bitmap mShapeBitmap;

    public List<Point> getPoints() {
        return mPoints;
    }

    public void setPoints(List<Point> points) {
        this.mPoints = points;
    }

    public String getExtendedInfo() {
        return mExtendedInfo;
    }

    public Bitmap getShapeBitmap() {
        return mShapeBitmap;
    }

    public void setShapeBitmap(Bitmap shapeBitmap) {
        mShapeBitmap = shapeBitmap;
    }

    /**
     * Null or empty input only replaces the raw string and leaves the parsed map, tooltip, link
     * and transform as they were. Otherwise a parse failure propagates to the caller, the link is
     * copied only when its key is present, and the transform key holds a JSON array string that
     * Gson turns into a Float array.
     */
    public void setExtendedInfo(String extendedInfo) throws Exception {
        mExtendedInfo = extendedInfo;
        if (extendedInfo != null && !extendedInfo.isEmpty()) {
            mParsedInfo = Plist.fromXml(extendedInfo);
            mTooltipText = (String) mParsedInfo.get(TOOLTIP_KEY);
            if (mParsedInfo != null && mParsedInfo.containsKey(LINK_KEY)) {
                // A stored Integer.MAX_VALUE is mapped to -1, the no-link value.
                mLinkToPhoto = (int) mParsedInfo.get(LINK_KEY) == Integer.MAX_VALUE ? -1 : (int) mParsedInfo.get(LINK_KEY);
            }
            String transformObj = (String) mParsedInfo.get(TRANSFORM_KEY);
            if (transformObj != null) {
                mParsedTransform = new Gson().fromJson(transformObj, Float[].class);
            }
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getLinkedPhoto() {
        return mLinkToPhoto;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getFilePathFirstRecording() {
        return mFilePathRecording1;
    }

    public void setFilePathFirstRecording(String filePathFirstRecording) {
        this.mFilePathRecording1 = filePathFirstRecording;
    }

    public String getFilePathSecondRecording() {
        return mFilePathRecording2;
    }

    public void setFilePathSecondRecording(String filePathSecondRecording) {
        this.mFilePathRecording2 = filePathSecondRecording;
    }

    public String getFilePathThumb() {
        return mFilePathThumb;
    }

    public void setFilePathThumb(String filePathThumb) {
        this.mFilePathThumb = filePathThumb;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(int mOrder) {
        this.mOrder = mOrder;
    }

    @Override
    public int compareTo(Shape another) {
        // Returns 0 when either order is null, so such shapes keep their relative place under a
        // stable sort; otherwise orders compare numerically, e.g. 2 against 5 gives a negative
        // result.
        if (getOrder() == another.getOrder() || getOrder() == null || another.getOrder() == null) {
            return 0;
        }
        return getOrder().compareTo(another.getOrder());
    }

    protected boolean mFlat;
    protected Map<String, Object> mParsedInfo;
    protected Float[] mParsedTransform;
    protected String mTooltipText;

    public boolean isFlat() {
        return mFlat;
    }

    public void setFlat(boolean mFlat) {
        this.mFlat = mFlat;
    }

    public Pair<Float, Float> getTranslate() {
        // Arrays shorter than three values give a zero offset; otherwise the last two values are
        // the offset, so [1, 0, 0, 1, 25, 40] gives (25, 40).
        if (mParsedTransform == null || mParsedTransform.length < 3) {
            return new Pair<>(0f, 0f);
        }
        return new Pair<>(mParsedTransform[mParsedTransform.length - 2], mParsedTransform[mParsedTransform.length - 1]);
    }

    public Float[] getParsedTransform() {
        return mParsedTransform;
    }

    public boolean isCompletedforPuzzle() {
        // check if it has points
        return hasPoints();
    }

    public boolean isCompletedForSoundboard() {
        // check if it has points and (tool text or voice or linked photo)
        return hasPoints() && ((getTooltipText() != null && getTooltipText().length() > 0) || hasAudio() || mLinkToPhoto >= 0);
    }

    /**
     * Loads any answers already stored in the extended info before appending, so the new answer
     * joins them instead of starting a fresh list that would hide them.
     */
    public void addTextInputAnswer(String answer) {
        if (mTextInputAnswers == null) {
            mTextInputAnswers = getTextInputAnswers();
            if (mTextInputAnswers == null) {
                mTextInputAnswers = new ArrayList<String>();
            }
        }
        mTextInputAnswers.add(answer);
    }

    /**
     * Empties the cached list without nulling it, so later getTextInputAnswers calls return the
     * empty list rather than rereading the stored answers.
     */
    public void clearAnswers() {
        if (mTextInputAnswers != null) {
            mTextInputAnswers.clear();
        }
    }

    /**
     * Returns the cached list once set; otherwise it parses the raw extended info and caches the
     * value under "textAnswerArray". A parse failure or a missing key leaves the result null, so
     * the next call tries again.
     */
    public ArrayList<String> getTextInputAnswers() {
        if (mTextInputAnswers != null) {
            return mTextInputAnswers;
        }
        String extendedInfo = getExtendedInfo();
        if (extendedInfo != null) {
            try {
                Map<String, Object> settingsDict = Plist.fromXml(extendedInfo);
                mTextInputAnswers = (ArrayList<String>) settingsDict.get("textAnswerArray");
            } catch (XmlParseException e) {
                e.printStackTrace();
            }
        }

        return mTextInputAnswers;
    }

    /**
     * Reparses the extended info on every call. A missing key makes the boolean unboxing throw,
     * and that exception is swallowed along with parse errors, so the previous value (false at
     * first) is returned.
     */
    public boolean getUsingSpeakingMode() {
        String extendedInfo = getExtendedInfo();
        if (extendedInfo != null) {
            try {
                Map<String, Object> settingsDict = Plist.fromXml(extendedInfo);
                mUsingSpeakingMode = (boolean) settingsDict.get("isUsingSpeakingMode");
            } catch (Exception e) {

            }
        }
        return mUsingSpeakingMode;
    }

    protected String mTextInputLanguage;

    /**
     * Reparses on each call; a missing key sets null, while a parse failure keeps the last value
     * read.
     */
    public String getTextInputLanguage() {
        String extendedInfo = getExtendedInfo();
        if (extendedInfo != null) {
            try {
                Map<String, Object> settingsDict = Plist.fromXml(extendedInfo);
                mTextInputLanguage = (String) settingsDict.get("textInputLanguage");
            } catch (XmlParseException e) {
                e.printStackTrace();
            }
        }
        return mTextInputLanguage;
    }

    /**
     * Loads the answers first so the check also sees answers that exist only in the extended info.
     */
    public boolean isCompletedForTextInput() {
        if (mTextInputAnswers == null) {
            getTextInputAnswers();
        }
        // It must have points & at least one answer
        return hasPoints() && (mTextInputAnswers != null && !mTextInputAnswers.isEmpty());
    }

    public boolean hasPoints() {
        return getPoints() != null && !getPoints().isEmpty();
    }

    public boolean hasAudio() {
        // Only the first recording counts, and only while its file exists on disk.
        return mFilePathRecording1 != null && new File(mFilePathRecording1).exists();
    }

    public void setTooltipText(String mTooltipText) {
        this.mTooltipText = mTooltipText;
    }

    public String getTooltipText() {
        return mTooltipText;
    }
}
