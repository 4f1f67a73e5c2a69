/*
 * Editable photo whose questions and activities each own a numbered subfolder under basePath, kept
 * as mutable copies in its own lists. It is built either by copying a loaded Photo or by writing a
 * bitmap and its thumbnail into a new folder. Add methods create folder names and set the engine
 * type, and save prunes unused subfolders and incomplete questions before returning the photo as a
 * key-value map. Change tracking compares list sizes with the counts from the copy or last save,
 * plus a flag and each child's own changed state.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MutablePhoto extends Photo {
    private static final String PHOTO_IMAGE_PATH = "photo." + Settings.getImageExtension();
    private static final String THUMB_PHOTO_IMAGE_PATH = "thumb." + Settings.getImageExtension();
    /**
     * Folder where question and activity subfolders are created. It equals folderPath for copied
     * photos, but is the game path plus folderPath for photos created from an image.
     */
    protected String basePath;
    private List<MutableQuestion> mutableQuestions;
    private List<MutableActivityType> mutableActivities;
    /**
     * Next suffix tried for question folder names; incrementalA is the single counter shared by
     * every activity kind.
     */
    private int incremental = 0;
    private int incrementalA = 0;
    private boolean photoChanged = false;
    /**
     * List sizes at copy or last save; isPhotoChanged treats any difference as a change.
     */
    private int originalQuestionsCount = 0;
    private int originalActivitiesCount = 0;

    public MutablePhoto() {
    }

    /**
     * Wraps each source question and activity in a mutable copy and records the starting counts as
     * the change baseline.
     */
    public MutablePhoto(Photo src) {
        folderPath = src.getFolderPath();
        basePath = folderPath;
        mCoverImagePath = src.getCoverImagePath();
        thumbImagePath = src.getThumbImagePath();
        mutableQuestions = new ArrayList<>();
        mutableActivities = new ArrayList<>();
        mEngineType = src.getEngineType();

        if (src.getQuestions() != null) {
            for (Question question : src.getQuestions()) {
                mutableQuestions.add(new MutableQuestion(question));
            }
        }
        if (src.getActivities() != null) {
            for (ActivityType activityType : src.getActivities()) {
                mutableActivities.add(new MutableActivityType(activityType));
            }
        }

        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();

        // A source that is not ready loses its engine type, so save later writes the question
        // engine default.
        if (!src.isReady()) {
            mEngineType = null;
        }
    }

    /**
     * Returns null if any argument is null. The image is written to the photo file in the new
     * folder, and a 300 by 200 thumbnail from getBackgroundImage goes to the thumb file. Either
     * path stays null if its write fails, and the thumbnail is skipped when none is produced.
     */
    public static MutablePhoto createQuestionPhotoFromImage(Bitmap originalPhoto, String gameBasePath, String photoPath) {
        if (originalPhoto == null || photoPath == null || gameBasePath == null) {
            return null;
        }
        MutablePhoto photo = new MutablePhoto();
        photo.basePath = gameBasePath + File.separator + photoPath;
        photo.folderPath = photoPath;
        (new File(photo.basePath)).mkdirs();

        photo.mCoverImagePath = photo.savePhotoToDisk(originalPhoto, photo.getFuturePhotoImagePath());

        Pair<Bitmap, ?> thumbnail = photo.getBackgroundImage(300, 200);
        if (thumbnail != null && thumbnail.first != null) {
            photo.thumbImage = thumbnail.first;
            photo.thumbImagePath = photo.savePhotoToDisk(thumbnail.first, photo.getFutureThumbImagePath());
        }
        photo.mutableQuestions = new ArrayList<>();
        photo.mutableActivities = new ArrayList<>();
        return photo;
    }

    /**
     * Takes the first free folder name: with question0 and question1 on disk and the counter at 0,
     * the question goes in question2 and the counter is left at 3. Adding a question switches the
     * engine type to the question engine.
     */
    public MutableQuestion addQuestion() {
        String questionFolderName = "question" + incremental++;
        while ((new File(basePath + File.separator + questionFolderName)).exists()) {
            questionFolderName = "question" + incremental++;
        }
        MutableQuestion question = new MutableQuestion(this.basePath + File.separator + questionFolderName);
        mutableQuestions.add(question);
        setEngineType(EngineType.QUESTION_ENGINE.getEngineTypeMarker());
        return question;
    }

    public void removeEmptyActions() {
        removeEmptyQuestions();
        removeEmptyActivities();
    }

    /**
     * Drops questions that are not completed; i-- rechecks the element that shifted into the
     * removed slot. The engine type is cleared when no questions or activities remain, but a list
     * that is already empty returns before that check.
     */
    private void removeEmptyQuestions() {
        if (mutableQuestions.isEmpty()) {
            return;
        }

        for (int i = 0; i < mutableQuestions.size(); i++) {
            if (!mutableQuestions.get(i).isCompleted()) {
                mutableQuestions.remove(i);
                i--;
            }
        }

        if (mutableQuestions.size() == 0 && (mutableActivities == null || mutableActivities.isEmpty())) {
            setEngineType(null);
        }
    }

    /**
     * Same pruning for activities. save does not call it, so incomplete activities are saved
     * unless removeEmptyActions ran first.
     */
    private void removeEmptyActivities() {
        if (mutableActivities.isEmpty()) {
            return;
        }

        for (int i = 0; i < mutableActivities.size(); i++) {
            if (!mutableActivities.get(i).isCompleted()) {
                mutableActivities.remove(i);
                i--;
            }
        }

        if (mutableActivities.size() == 0 && (mutableQuestions == null || mutableQuestions.isEmpty())) {
            setEngineType(null);
        }
    }

    public boolean haveQuestions() {
        return mutableQuestions != null && mutableQuestions.size() > 0;
    }

    @Override
    public List<MutableQuestion> getQuestions() {
        return mutableQuestions;
    }

    @Override
    public List<MutableActivityType> getActivities() {
        return mutableActivities;
    }

    @Override
    public EngineType getEngineType() {
        return mEngineType;
    }

    /**
     * Fixed file names mean each photo folder holds one image and one thumbnail, and a new write
     * replaces the old file.
     */
    public String getFuturePhotoImagePath() {
        return basePath + File.separator + PHOTO_IMAGE_PATH;
    }

    public String getFutureThumbImagePath() {
        return basePath + File.separator + THUMB_PHOTO_IMAGE_PATH;
    }

    /**
     * Compresses at quality 90 in the format from Settings. Returns path on success, or null after
     * an IOException, and callers store that result as the image path.
     */
    public String savePhotoToDisk(Bitmap image, String path) {
        String buildedPath = null;
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(path);
            image.compress(Settings.getCompressFormat(), 90, fOut);
            fOut.close();
            buildedPath = path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buildedPath;
    }

    /**
     * Unused folders are deleted before incomplete questions are dropped, so the folders of those
     * questions survive this save. The photo is written with zeroed answer and play counts, the
     * current date, and the question engine when none is set. Afterwards the change baseline is
     * reset to the saved state.
     */
    public Map<String, Object> save() {
        removeUnusedFiles();
        Map<String, Object> photo = new HashMap<>();

        saveQuestionsTo(photo);
        saveActivitiesTo(photo);

        photo.put("ManagedObjectName", "Photo");
        photo.put("filePathImage", mCoverImagePath);
        photo.put("filePathImageThumb", thumbImagePath);
        photo.put("folderPath", folderPath);
        photo.put("isReady", isReady() ? 1 : 0);
        photo.put("date", new Date());
        EngineType engineType = getEngineType();
        engineType = engineType == null ? EngineType.QUESTION_ENGINE : engineType;
        photo.put("engineType", engineType.getEngineTypeMarker());
        photo.put("correctAnswers", 0);
        photo.put("playCount", 0);
        photo.put("wrongAnswers", 0);
        photoChanged = false;

        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();

        return photo;
    }

    private void saveQuestionsTo(Map<String, Object> photo) {
        removeEmptyQuestions();
        List<Map<String, Object>> questionsList = new ArrayList<>();
        int questionIndex = 0;
        for (MutableQuestion question : mutableQuestions) {
            Map<String, Object> questionObject = question.save();
            // order records each question's list position, starting at 0.
            questionObject.put("order", questionIndex++);
            questionsList.add(questionObject);
        }
        photo.put("questions", questionsList);
        // questionsEverAddedCount equals the number of questions saved this time.
        photo.put("questionsEverAddedCount", questionsList.size());
    }

    private void saveActivitiesTo(Map<String, Object> photo) {
        List<Map<String, Object>> activitiesList = new ArrayList<>();
        for (MutableActivityType activityType : mutableActivities) {
            Map<String, Object> activityTypeObject = activityType.save();
            activitiesList.add(activityTypeObject);
        }
        photo.put("activities", activitiesList);
    }

    // Deletes subfolders that belong to no question or activity
    private void removeUnusedFiles() {
        File parent = new File(basePath);
        for (File file : parent.listFiles()) {
            if (file.isDirectory()) {
                String filePath = file.getAbsolutePath();
                boolean usedFolder = false;

                for (MutableQuestion question : mutableQuestions) {
                    if (filePath.endsWith(question.getBasePath())) {
                        usedFolder = true;
                        break;
                    }
                }

                for (MutableActivityType activityType : mutableActivities) {
                    if (filePath.endsWith(activityType.getBasePath())) {
                        usedFolder = true;
                        break;
                    }
                }

                if (!usedFolder) {
                    FileUtils.deleteRecursive(file);
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        boolean isQuestionsReady = false;
        if (mutableQuestions != null) {
            for (Question question : mutableQuestions) {
                if (question.isCompleted()) {
                    isQuestionsReady = true;
                    break;
                }
            }
        }
        boolean isActivitiesReady = false;
        if (mutableActivities != null) {
            for (ActivityType activityType : mutableActivities) {
                if (activityType.isCompleted()) {
                    isActivitiesReady = true;
                    break;
                }
            }
        }
        return isQuestionsReady || isActivitiesReady;
    }

    public boolean isPhotoChanged() {
        // Size differences and the flag are checked first, then every child's changed state is
        // folded in.
        boolean hasChanges = photoChanged || originalQuestionsCount != mutableQuestions.size() ||
                originalActivitiesCount != mutableActivities.size();
        if (mutableQuestions != null) {
            for (MutableQuestion question : mutableQuestions) {
                hasChanges = hasChanges || question.isQuestionChanged();
            }
        }
        if (mutableActivities != null) {
            for (MutableActivityType activityType : mutableActivities) {
                hasChanges = hasChanges || activityType.isActivityChanged();
            }
        }
        return hasChanges;
    }

    public void setPhotoChanged() {
        photoChanged = true;
    }

    /**
     * Runs each task on a new thread of its own, with no pooling or limit.
     */
    @Override
    protected Executor getExecutor() {
        return command -> new Thread(command).start();
    }

    /**
     * All activity kinds share incrementalA, so once activity0 is taken the next activity of any
     * kind gets activity1 unless that folder exists. Each add sets the engine type to its own
     * kind, so the last activity added decides it.
     */
    public void addReadingActivity() {
        String folderName = "activity" + incrementalA++;
        while ((new File(basePath + File.separator + folderName)).exists()) {
            folderName = "activity" + incrementalA++;
        }
        MutableActivityType activity = new MutableActivityType(this.basePath + File.separator + folderName);
        activity.setReadingOnly(true);
        activity.setAdvance(true);
        mutableActivities.add(activity);
        setEngineType(EngineType.READING_ENGINE.getEngineTypeMarker());
    }

    /**
     * A puzzle activity starts in 3D style with easy and fun modes off.
     */
    public void addPuzzleActivity() {
        String folderName = "activity" + incrementalA++;
        while ((new File(basePath + File.separator + folderName)).exists()) {
            folderName = "activity" + incrementalA++;
        }
        MutableActivityType activity = new MutableActivityType(basePath + File.separator + folderName);
        activity.setReadingOnly(false);
        activity.setPuzzleMode(true);
        activity.setPuzzleStyle(ActivityType.PuzzleStyle.STYLE_3D);
        activity.setEasyMode(false);
        activity.setFunMode(false);
        mutableActivities.add(activity);
        setEngineType(EngineType.PUZZLE_ENGINE.getEngineTypeMarker());
    }

    /**
     * A text input activity starts with reading-only off and text input mode on.
     */
    public void addTextInputActivity() {
        String folderName = "activity" + incrementalA++;
        while ((new File(basePath + File.separator + folderName)).exists()) {
            folderName = "activity" + incrementalA++;
        }
        MutableActivityType activity = new MutableActivityType(basePath + File.separator + folderName);
        activity.setReadingOnly(false);
        activity.setTextInputMode(true);
        mutableActivities.add(activity);
        setEngineType(EngineType.TEXT_INPUT_ENGINE.getEngineTypeMarker());
    }

    /**
     * A soundboard activity starts with puzzle, flat and fun sound modes off.
     */
    public void addSoundboardActivity() {
        String folderName = "activity" + incrementalA++;
        while ((new File(basePath + File.separator + folderName)).exists()) {
            folderName = "activity" + incrementalA++;
        }
        MutableActivityType activity = new MutableActivityType(basePath + File.separator + folderName);
        activity.setReadingOnly(false);
        activity.setPuzzleMode(false);
        activity.setSoundFlatMode(false);
        activity.setSoundFunMode(false);
        mutableActivities.add(activity);
        setEngineType(EngineType.SOUNDBOARD_ENGINE.getEngineTypeMarker());
    }

    @Override
    public String getPhotoDescription() {
        return super.getPhotoDescription();
    }
}
