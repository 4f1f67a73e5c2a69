/*
 * Models one question of a photo: file paths for its recordings and shape image, a point list,
 * ordering and date, plus per-session tap, mistake and answer counters. Completion and the have*
 * checks look for the files on disk at each call. Its loading task parses the points with
 * PointsFastLoadFromXml on a lowered-priority background thread and reports LOADED or
 * LoadingFAILED, which the Photo loading task waits on.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Question extends Action {

    private static final String TAG = Question.class.getSimpleName();

    protected String shapePath;

    protected String questionsRecordingPath;

    protected String name;
    protected String answerRecordingPath;
    protected String shapeImagePath;
    protected String wrongRecordingPath;
    /**
     * Null until the loading task or setPoints assigns a list; a successful load replaces the
     * whole list.
     */
    protected List<Point> points;
    protected Date date;
    protected String mFolderPath;
    protected Integer order;

    public int getTapsCounter() {
        return mTapsCounter;
    }

    /**
     * The counters live only in memory and are cleared together by resetCounters.
     */
    public void incrementTapsCounter() {
        this.mTapsCounter++;
    }

    public void resetCounters() {
        this.mTapsCounter = 0;
        this.mAnswersCounter = 0;
        this.mMistakes = 0;
    }

    public int getMistakesCounter() {
        return mMistakes;
    }

    public void incrementMistakesCounter() {
        this.mMistakes++;
    }

    public int getAnswersCounter() {
        return mAnswersCounter;
    }

    public void incrementAnswersCounter() {
        this.mAnswersCounter++;
    }

    private int mTapsCounter;
    private int mMistakes;
    private int mAnswersCounter;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    @Override
    public List<Point> getPoints() {
        return this.points;
    }

    public void setPoints(List<Point> pPoints) {
        this.points = pPoints;
    }

    public String getShapePath() {
        return shapePath;
    }

    public void setShapePath(String pShapePath) {
        this.shapePath = pShapePath;
    }

    public String getAnswerRecordingPath() {
        return answerRecordingPath;
    }

    public void setAnswerRecordingPath(String pAnswerRecordingPath) {
        this.answerRecordingPath = pAnswerRecordingPath;
    }

    public String getQuestionsRecordingPath() {
        return questionsRecordingPath;
    }

    public void setQuestionsRecordingPath(String pQuestionsRecordingPath) {
        this.questionsRecordingPath = pQuestionsRecordingPath;
    }

    public String getWrongRecordingPath() {
        return wrongRecordingPath;
    }

    public void setWrongRecordingPath(String pWrongRecordingPath) {
        this.wrongRecordingPath = pWrongRecordingPath;
    }


    /**
     * Loads the question's points in the background
     */
    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(String... params) {
                Log.d(TAG, "doInBackground");

                // Android thread priorities are nice values, so a positive value lowers this
                // worker below the default priority.
                android.os.Process.setThreadPriority(9);

                State loadingResult = State.LOADED;
                long strat = System.currentTimeMillis();
                Log.d(TAG, "Loading points strated");

                PointsFastLoadFromXml loader = new PointsFastLoadFromXml();

                try {
                    // Points are replaced only on success. On parse or IO errors they keep their
                    // old value, and the task reports LoadingFAILED.
                    Question.this.points = loader.fastLoadInfoFromQuestion(Question.this);
                } catch (IOException e) {
                    Log.e(TAG, "createLoadingTask", e);
                    loadingResult = State.LoadingFAILED;
                } catch (ParserConfigurationException e) {
                    Log.e(TAG, "createLoadingTask", e);
                    loadingResult = State.LoadingFAILED;
                } catch (SAXException e) {
                    Log.e(TAG, "createLoadingTask", e);
                    loadingResult = State.LoadingFAILED;
                }
                // The elapsed time is only logged and does not affect the result.
                long createTime = System.currentTimeMillis() - strat;
                Log.d(TAG, "Loading points finished: "+ createTime);

                return  loadingResult;
            }
        };
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer pOrder) {
        order = pOrder;
    }

    /**
     * These overrides map the Action audio hooks onto this question's own recording paths.
     */
    @Override
    public String getIntroRecordingPath() {
        return getQuestionsRecordingPath();
    }

    @Override
    public String getAudioRightAnswerPath() {
        return getAnswerRecordingPath();
    }

    @Override
    public String getAudioWrongAnswerPath() {
        return getWrongRecordingPath();
    }

    public String getShapeImagePath() {
        return shapeImagePath;
    }

    public void setShapeImagePath(String shapeImagePath) {
        this.shapeImagePath = shapeImagePath;
    }

    /**
     * Both the question recording and the shape image file must exist; the answer and wrong
     * recordings are not required. Photo.isReady relies on this check.
     */
    @Override
    public boolean isCompleted() {
        return haveRecording() && haveAnswerShape();
    }

    public boolean haveAnswerShape() {

        if (shapeImagePath != null) {
            File answer = new File(shapeImagePath);
            if (answer.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the question recording, the same file hasIntro and getIntroRecordingPath rely on; a
     * null path counts as missing.
     */
    public boolean haveRecording() {
        if (questionsRecordingPath != null) {
            File questions = new File(questionsRecordingPath);
            if (questions.exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean haveAnswerRecording() {
        if (answerRecordingPath != null) {
            File answer = new File(answerRecordingPath);
            if (answer.exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean haveWrongRecording() {
        if (wrongRecordingPath != null) {
            File wrong = new File(wrongRecordingPath);
            if (wrong.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasIntro() {
        return haveRecording();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date pDate) {
        this.date = pDate;
    }

    @Override
    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String pFolderPath) {
        mFolderPath = pFolderPath;
    }

    /**
     * Questions always count toward the score.
     */
    @Override
    public boolean shouldCountScore() {
        return true;
    }
}
