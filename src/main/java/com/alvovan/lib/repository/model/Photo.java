/*
 * Holds one photo's content, which is either a list of questions or a list of activities, plus
 * layers, cover, thumbnail and folder paths, and broadcasts list changes to observers through the
 * StateObservable base. Setting the cover path also derives sibling blur and util image paths. The
 * background and thumbnail methods decode image files with BitmapFactory, scaled with ImageUtils
 * or by screen density. The loading task prepares every question and then every activity one after
 * another, blocking on each child task. The engine type, resolved lazily from a one-letter marker,
 * selects the description text, the thumbnail drawable, the readiness rule and link-icon
 * visibility.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.ImageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Photo extends StateObservable implements Comparable<Photo> {
    private static final String TAG = Photo.class.getSimpleName();

    /**
     * Suffixes inserted just before the cover image's file extension to name the derived blur and
     * util images.
     */
    private static final String FILE_PATH_BLUR = "_blur";
    private static final String FILE_PATH_UTIL = "_util";
    

    /**
     * Null until setEngineType resolves a marker or getEngineType fills in the default;
     * setActivities reads this field directly, not through the getter.
     */
    protected EngineType mEngineType;
    protected List<ActivityType> mActivities;
    protected List<Question> questions ;
    protected List<Layer> mLayers ;
    private String mBlurImagePath;
    private String mUtilCoverImagePath;


    protected String mCoverImagePath;
    protected String folderPath;
    protected Bitmap thumbImage;
    protected String thumbImagePath;
    protected Integer order;


    /**
     * Compares the marker with each constant's reported marker, so "V" gives VIDEO_ENGINE and "Q"
     * gives QUESTION_ENGINE; a null or unmatched marker gives null, which getEngineType later
     * turns into QUESTION_ENGINE.
     */
    private EngineType getEngineTypeByMarker(String engineMarker) {
        EngineType markerType = null;
        if (engineMarker != null) {
            for (EngineType type : EngineType.values()) {
                if (engineMarker.equals(type.getEngineTypeMarker())) {
                    markerType = type;
                }
            }
        }
        return markerType;
    }

    public boolean isPhotoWithActivities(){
        return mActivities != null && !mActivities.isEmpty();
    }

    /**
     * The default is written back into the field, so later reads of mEngineType, including the
     * mode pushed by setActivities, also see QUESTION_ENGINE.
     */
    public EngineType getEngineType() {
        if (mEngineType == null) {
            mEngineType = EngineType.QUESTION_ENGINE;
        }

        return mEngineType;
    }

    public void setEngineType(String engineType) {
        this.mEngineType = getEngineTypeByMarker(engineType);
    }

    public List<? extends ActivityType> getActivities() {
        return mActivities;
    }

    /**
     * The list must be non-null because it is iterated. Each activity receives the current
     * mEngineType, so setEngineType should run first, or activities get a null mode. Observers are
     * notified on every call, even when the same list is passed again.
     */
    public void setActivities(List<ActivityType> activities) {
        mActivities = activities;

        for (ActivityType activity : activities) {
            activity.setMode(mEngineType);
        }
        setChanged();
        notifyObservers(mActivities);
    }

    public List<? extends Question> getQuestions() {
        return questions;
    }

    /**
     * Observers are notified only when a different list reference is passed; changing the current
     * list in place and passing it back notifies no one.
     */
    public void setQuestions(List<Question> pQuestions) {
        if (pQuestions != questions){
            questions = pQuestions;
            setChanged();
            notifyObservers(questions);
        }
    }
    
    
    public List<Layer> getLayers() {
        return mLayers;
    }

    /**
     * Same reference check as setQuestions: passing the list already held sends no notification.
     */
    public void setLayers(List<Layer> pLayers) {
        if (pLayers != mLayers){
            mLayers = pLayers;
            setChanged();
            notifyObservers(mLayers);
        }
    }
    
  
    public String getCoverImagePath() {
        return mCoverImagePath;
    }

    /**
     * A null path throws NullPointerException at split. The extension is the text after the last
     * dot, and every occurrence of it is replaced: "/a/cover.png" gives "/a/cover_blur.png" and
     * "/a/cover_util.png". A path with no dot yields derived paths equal to the cover path,
     * because ".<whole path>" is never found in it.
     */
    public void setCoverImagePath(String pCoverImagePath) {
        this.mCoverImagePath = pCoverImagePath;
        
        //recalculate coverImageBlur path
        String[] splitted = mCoverImagePath.split("\\.");
        String extension = "." +  splitted[splitted.length - 1];
        
        mBlurImagePath = mCoverImagePath.replace(extension, FILE_PATH_BLUR + extension);
        mUtilCoverImagePath = mCoverImagePath.replace(extension,FILE_PATH_UTIL + extension);
        
    }

    public String getBlurImagePath() {
        return mBlurImagePath;
    }
    
    public String getUtilCoverImagePath() {
        return mUtilCoverImagePath;
    }    
    
    /**
     * Method load original bitmapFactory.Option from original background image layer or cover Image if background image layer is absent   
     * @param targetWidth - maximum target image width
     * @param targetHeight - maximum target image height
     * @return Pair<BitmapFactory.Options , Point> were first parameter is BitmapFactory.Option of original image and second is approximate 
     * image size after scaling
     */
    public Pair<BitmapFactory.Options, Point> getBackgroundImageBounds(int targetWidth, int targetHeight) {
        File imageFile = null;

        // When a layer list exists, only its first BG layer is used, and the cover image is not a
        // fallback; a list without a BG layer leaves imageFile null, so the method returns null.
        if (mLayers != null) {
            for (Layer layer : mLayers) {
                if (layer.getType().equals(Layer.LayerType.BG.getName())) {
                    imageFile = new File(layer.getFilename());

                    Log.d(TAG, "background is layer image  " + layer.getFilename());
                    break;
                }
            }
        } else if (mCoverImagePath != null) {
            imageFile = new File(mCoverImagePath);
        }

        if (imageFile != null) {
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                //are not loaded to memory just decodes the metadata
                options.inJustDecodeBounds = true;
                
                // With inJustDecodeBounds set, this call fills only the options' out fields, which
                // calculateInSampleSize needs as the source size.
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                //calculate sample size
                Pair<Integer, Point> result = ImageUtils.calculateInSampleSize(options, targetWidth, targetHeight);

                options.inSampleSize = result.first;
                // Bounds-only mode stays on, so this second decode allocates no pixels; the
                // options returned carry the computed inSampleSize for a caller to decode with.
                options.inJustDecodeBounds = true;

                try {
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                } catch (Exception pE) {
                    Crashlytics.log(pE.getMessage() == null ?
                            "Error in getBackgroundImage" : pE.getMessage());
                    Crashlytics.logException(pE);
                }

                return new Pair<BitmapFactory.Options, Point>(options, result.second);
            }
        }

        // Also reached when the chosen file does not exist on disk.
        return null;
    }
    
    /**
     * Method load bitmap from original background image layer or from cover Image if background image layer is absent   
     * @param targetWidth - maximum target image width
     * @param targetHeight - maximum target image height
     * @return Pair<Bitmap, Point> were first parameter is bitmap and second is approximate 
     * image size after scaling
     */
    public Pair<Bitmap, Point> getBackgroundImage(int targetWidth, int targetHeight) {
        File imageFile = null;

        // The source is chosen by the same rule as getBackgroundImageBounds: the first BG layer
        // when layers exist, otherwise the cover image.
        if (mLayers != null) {
            for (Layer layer : mLayers) {
                if (layer.getType().equals(Layer.LayerType.BG.getName())) {
                    imageFile = new File(layer.getFilename());

                    Log.d(TAG, "background is layer image  " + layer.getFilename());
                    break;
                }
            }
        } else if (mCoverImagePath != null) {
            imageFile = new File(mCoverImagePath);


            Log.d(TAG, "background is cover image  " + mCoverImagePath);
        }

        if (imageFile != null) {
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;

                Log.d(TAG, "Bitmap load game image");
                //are not loaded to memory just decodes the metadata
                options.inJustDecodeBounds = true;
                
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                //calculate sample size
                Pair<Integer, Point> result = ImageUtils.calculateInSampleSize(options, targetWidth, targetHeight);

                options.inSampleSize = result.first;
                // Pixels are decoded now, subsampled by result.first; for example, an inSampleSize
                // of 2 turns a 2000x1000 file into roughly a 1000x500 bitmap.
                options.inJustDecodeBounds = false;

                try {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                } catch (Exception pE) {
                    Crashlytics.log(pE.getMessage() == null ?
                            "Error in getBackgroundImage" : pE.getMessage());
                    Crashlytics.logException(pE);
                }


                // If decoding threw, the pair is still returned, with a null bitmap; null for the
                // whole result means that no file was found.
                return new Pair<Bitmap, Point>(bitmap, result.second);
            }
        }

        return null;
    }


    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }



    /**
     * The first non-null bitmap is cached and returned for later calls whatever density they pass;
     * a null result is not cached, so the next call tries the file again.
     */
    public Bitmap getThumbImage(int targetDansity) {


        if (thumbImage == null) {
            thumbImage = loadThumbImage(targetDansity);
        }
        return thumbImage;
    }

    private Bitmap loadThumbImage(int targetDansity) {
        Bitmap image = null;
        if (thumbImagePath == null) {
            return null;
        }

        Log.d(TAG, "Bitmap load thumb image");

        File original = new File(thumbImagePath);
        if (original.exists()) {
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            // The file is treated as 160-dpi content and scaled by targetDansity/160, so a 100x100
            // thumbnail decoded for 320 becomes 200x200.
            bitmapFactoryOptions.inDensity = 160;
            bitmapFactoryOptions.inTargetDensity = targetDansity;
            bitmapFactoryOptions.inScaled = true;
            image = BitmapFactory.decodeFile(original.getAbsolutePath(), bitmapFactoryOptions);
        }

        return image;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Both photos need a non-null order: a null on either side throws NullPointerException during
     * unboxing or comparison, which also breaks sorting.
     */
    @Override
    public int compareTo(Photo another) {

        return getOrder().compareTo(another.getOrder());
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(String... pStrings) {
                Log.d(TAG, "doInBackground " + getCoverImagePath());
                State state = State.LOADED;

                // getQuestions must be non-null here. With no questions, the loop is skipped and
                // the state stays LOADED before activities run.
                float totalTexts = getQuestions().size();
                float currentLoaded = 0;
                for (Question question : getQuestions()) {

                    Log.d(TAG, "pre question loop " + question.getName());
                    // Each question's task is started and then waited on before the next starts,
                    // so questions load strictly one at a time in list order; the first result
                    // that is not LOADED stops the question loop.
                    LoadingTask loadingTask = question.prepareAsync();
                    Log.d(TAG, "question loop " + question.getName());

                    state = waitLoadingTaskToFinish(loadingTask);
                    if (state != State.LOADED) {
                        break;
                    }

                    // Progress is published before the counter is incremented, so with 4 questions
                    // the values are 0, 0.25, 0.5 and 0.75, and no 1.0 is sent.
                    float percentage = (currentLoaded / totalTexts);
                    publishProgress(percentage);

                    currentLoaded += 1f;
                }

                if (getActivities() != null) {
                    for (ActivityType activity : getActivities()) {
                        LoadingTask loadingTask = activity.prepareAsync();
                        state = waitLoadingTaskToFinish(loadingTask);
                    }
                }
                return state;
            }
        };
    }
    
    /**
     * Blocks the calling thread until the child task yields its State. An interruption or an
     * execution exception becomes LoadingFAILED, with the exception class added to the log; a
     * LoadingFAILED returned by the task itself is logged with a null class name.
     */
    protected State waitLoadingTaskToFinish(LoadingTask pLoadingTask) {
        State state = null;
        String exclass = null;
        try {
            state = pLoadingTask.get();
        } catch (InterruptedException e) {
            state = State.LoadingFAILED;
            e.printStackTrace();
            exclass = e.getClass().getSimpleName();
        } catch (ExecutionException e) {
            state = State.LoadingFAILED;
            e.printStackTrace();
            exclass = e.getClass().getSimpleName();
        }
        if (state == State.LoadingFAILED) {
            Logger.e(TAG, TAG + " LoadingFAILED path=" + mCoverImagePath + " " + exclass);
        }

        return state;
    }

    /**
     * A null list or an index at or past the end returns null; a negative index is not guarded and
     * makes get throw.
     */
    private Question getQuestionWithIndex (int index){
        List<? extends Question> questions = getQuestions();
        if (questions == null || questions.size() <= index){
            return null;
        }else {
            return questions.get(index);
        }
    }

    /**
     * With three activities and no question at index 2, getActionWithIndex(2) returns activity 0,
     * and index 3 returns null.
     */
    private ActivityType getActivityWithIndex (int index){
        List <? extends ActivityType> activities = getActivities();
        if (activities == null || activities.size() <= index || activities.size() == 0){
            return  null;
        }

        //the first activity is returned for any valid index
        return  activities.get(0);
    }

    /**
     * Questions take precedence; an activity is consulted only when no question exists at that
     * index.
     */
    public Action getActionWithIndex(int index){
        Action action = getQuestionWithIndex(index);

        if (action == null) {
            action = getActivityWithIndex(index);
        }

        return action;
    }

    /**
     * Get list of Actions. Activities if the photo has any, otherwise questions.
     */
    public List<? extends Action> getActions() {
        return isPhotoWithActivities() ? getActivities() : getQuestions();
    }

    /**
     * Check if we can play photo.
     * Slide engine photos are always ready, others need at least one completed action.
     */
    public boolean isReady() {
        if (getEngineType() == EngineType.SLIDE_ENGINE){
            return true;
        }

        boolean ready = false;

        if (getActions() == null) {
            ready = false;
        } else {
            // One completed action is enough; for a Question that means its question recording and
            // its shape image both exist on disk.
            for (Action action : getActions()) {
                if (action.isCompleted()) {
                    ready = true;
                    break;
                }
            }
        }

        return ready;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String pFolderPath) {
        folderPath = pFolderPath;
    }

    public String getPhotoDescription() {
        if (getEngineType() == null) {
            return null;
        }
        switch (getEngineType()) {
            case QUESTION_ENGINE:
                return AlvoVanApplication.getStr(R.string.question);
            case READING_ENGINE:
                return AlvoVanApplication.getStr(R.string.reading);
            case VIDEO_ENGINE:
                return AlvoVanApplication.getStr(R.string.video);
            case SOUNDBOARD_ENGINE:
                return AlvoVanApplication.getStr(R.string.soundboard);
            case PUZZLE_ENGINE:
                return AlvoVanApplication.getStr(R.string.shape_puzzle);
            case TEXT_INPUT_ENGINE:
                return AlvoVanApplication.getStr(R.string.create_text_input);
        }
        // Reached for SLIDE_ENGINE, which has no case in the switch above, so slide photos have no
        // description.
        return null;
    }

    public String getLongPhotoDescription() {
        if (getEngineType() == null) {
            return null;
        }
        switch (getEngineType()) {
            case QUESTION_ENGINE: {
                String description = getPhotoDescription();
                // Counts actions, which are the activities when any exist: with 3 it appends "
                // (3)" to the question text, and with 0 or 1 it appends nothing.
                int questionCount = getActions() != null ? getActions().size() : 0;
                description += questionCount > 1 ? " (" + questionCount + ")" : "";
                return description;
            }
            default:
                return getPhotoDescription();
        }
    }

    public int getEngineBitmapResource() {
        if (getEngineType() == null) {
            return 0;
        }

        switch (getEngineType()) {
            case QUESTION_ENGINE:
                return R.drawable.engine_thumb_question;
            case READING_ENGINE:
                return R.drawable.engine_thumb_reading;
            case VIDEO_ENGINE:
                return R.drawable.engine_thumb_video;
            case SOUNDBOARD_ENGINE:
                return R.drawable.engine_thumb_audio;
            case PUZZLE_ENGINE:
                return R.drawable.engine_thumb_shape;
            case TEXT_INPUT_ENGINE:
                return R.drawable.engine_thumb_text_input;
        }

        // SLIDE_ENGINE has no case in the switch, so it returns 0, meaning no drawable.
        return 0;
    }

    /**
     * Check link icon visibility. Only for SoundBoard and Reading engines,
     * visible if at least one activity links to another photo.
     * @return link icon visibility
     */
    public boolean isLinkIconVisible() {
        if (getEngineType() == EngineType.SOUNDBOARD_ENGINE ||
                getEngineType() == EngineType.READING_ENGINE) {
            if (getActivities() != null && !getActivities().isEmpty()) {
                for (Action action : getActivities()) {
                    if (action.shouldLinkToPhoto()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * photo engine modes
     */
    public enum EngineType {
        /**
         * Each constant carries the marker that getEngineTypeByMarker matches against.
         */
        READING_ENGINE("R"), SOUNDBOARD_ENGINE("A"), VIDEO_ENGINE("V"),
        QUESTION_ENGINE(""), PUZZLE_ENGINE("P"), TEXT_INPUT_ENGINE("T"),
        SLIDE_ENGINE("S");

        private String mEngineMarker;

        private EngineType(String marker) {
            mEngineMarker = marker;
        }

        /**
         * QUESTION_ENGINE reports "Q" instead of its stored marker, so "Q" is the only marker that
         * resolves to it.
         */
        public String getEngineTypeMarker() {
            if (this == QUESTION_ENGINE) {
                return "Q";
            } else {
                return mEngineMarker;
            }
        }
    }
}
