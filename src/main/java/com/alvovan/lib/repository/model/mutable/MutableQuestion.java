/*
 * Holds an editable copy of a question whose files all live in one folder, and writes that folder
 * out on save. To record, a caller asks a getFuture...Path method for a fresh file name, records
 * to it, then reports it through the matching ...RecordedSuccesfully method. Those methods and
 * setPoints set questionChanged. save() writes the outline to a plist, deletes stray audio in the
 * folder, and returns a map of the question's fields, clearing questionChanged.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableQuestion extends Question {

	private static final String AUDIO_EXTENSION = "aac";
    private static final String THUMB_IMAGE_PATH = "imageThumb." + Settings.getOpacityImageExtension();
    private static final String SHAPE_PATH = "shape0.plist";

    public static final String LOG_TAG = MutableQuestion.class.getSimpleName();

	/**
	 * Folder that every written file goes into, kept without a trailing separator.
	 */
	private String basePath;
	/**
	 * Counters appended to the next recording file names; each getFuture call uses one and bumps
	 * it, so names never repeat within this object.
	 */
	int incrementalQ = 0;
	int incrementalA = 0;
	int incrementalW = 0;
	/**
	 * Factor applied to every x and y when the outline is written; 1 keeps the coordinates as they
	 * are.
	 */
	private float pathScale = 1;
	/**
	 * False after copying an existing question, true for a new folder, set by each edit and reset
	 * by save().
	 */
	private boolean questionChanged = false;

	/**
	 * Shares the source's file paths and point list, and takes the folder as the shape path up to
	 * its last '/', e.g. "/q/7/shape0.plist" gives "/q/7". The shape path must contain a '/', or
	 * substring(0, -1) throws.
	 */
	public MutableQuestion(Question question) {
		this.basePath = question.getShapePath().substring(0, question.getShapePath().lastIndexOf('/'));
		this.shapePath = question.getShapePath();
		this.shapeImagePath = question.getShapeImagePath();
		this.questionsRecordingPath = question.getQuestionsRecordingPath();
		this.answerRecordingPath = question.getAnswerRecordingPath();
		this.wrongRecordingPath = question.getWrongRecordingPath();
		this.points = question.getPoints();
		this.date = question.getDate();
	}

    /**
     * Creates the folder and its parents at once so later writes into basePath have somewhere to
     * go; marked changed because nothing is saved yet.
     */
    MutableQuestion(String questionFolderPath) {
		basePath = questionFolderPath;
		new File(questionFolderPath).mkdirs();
		questionChanged = true;
	}

	/**
	 * The first call gives "<base>/question0.aac" and the next "question1.aac"; the counter
	 * advances even if the path is never recorded to.
	 */
	public String getFutureQuestionRecordingPath() {
		return basePath + File.separator + "question" + (incrementalQ++)
				+ "." + AUDIO_EXTENSION;
	}

	public String getFutureAnswerRecordingPath() {
		return basePath + File.separator + "answer" + (incrementalA++) + "."
				+ AUDIO_EXTENSION;
	}

	public String getFutureWrongAnswerRecordingPath() {
		return basePath + File.separator + "wrong" + (incrementalW++) + "."
				+ AUDIO_EXTENSION;
	}

	/**
	 * Adopts the path as given, without checking that the file exists.
	 */
	public void questionRecordedSuccesfully(String recordingPath) {
		questionChanged = true;
		this.questionsRecordingPath = recordingPath;
	}

	public void answerRecordedSuccesfully(String recordingPath) {
		questionChanged = true;
		this.answerRecordingPath = recordingPath;
	}

	public void wrongAnswerRecordedSuccesfully(String recordingPath) {
		questionChanged = true;
		this.wrongRecordingPath = recordingPath;
	}

	@Override
	public void setPoints(List<Point> points) {
		questionChanged = true;
		super.setPoints(points);
	}

	public String getFutureShapeImagePath() {
		return basePath + File.separator + THUMB_IMAGE_PATH;
	}

	/**
	 * Writes a quarter-size thumbnail, e.g. 800x600 becomes 200x150, and only then records it as
	 * shapeImagePath, so a failed write keeps the old path. A null image does nothing, and an
	 * IOException is printed and swallowed.
	 */
	public void saveShapeImage(Bitmap image) {
        if (image == null) return;

        try {
			FileOutputStream fOut = new FileOutputStream(getFutureShapeImagePath());
            Log.d(LOG_TAG, "File path: " + getFutureShapeImagePath());
			int thumbWidth = image.getWidth() / 4;
			int thumbHeight = image.getHeight() / 4;
			Bitmap.createScaledBitmap(image, thumbWidth, thumbHeight, true).compress(Settings.getOpacityCompressFormat(), 100, fOut);
			fOut.close();
			shapeImagePath = getFutureShapeImagePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The outline is written first so shapePath is current, then audio is cleaned up against the
	 * three stored recording paths, then the map is built. A missing recording gets a fresh future
	 * path in the map only, while the field stays null, so each save uses up another counter
	 * value.
	 */
	public Map<String, Object> save() {
		shapePath = saveShapePath();
		removeUnusedFiles();
		Map<String, Object> q = new HashMap<String, Object>();
		q.put("ManagedObjectName", "Question");
		q.put("Name", "Question");
		// The date is set on the first save and kept from then on.
		if (date == null) {
			date = new Date();
		}
		q.put("date", date);
		q.put("filePathAnswerRecording",
				answerRecordingPath != null ? answerRecordingPath
						: getFutureAnswerRecordingPath());

		q.put("filePathWrongRecording",
				wrongRecordingPath != null ? wrongRecordingPath
						: getFutureWrongAnswerRecordingPath());
		q.put("filePathQuestionRecording",
				questionsRecordingPath != null ? questionsRecordingPath
						: getFutureQuestionRecordingPath());
		q.put("filePathShape", shapePath);
		q.put("filePathShapeImage", getShapeImagePath());
		q.put("isReady", isCompleted() ? 1 : 0);

		q.put("correctAnswers", 0);
		q.put("playCount", 0);
		q.put("wrongAnswers", 0);

		questionChanged = false;
		return q;
	}

	/**
	 * Deletes each file in the folder whose path ends in "aac" and matches none of the three
	 * recording paths, ignoring case; a null path matches nothing. With question0.aac and
	 * question1.aac present and question1 recorded, question0 is deleted.
	 */
	private void removeUnusedFiles() {
		File diractoryFolder = new File(basePath);
		for (File file : diractoryFolder.listFiles()) {
			String filePath = file.getAbsolutePath();
			if (!filePath.endsWith(AUDIO_EXTENSION)) {
				continue;
			}
			boolean answer = answerRecordingPath == null
					|| !filePath.equalsIgnoreCase(answerRecordingPath);
			boolean wrong = wrongRecordingPath == null
					|| !filePath.equalsIgnoreCase(wrongRecordingPath);
			boolean question = questionsRecordingPath == null
					|| !filePath.equalsIgnoreCase(questionsRecordingPath);
			if (answer && wrong && question) {
				file.delete();
			}
		}
	}

	/**
	 * Stores a list made of a leading true, one map per MOVE_TO or LINE_TO point holding its type
	 * and 8 bytes of x then y times pathScale, and a closing POINT_CLOSE entry with 8 zero bytes.
	 * Other point types are skipped. Returns null when there are no points or on IOException, and
	 * save stores that as shapePath.
	 */
	private String saveShapePath() {
		if (points == null) {
			return null;
		}
		String path = null;
		try {
			path = basePath + File.separator + SHAPE_PATH;
			List<Object> toSave = new ArrayList<Object>();
			toSave.add(true);
			for (Point point : points) {
				if (point.getType() == Point.POINT_MOVE_TO) {
					Map<String, Object> pointToSave = new HashMap<String, Object>();
					pointToSave.put("type", Point.POINT_MOVE_TO);
					byte[] pointValue = new byte[(4 * 2)];
					int offset = enc_ufloat32be(point.getX() * pathScale,
							pointValue, 0);
					offset += enc_ufloat32be(point.getY() * pathScale,
							pointValue, offset);
					pointToSave.put("points", pointValue);
					toSave.add(pointToSave);
				} else if (point.getType() == Point.POINT_LINE_TO) {
					Map<String, Object> pointToSave = new HashMap<String, Object>();
					pointToSave.put("type", Point.POINT_LINE_TO);
					byte[] pointValue = new byte[(4 * 2)];
					int offset = enc_ufloat32be(point.getX() * pathScale,
							pointValue, 0);
					offset += enc_ufloat32be(point.getY() * pathScale,
							pointValue, offset);
					pointToSave.put("points", pointValue);
					toSave.add(pointToSave);
				}
			}
			Map<String, Object> pointToSave = new HashMap<String, Object>();
			pointToSave.put("type", Point.POINT_CLOSE);
			pointToSave.put("points", new byte[(4 * 2)]);
			toSave.add(pointToSave);
			Plist.storeObject(toSave, path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return path;
	}

	/**
	 * Puts the float's IEEE-754 bits into 4 bytes from Offset, lowest byte first; 1.0f
	 * (0x3F800000) becomes 00 00 80 3F. It always returns 4, the bytes written, so callers add
	 * that to their offset; the buffer needs 4 free bytes there.
	 */
	public static int enc_ufloat32be(float number, byte[] buffer, int Offset) {
		int realNum = Float.floatToIntBits(number);
		buffer[Offset++] = (byte) (realNum & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 8) & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 16) & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 24) & 0xFF);
		return 4;
	}

	public float getPathScale() {
		return pathScale;
	}

	public void setPathScale(float pathScale) {
		this.pathScale = pathScale;
	}

	public boolean isQuestionChanged() {
		return questionChanged;
	}

	String getBasePath() {
		return basePath;
	}

}
