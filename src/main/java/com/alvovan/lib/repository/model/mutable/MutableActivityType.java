/*
 * Holds an editable copy of an activity: it wraps each shape in a MutableShape, records option
 * edits as keys in the extended-info map, and keeps a dirty flag. The flag is set by edits and
 * cleared by save, and isActivityChanged also consults each shape's own change state. save
 * flattens everything into a plist-ready map, with each shape serialised by its own save and the
 * extended info encoded as UTF-8 plist bytes.
 */
package com.alvovan.lib.repository.model.mutable;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableActivityType extends ActivityType {

  /**
   * Starts true so a brand-new activity counts as changed; only the copy constructor and save
   * clear it.
   */
  boolean activityChanged = true;
  /**
   * Starts at 1, so the first shape file probed is "shape1".
   */
  private int incremental = 1;
  protected List<MutableShape> mMutableShapes;

  public MutableActivityType(ActivityType activityType) {
    this.mMutableShapes = new ArrayList<>();
    mExtendedInfoData = activityType.getExtendedInfoData();
    mFolderPath = activityType.getFolderPath();
    mActivityIntroRecordingPath = activityType.getIntroRecordingPath();
    mReadingOnly = activityType.isReadingOnly();
    mPuzzleMode = activityType.isPuzzleMode();
    mTextInputMode = activityType.isInTextInputMode();
    mPuzzleStyle = activityType.getPuzzleStyle();
    for (Shape shape : activityType.getShapes()) {
      mMutableShapes.add(new MutableShape(shape));
    }
    // Reset after copying so a freshly loaded activity reports no change until something is
    // edited.
    activityChanged = false;
  }

  public MutableActivityType(String destinationFolderPath) {
    this.mMutableShapes = new ArrayList<>();
    mFolderPath = destinationFolderPath;
    new File(mFolderPath).mkdirs();
  }

  public void questionRecordedSuccesfully(String recordingPath) {
    mActivityIntroRecordingPath = recordingPath;
    activityChanged = true;
  }

  public String getFutureQuestionRecordingPath() {
    // The name is fixed, so each new recording lands on the same file in the activity folder.
    return mFolderPath + File.separator + "activity0.aac";
  }

  public String getQuestionsRecordingPath() {
    return mActivityIntroRecordingPath;
  }

  @Override
  public boolean isCompleted() {

    // Reading-only activities are complete once an intro path is set; the file itself is not
    // checked here, unlike hasRecording.
    if (this.isReadingOnly()) {
      return mActivityIntroRecordingPath != null;
    }

    // In each branch the activity is complete as soon as any one shape qualifies; with no shapes
    // every branch returns false.
    if (this.isInTextInputMode()) {
      boolean flag = false;
      for (Shape shape : getShapes()) {
        flag = flag || shape.isCompletedForTextInput();
      }
      return flag;
    }

    if (this.isPuzzleMode()) {
      boolean flag = false;
      for (Shape shape : getShapes()) {
        flag = flag || shape.hasPoints();
      }
      return flag;
    }

    boolean flag = false;
    for (Shape shape : getShapes()) {
      boolean status = isPuzzleMode() ? shape.isCompletedforPuzzle() : shape.isCompletedForSoundboard();
      flag = flag || status;
    }
    return flag;
  }

  public boolean isActivityChanged() {
    // The activity's own flag wins; otherwise any changed shape makes the activity changed, and an
    // empty shape list means unchanged.
    if (activityChanged) {
      return activityChanged;
    }

    if (getShapes().isEmpty()) {
      return false;
    }

    boolean flag = false;
    for (MutableShape shape : getShapes()) {
      flag = flag || shape.isShapeChanged();
    }

    return flag;
  }

  public void setAdvance(boolean advance) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    mExtendedInfoData.put("advance", advance);
    activityChanged = true;
  }

  public Map<String, Object> save() {
    Map<String, Object> modalMap = new HashMap<String, Object>();
    modalMap.put("ManagedObjectName", "Activity");
    // When nothing was recorded, the future path is written back into the field, so later calls
    // and hasRecording see it.
    mActivityIntroRecordingPath = mActivityIntroRecordingPath != null ? mActivityIntroRecordingPath : getFutureQuestionRecordingPath();
    modalMap.put("filePathIntroRecording", mActivityIntroRecordingPath);
    modalMap.put("folderPath", mFolderPath);
    // Shape order is 1-based and follows the list order, so deleting a shape renumbers those after
    // it.
    int i = 1;
    List<Map<String, Object>> shapesList = new ArrayList<Map<String, Object>>();
    for (MutableShape shape : getShapes()) {
      Map<String, Object> shapeMap = shape.save();
      shapeMap.put("order", i++);
      shapesList.add(shapeMap);
    }
    modalMap.put("shapes", shapesList);
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    String extendedInfoString = Plist.toPlist(mExtendedInfoData);
    byte[] extendedInfo = extendedInfoString.getBytes(Charset.forName("UTF-8"));
    modalMap.put("extendedInfo", extendedInfo);
    // Cleared only on the activity itself; shape change flags are left to each shape's save.
    activityChanged = false;
    return modalMap;
  }

  public boolean hasRecording() {
    return mActivityIntroRecordingPath != null && !mActivityIntroRecordingPath.isEmpty() && new File(mActivityIntroRecordingPath).exists();
  }

  String getBasePath() {
    return mFolderPath;
  }

  public void setFunMode(boolean funMode) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    // Only a real change of value marks the activity dirty, but the key is written either way.
    if (funMode != isFunMode()) {
      activityChanged = true;
    }
    mExtendedInfoData.put("funMode", funMode);
  }

  public void setPuzzleStyle(PuzzleStyle puzzleStyle) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    if (puzzleStyle != getPuzzleStyle()) {
      activityChanged = true;
    }
    // The style is stored by its marker, not by the enum value.
    mExtendedInfoData.put("ShapePuzzleTheme", puzzleStyle.getMarker());
  }

  public MutableShapeState addShapeFromPoints(List<Point> shapePoints) {
    String outputFilePath;
    do {
      // Probes shape1, shape2 and so on, skipping names already on disk; the counter keeps
      // advancing, so skipped numbers are never retried.
      outputFilePath = mFolderPath + File.separator + "shape" + incremental++;
    } while (new File(outputFilePath).exists());

    // The points list is copied, so later edits to the caller's list do not reach the shape.
    MutableShape shape = new MutableShape(outputFilePath, new ArrayList<>(shapePoints));
    mMutableShapes.add(shape);
    return new MutableShapeState(shape);
  }

  @Override
  public List<? extends MutableShape> getShapes() {
    return mMutableShapes;
  }

  public void setEasyMode(boolean easyMode) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    if (easyMode != isEasyMode()) {
      activityChanged = true;
    }
    mExtendedInfoData.put("showShape", easyMode);
  }

  public void setSoundFunMode(boolean soundFunMode) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    if (soundFunMode != isSoundFunMode()) {
      activityChanged = true;
    }
    mExtendedInfoData.put("soundFunMode", soundFunMode);
  }

  public void setSoundFlatMode(boolean soundFlatMode) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    if (soundFlatMode != isSoundFlatMode()) {
      activityChanged = true;
    }
    mExtendedInfoData.put("soundFlatMode", soundFlatMode);
  }

  public void setLinkToOtherPhoto(int photo) {
    if (mExtendedInfoData == null) {
      mExtendedInfoData = new HashMap<String, Object>();
    }
    int photoLink = getLinkToPhoto();
    // A value of -1 removes the link key instead of storing it; for example, an old link of 2 set
    // to -1 drops the key and marks the activity changed.
    if (photo == -1) {
      mExtendedInfoData.remove("linkToPage");
    }
    else {
      mExtendedInfoData.put("linkToPage", photo);
    }
    boolean flag = photoLink != photo;
    if (flag) {
      activityChanged = true;
    }
  }

  public void deleteShape(Shape shape) {
    // Marks the activity changed even when the shape was not in the list.
    getShapes().remove(shape);
    activityChanged = true;
  }


}
