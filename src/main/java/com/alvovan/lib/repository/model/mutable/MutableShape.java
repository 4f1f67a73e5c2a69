/*
 * Keeps an editable copy of a shape stored in its own folder, tracks edits in shapeChanged and
 * persists them on save. setTranslate and audioRecordedSuccessfully always flag a change, while
 * setLinkedPhoto and setTooltipText flag one only when the value differs. save writes the outline
 * plist, builds the extended-info plist text, removes stray aac files, writes a thumbnail of
 * mShapeBitmap, fills in missing recording paths, and returns a map of the fields.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableShape extends Shape {

	private static final String TAG = "MutableShape";

	private static final String SHAPE_PATH = "shapePath.plist";
	private static final String AUDIO_EXTENSION = "aac";
	int incrementalA = 0;
	/**
	 * Suffix for getFutureRecordingPath; each call uses it and bumps it.
	 */
	int incrementalQ = 0;

	private boolean shapeChanged = false;

	/**
	 * Shares the source's values, including its point list and transform array, and starts with
	 * shapeChanged false.
	 */
	public MutableShape(Shape shape) {
		this.mFolderPath = shape.getFolderPath();
		this.mFilePath = shape.getFilePath();
		this.mFilePathRecording1 = shape.getFilePathFirstRecording();
		this.mFilePathRecording2 = shape.getFilePathSecondRecording();
		this.mFilePathThumb = shape.getFilePathThumb();
		this.mOrder = shape.getOrder();
		this.mFlat = shape.isFlat();
		this.mPoints = shape.getPoints();
		this.mParsedTransform = shape.getParsedTransform();
		this.mLinkToPhoto = shape.getLinkedPhoto();
		this.mTooltipText = shape.getTooltipText();
		this.mExtendedInfo = shape.getExtendedInfo();
		this.mTextInputAnswers = shape.getTextInputAnswers();
		this.mUsingSpeakingMode = shape.getUsingSpeakingMode();
	}

	/**
	 * Creates the folder and its parents so save can write into it; marked changed because nothing
	 * is saved yet.
	 */
	public MutableShape(String folderPath, ArrayList<Point> points) {
		mFolderPath = folderPath;
		new File(folderPath).mkdirs();
		setPoints(points);
		shapeChanged = true;
	}

	/**
	 * Makes a six-entry transform whose first four entries are 1, 0, 0, 1 and whose last two are
	 * the translation that setTranslate overwrites; (2, 3) gives 100 and 150.
	 */
	public void initParsedTransform(int xRatio, int yRatio) {
		mParsedTransform = new Float[] { 1f, 0f, 0f, 1f, xRatio * 50f,
				yRatio * 50f };
	}

	/**
	 * With no transform yet, a default is built first so entries 0 to 3 hold 1, 0, 0, 1 before the
	 * translation is replaced.
	 */
	public void setTranslate(float x, float y) {
		if (mParsedTransform == null) {
			initParsedTransform(1, 1);
		}
		mParsedTransform[4] = x;
		mParsedTransform[5] = y;
		shapeChanged = true;
	}

	/**
	 * Two mutable shapes are equal when their folder paths match; the other shape's folder path
	 * must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MutableShape)) {
			return false;
		}
		Shape other = (Shape) o;
		return other.getFolderPath().equals(getFolderPath());
	}

	/**
	 * Fills only the first recording slot.
	 */
	public void audioRecordedSuccessfully(String recordingPath) {

		this.mFilePathRecording1 = recordingPath;
		shapeChanged = true;
	}

	/**
	 * Gives "<folder>/record1_0.aac", then "record1_1.aac"; the "1" after "record" is fixed.
	 */
	public String getFutureRecordingPath() {
		return mFolderPath + File.separator + "record" + 1 + "_"
				+ (incrementalQ++) + "." + AUDIO_EXTENSION;
	}

	public boolean isShapeChanged() {
		return shapeChanged;
	}

	/**
	 * removeUnusedFiles runs before the missing recording paths are filled in, so it compares
	 * against the recordings set so far. A shape with neither recording gets record1_N and
	 * record1_N+1 from the one counter. The thumbnail path goes into the map even when
	 * mShapeBitmap is null and nothing is written.
	 */
	public Map<String, Object> save() {
		mFilePath = saveShapePath();
		mExtendedInfo = generateExtendedInfo();
		removeUnusedFiles();
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("ManagedObjectName", "Shape");
		s.put("folderPath", mFolderPath);
		// Extended info is stored as UTF-8 bytes, not as a string.
		s.put("extendedInfo", mExtendedInfo.getBytes(Charset.forName("UTF-8")));
		s.put("filePathThumb", getShapeThumbFile());
		s.put("filePath", mFilePath);
		saveShapeThumbImage(mShapeBitmap);
		mFilePathRecording1 = mFilePathRecording1 != null ? mFilePathRecording1
				: getFutureRecordingPath();
		mFilePathRecording2 = mFilePathRecording2 != null ? mFilePathRecording2
				: getFutureRecordingPath();

		s.put("filePathRecording1", mFilePathRecording1);
		s.put("filePathRecording2", mFilePathRecording2);
		shapeChanged = false;
		return s;
	}

	@NonNull
	private String getShapeThumbFile() {
		return mFolderPath + File.separator + "shapeImg." + Settings.getImageExtension();
	}

	/**
	 * Write the bitmap to the shape folder
	 */
	public void saveShapeThumbImage(Bitmap image) {
		if (image == null) return;

		try {
			FileOutputStream fOut = new FileOutputStream(getShapeThumbFile());
			// Uses whole-number division by 150: a width of 600 gives ratio 4 and a 150-wide thumb
			// with height/4. Any width under 300 gives ratio 0 or 1 and keeps the full size, and
			// the height uses the same ratio so the shape's proportions hold.
			int thumbRatio = image.getWidth() / 150;
			int thumbWidth = thumbRatio > 1 ? image.getWidth() / thumbRatio : image.getWidth();
			int thumbHeight = thumbRatio > 1 ? image.getHeight() / thumbRatio : image.getHeight();
			Bitmap.createScaledBitmap(image, thumbWidth, thumbHeight, true).compress(
					Settings.getOpacityCompressFormat(), 100, fOut);
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * originTransform holds the transform array as JSON text, which Gson writes as "null" when
	 * unset. linkToPage is added only when it is 0 or more, the tooltip only when non-empty, and
	 * the answers and speaking mode only when there is at least one answer. The dictionary is then
	 * turned into plist XML text.
	 */
	private String generateExtendedInfo() {
		Map<String, Object> extendedInfo = new HashMap<String, Object>();

		Gson gson = new Gson();
		extendedInfo.put("originTransform", gson.toJson(mParsedTransform));

		if (mLinkToPhoto >= 0) {
			extendedInfo.put("linkToPage", mLinkToPhoto);
		}

		if (mTooltipText != null && mTooltipText.length() > 0) {
			extendedInfo.put("toolTipText", mTooltipText);
		}

		if (mTooltipText != null && mTooltipText.length() > 0) {
			extendedInfo.put("toolTipText", mTooltipText);
		}

		if (mTextInputAnswers != null && !mTextInputAnswers.isEmpty()) {
			extendedInfo.put("textAnswerArray", mTextInputAnswers);
			extendedInfo.put("isUsingSpeakingMode", mUsingSpeakingMode);
		}
		String extendedInfoString = Plist.toPlist(extendedInfo);

		Log.d(TAG, "toPlist: " + extendedInfoString);
		return extendedInfoString;
	}

	/**
	 * Same list layout as the question outline but unscaled, and QUAD_TO and CUBE_TO points are
	 * kept with 24 bytes in the order x, y, cp1x, cp1y, cp2x, cp2y. Other types are skipped, and
	 * null is returned when there are no points or on IOException.
	 */
	private String saveShapePath() {
		if (mPoints == null) {
			return null;
		}

		String path = null;
		try {
			path = mFolderPath + File.separator + SHAPE_PATH;
			List<Object> toSave = new ArrayList<Object>();
			toSave.add(true);
			for (Point point : getPoints()) {
				if (point.getType() == Point.POINT_MOVE_TO || point.getType() == Point.POINT_LINE_TO) {
					Map<String, Object> pointToSave = new HashMap<String, Object>();
					pointToSave.put("type", point.getType());
					byte[] pointValue = new byte[(4 * 2)];
					int offset = enc_ufloat32be(point.getX() * 1, pointValue, 0);
					offset += enc_ufloat32be(point.getY() * 1, pointValue, offset);
					pointToSave.put("points", pointValue);
					toSave.add(pointToSave);
				} else if (point.getType() == Point.POINT_QUAD_TO
						|| point.getType() == Point.POINT_CUBE_TO) {
					Map<String, Object> pointToSave = new HashMap<String, Object>();
					pointToSave.put("type", point.getType());
					byte[] pointValue = new byte[(4 * 6)];
					int offset = enc_ufloat32be(point.getX() * 1, pointValue, 0);
					offset += enc_ufloat32be(point.getY() * 1, pointValue, offset);
					offset += enc_ufloat32be(point.getCP1X() * 1, pointValue, offset);
					offset += enc_ufloat32be(point.getCP1Y() * 1, pointValue, offset);
					offset += enc_ufloat32be(point.getCP2X() * 1, pointValue, offset);
					offset += enc_ufloat32be(point.getCP2Y() * 1, pointValue, offset);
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
	 * Writes the float bits as 4 bytes from Offset, lowest byte first, and returns 4 for the
	 * caller's offset.
	 */
	public static int enc_ufloat32be(float number, byte[] buffer, int Offset) {
		int realNum = Float.floatToIntBits(number);
		buffer[Offset++] = (byte) (realNum & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 8) & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 16) & 0xFF);
		buffer[Offset++] = (byte) ((realNum >> 24) & 0xFF);
		return 4;
	}

	/**
	 * Keeps aac files matching either recording path, ignoring case, and deletes the rest; a null
	 * slot keeps nothing.
	 */
	private void removeUnusedFiles() {
		File diractoryFolder = new File(mFolderPath);
		for (File file : diractoryFolder.listFiles()) {
			String filePath = file.getAbsolutePath();
			if (!filePath.endsWith(AUDIO_EXTENSION)) {
				continue;
			}

			boolean rec1 = mFilePathRecording1 == null || !filePath
					.equalsIgnoreCase(mFilePathRecording1);
			boolean rec2 = mFilePathRecording2 == null || !filePath
					.equalsIgnoreCase(mFilePathRecording2);

			if (rec1 && rec2) {
				file.delete();
			}
		}
	}

	/**
	 * Flags a change only when the link really differs.
	 */
	public void setLinkedPhoto(int linkToPhoto) {
		if (mLinkToPhoto != linkToPhoto) {
			shapeChanged = true;
		}
		mLinkToPhoto = linkToPhoto;
	}

	/**
	 * The reference check skips the same object; otherwise a null or different old text flags a
	 * change. "a" followed by a new String "a" is not flagged, but "a" followed by null is.
	 */
	@Override
	public void setTooltipText(String tooltipText) {
		if (mTooltipText != tooltipText) {
			if (mTooltipText == null || !mTooltipText.equals(tooltipText)) {
				shapeChanged = true;
			}
		}
		mTooltipText = tooltipText;
	}

}
