/*
 * Builds a JSON score report for a finished game from a ScoreCounter. The top level holds game
 * fields and a map keyed by relative slide cover path. Each slide holds activities keyed by
 * relative folder path, and each activity holds a list of per-shape tallies.
 * createScoreResultsString drives the build, and createSlidesMap walks the ready photos and their
 * actions, looking up ShapeState records in the counter and opening audio files to read their
 * length. Building also changes the game it reads: it calls resetCounters on each Question and
 * clearCompletenessStatus on each visited action.
 */
package com.alvovan.lib.player.challenge;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PostResultsUtils {

    private static final String TAG = PostResultsUtils.class.getSimpleName();

    public PostResultsUtils() {
    }

    /**
     * Returns the serialised map, or null when any exception is thrown while the counter, game or
     * album is read, so callers must handle a null report.
     */
    public String createScoreResultsString(ScoreCounter counter, Context context) {

        try {
            HashMap<String, Object> data = new HashMap<>();
            data.put("version", counter.getGame().metaInfo.getVersion());
            data.put("albumStoreId", getAlbumId(counter));
            data.put("date", getPlistFormatDate());
            data.put("totalTimeSpent", counter.getTotalTimeSpent());
            data.put("totalQuestions", counter.getGame().getScoreQuestionsCount());
            GameMetaInfo metaInfo = counter.getGame().metaInfo;
            // isEdited is added only when true, so the JSON has no such key rather than a false
            // value.
            if(metaInfo != null && metaInfo.editedButNotUploaded)
                data.put("isEdited", metaInfo.editedButNotUploaded);
            HashMap<String, Object> mapSlides = createSlidesMap(counter, context);
            data.put("slides", mapSlides);

            // Lets the counter put its own entries into the same map just before it is serialised.
            counter.addAdditionalGameResultInfo(data);

            final String json = new Gson().toJson(data);
            Log.i(TAG, "Score result string: " + json);

            return json;

        } catch (Exception e){
            Log.e(TAG, "createScoreResultsString exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * slideCounter and activityCounter are positional indexes passed to getSecondsByAction, so
     * they must advance for every ready photo and every action in iteration order, including
     * activities later left out of the map.
     */
    private HashMap<String, Object> createSlidesMap(ScoreCounter counter, Context context){

        String dirName = counter.getGame().getPath();
        HashMap<String, Object> slidesMap = new HashMap<>();
        int slideCounter = 0;
        for (Photo slide : counter.getGame().getAlbum().getReadyPhotos()) {

            HashMap<String, Object> slideMap = new HashMap<>();
            slideMap.put("engineType", slide.getEngineType().getEngineTypeMarker());
            // Paths are made relative by removing every occurrence of the game directory, e.g.
            // dirName "/g" and "/g/a/t.png" gives "/a/t.png".
            slideMap.put("filePathThumb", slide.getThumbImagePath().replace(dirName, ""));

            HashMap<String, Object> activitiesMap = new HashMap<>();
            int activityCounter = 0;
            for (Action action : slide.getActions()) {

                HashMap<String, Object> activityMap = new HashMap<>();
                String activityName = null;
                if(action.getFolderPath() != null)
                    activityName = action.getFolderPath().replace(dirName, "");

                if(activityName != null)
                    activityMap.put("folderPath", activityName);

                // The intro length is in milliseconds from MediaPlayer, or 0 when there is no
                // file; the variable is then reused for timeSpent, whose cast drops the fraction,
                // e.g. 12.9 seconds becomes 12.
                int duration = getSoundDuration(context, action.getIntroRecordingPath());
                activityMap.put("duration", duration);
                duration = (int) counter.getSecondsByAction(slideCounter, activityCounter);
                activityMap.put("timeSpent", duration);

                ArrayList<HashMap<String, Object>> shapesArray = new ArrayList<>();
                // The action's own completion flag is the default; the branches below replace it
                // for questions and for shape-based actions.
                boolean allQuestionsAnswered = action.isActionCompleted();

                // Plain questions, soundboard slides, and puzzle or text-input actions each report
                // shapes differently; any other action sends an empty shapes list.
                if(!action.isPuzzleMode() && !action.isInTextInputMode()) {
                    if (action instanceof Question) {

                        Question question = (Question) action;

                        HashMap<String, Object> shapeMap = new HashMap<>();
                        shapeMap.put("filePathThumb", question.getShapeImagePath().replace(dirName, ""));
                        duration = getSoundDuration(context, question.getAudioRightAnswerPath());
                        shapeMap.put("duration1", duration);
                        duration = getSoundDuration(context, question.getAudioWrongAnswerPath());
                        shapeMap.put("duration2", duration);
                        shapeMap.put("tapped", question.getTapsCounter());
                        shapeMap.put("correct", question.getAnswersCounter());
                        shapeMap.put("mistakes", question.getMistakesCounter());
                        // A question with no correct answers counts as not completed, whatever
                        // isCompleted returns.
                        allQuestionsAnswered = question.getAnswersCounter() == 0 ? false : question.isCompleted();
                        shapesArray.add(shapeMap);

                        // Counters are reset only after being copied into the map.
                        question.resetCounters();

                    } else if (slide.getEngineType() == Photo.EngineType.SOUNDBOARD_ENGINE) {

                        HashMap<String, Object> shapeMap;
                        List<? extends Shape> shapes = action.getReadyShapes();

                        for (int i = 0; shapes != null && i < shapes.size(); i++) {
                            Shape shape = shapes.get(i);
                            // A shape with no recorded state gets a fresh ShapeState, so it is
                            // still listed rather than skipped.
                            ShapeState shapeState = getShapeStateForShape(counter, shape);
                            if (shapeState == null) shapeState = new ShapeState(shape);

                            // The action counts as completed only if every shape has at least one
                            // correct tap; with no shapes the default from isActionCompleted
                            // stays.
                            if (i == 0) allQuestionsAnswered = shapeState.getCorrectTapsCount() > 0;
                            else allQuestionsAnswered = allQuestionsAnswered && shapeState.getCorrectTapsCount() > 0;

                            shapeMap = new HashMap<>();
                            shapeMap.put("filePathThumb", shape.getFilePathThumb().replace(dirName, ""));
                            shapeMap.put("tapped", shapeState.getTapsCount());
                            shapeMap.put("correct", shapeState.getCorrectTapsCount());

                            shapesArray.add(shapeMap);
                        }
                    }
                } else {
                    if(action.getReadyShapes() != null) {

                        HashMap<String, Object> shapeMap;
                        boolean allShapesAnswered = true;

                        List<? extends Shape> shapes = action.getReadyShapes();

                        for (int i = 0; shapes != null && i < shapes.size(); i++) {
                            Shape shape = shapes.get(i);

                            ShapeState shapeState = getShapeStateForShape(counter, shape);
                            if (shapeState == null)
                                shapeState = new ShapeState(shape);


                            shapeMap = new HashMap<>();
                            shapeMap.put("filePathThumb", shape.getFilePathThumb()
                                    .replace(dirName, ""));

                            shapeMap.put("duration1", shapeState.calculateSound1Duration(context));
                            shapeMap.put("duration2", shapeState.calculateSound2Duration(context));
                            // Here tapped and correct are 0/1 flags per shape, not tap counts as
                            // in the soundboard branch.
                            shapeMap.put("tapped", shapeState.isAnswered() ? 1 : 0);
                            shapeMap.put("correct", shapeState.isAnsweredRight() ? 1 : 0);
                            shapeMap.put("mistakes", shapeState.getMistakesCount());

                            // For text input, tapped is recomputed from whether a correct answer
                            // or a mistakes array was recorded.
                            if (action.isInTextInputMode()) {

                                shapeMap.put("mistakes_data", shapeState.getTextInputMistakesArray());
                                shapeMap.put("correct_data", shapeState.getTextInputCorrectAnswer());
                                // when the input is correct we don't send the mistake array, but "tapped" must be set to 1
                                shapeMap.put("tapped", shapeState.getTextInputCorrectAnswer() != null || shapeState.getTextInputMistakesArray() != null ? 1 : 0);
                            }
                            boolean shapeAnswered = shapeState.isAnswered() ? true : false;
                            boolean shapeAnsweredRight = shapeState.isAnsweredRight() ? true : false;

                            allShapesAnswered = allShapesAnswered && shapeAnswered;

                            // Completion requires every shape to be answered right, e.g. right,
                            // right, wrong gives false; the first shape resets the default.
                            if (i == 0)
                                allQuestionsAnswered = shapeAnsweredRight;
                            else
                                allQuestionsAnswered = allQuestionsAnswered && shapeAnsweredRight;

                            shapesArray.add(shapeMap);
                        }
                    }
                }

                // add data to the activity map
                activityMap.put("completed", allQuestionsAnswered);
                activityMap.put("shapes", shapesArray);

                // Activities without a folder path have no key and are dropped, but
                // activityCounter still advances for them.
                if(activityName != null)
                    activitiesMap.put(activityName, activityMap);

                action.clearCompletenessStatus();

                activityCounter++;
            }

            slideMap.put("activities", activitiesMap);
            // Two slides with the same relative cover path share one key, so the later one
            // replaces the earlier.
            slidesMap.put(slide.getCoverImagePath().replace(dirName, ""), slideMap);

            slideCounter++;
        }

        return slidesMap;
    }

    /**
     * Local time to the second in a fixed pattern; the English locale keeps the output independent
     * of the device language.
     */
    private String getPlistFormatDate(){
        SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
        return mDateFormatter.format(new Date());
    }

    /**
     * Parses the store id as a double and rounds it, e.g. "12.0" gives 12 and "12.6" gives 13; a
     * null or non-numeric id leaves the result null.
     */
    private Long getAlbumId(ScoreCounter counter) {
        Long albumId = null;
        try {
            albumId = Math.round(Double.parseDouble(counter.getAlbumStoreId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumId;
    }

    /**
     * Linear scan of the counter's states comparing keyForShape values case-insensitively; the
     * first match wins, null when none matches.
     */
    private ShapeState getShapeStateForShape(ScoreCounter counter, Shape shape) {
        ShapeState shapeState;
        String shapeKey = ScoreCounter.keyForShape(shape);
        //find shape in the shapeStateList if exist
        for (ShapeState ss : counter.getShapeStates()) {
            if (shapeKey.equalsIgnoreCase(ScoreCounter.keyForShape(ss.getShape()))) {
                shapeState = ss;
               return shapeState;
            }
        }
        return null;
    }

    /**
     * Returns the audio length in milliseconds, or 0 when the path is null, the file is missing or
     * MediaPlayer.create returns null; the player is released at once.
     */
    private int getSoundDuration(Context context, String audioPath) {
        int duration = 0;
        MediaPlayer sp = null;
        if (audioPath != null) {
            File f = new File(audioPath);
            if (f.exists()) {
                sp = MediaPlayer.create(context, Uri.parse(audioPath));
                if (sp != null) {
                    duration = sp.getDuration();
                    sp.release();
                }
            }
        }
        return duration;
    }
}
