/*
 * Builds an Album from a plist file. loadWithPath parses the file with xmlwise into nested maps
 * and lists, and albumFromPlist reads the album fields. Below the album, photosFromPlist builds
 * the photos, each photo gets its questions and activities, and each activity gets its shapes;
 * each photo's layers come from GameLayersLoader. Every file path taken from the plist is joined
 * to the plist's own directory and checked by pathInFolder. Point data is loaded later and
 * separately by setShapesForActivity and setPointsForQuestion, which read the first two
 * little-endian floats of each entry.
 */
package com.alvovan.lib.repository.model.loader;

import android.util.Log;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

public class GameXmlRepresentation {

	private static final String TAG = "GameXmlRepresentation";

	public static Album loadWithPath(String path) throws XmlParseException,
			IOException {
		File file = new File(path);
		// All relative paths in the plist are resolved against this directory, not the current
		// working directory.
		String parentPath = file.getParentFile().getAbsolutePath();

		Object object = Plist.fromXmlElement(Xmlwise.loadXml(path));
		return albumFromPlist((Map<String, Object>) object, parentPath);
	}

	@SuppressWarnings("unchecked")
	private static Album albumFromPlist(Map<String, Object> map,
			String parentPath) {

		// A null or empty root dictionary yields a null album instead of an exception.
		if (map == null || map.size() == 0)
			return null;
		String name = (String) map.get("name");
		String originId = (String) map.get("originId");
		String uniqueId = (String) map.get("uniqueId");
		String folderPath = (String) map.get("folderPath");
		String musicFile = (String) map.get("musicFile");
		Integer order = (Integer) map.get("order");
		Integer coverType = (Integer) map.get("coverType");
		Integer retina = (Integer) map.get("isRetina");
		Integer version = (Integer) map.get("version");

		Object oDoc = map.get("docVersion");
		String extendedInfo = null;
		
		try {
			// extendedInfo may be stored as plist data bytes, which are decoded as UTF-8, or as a
			// string; any other type leaves it null, and the setter below is then skipped.
			Object oExtendedInfo = map.get("extendedInfo");
			if(oExtendedInfo instanceof byte[]){
				extendedInfo = new String((byte[]) oExtendedInfo,"UTF-8");
			}else if (oExtendedInfo instanceof String){
				extendedInfo = (String) oExtendedInfo;
			}
		} catch(Exception e){
			Log.e(TAG, "setExtendedInfo Exception: " + e.getMessage());
		}
		

		Double doc = null;
		// docVersion is kept only when the plist holds a real number; an integer value gives null.
		if (oDoc instanceof Double){
			doc = (Double) oDoc;
		}

		Date date = (Date) map.get("date");
		Date modifiedDate = (Date) map.get("modifedDate");
		Date uploadDate = (Date) map.get("uploadDate");
		Integer suffleType = (Integer) map.get("shuffleType");

		// The same shuffle type is passed down, so photos, questions and activities are all
		// reordered under one rule.
		List<Photo> photos = photosFromPlist(
				(List<Map<String, Object>>) map.get("photos"), parentPath,suffleType);

		for (Photo photo : photos) {
			// The layers can be null when that photo's layers.json cannot be loaded.
			photo.setLayers(GameLayersLoader.readPhotoLayersJson(photo
					.getFolderPath()));
		}

		Album album = new Album(name, photos);
		album.setOrder(order);
		album.setMusicFile(musicFile);
		album.setCoverType(coverType);
		album.setSuffleType(suffleType);
		album.setOriginID(originId);
		album.setUniqueId(uniqueId);
		album.setDate(date);
		album.setVersion(version);
		album.setDocVersion(doc);
		album.setModifiedDate(modifiedDate);
		album.setUploadDate(uploadDate);
		album.setFolderPath(folderPath);
		if (extendedInfo != null)
			album.setExtendedInfo(extendedInfo);

		return album;
	}

	@SuppressWarnings("unchecked")
	private static List<Photo> photosFromPlist(
			List<Map<String, Object>> photosArray, String parentPath, Integer shuffleType) {
		List<Photo> photos = new ArrayList<Photo>();
		for (Map<String, Object> map : photosArray) {
			Photo photo = new Photo();
			// The name is joined by string concatenation, so a missing key becomes the text "null"
			// under the folder and passes the check.
			photo.setCoverImagePath(pathInFolder(parentPath, "/",
					map.get("filePathImage")));
			photo.setThumbImagePath(pathInFolder(parentPath, "/",
					map.get("filePathImageThumb")));
			photo.setQuestions(questionsFromPlist(
					(List<Map<String, Object>>) map.get("questions"),
					parentPath,shuffleType));
			photo.setEngineType((String) map.get("engineType"));
			photo.setActivities(getActivitiesFromPlist(
					(List<Map<String, Object>>) map.get("activities"),
					parentPath,shuffleType));
			photo.setOrder((Integer) map.get("order"));
			photo.setFolderPath(pathInFolder(parentPath, "/",
					map.get("folderPath")));
			photos.add(photo);
		}
		// Sorting happens before shuffling, so the fixed first and last positions are the first
		// and last items in the natural order.
		Collections.sort(photos);
		shuffle(photos, shuffleType);
		
		return photos;
	}

	/**
	 * The canonical check matches the one in GameLayersLoader, but a failure here throws the
	 * unchecked IllegalArgumentException. That exception propagates out of loadWithPath and aborts
	 * the whole album.
	 */
	private static String pathInFolder(String folder, String separator, Object name) {
		String child = folder + separator + name;
		try {
			String base = new File(folder).getCanonicalPath();
			String resolved = new File(child).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (resolved.equals(base) || resolved.startsWith(prefix)) {
				return child;
			}
		} catch (IOException e) {
			Log.e(TAG, "pathInFolder: " + e.getMessage());
		}
		throw new IllegalArgumentException("Path outside game folder: " + name);
	}

	private static void shuffle(List<?> list, Integer shuffleType) {
		// With n items, subList(1, n-2) shuffles indices 1 to n-3. For n=6, indices 1 to 3 move
		// while 0, 4 and 5 stay in place. For n=4 the range holds one item, so nothing changes;
		// types other than 1 and 2 also leave the list as is.
		if (shuffleType == null || list == null || list.size()<4) return;
		// 1 - shuffle all items except the first and the last two
		if (shuffleType == 1) {
			Collections.shuffle(list.subList(1, list.size() - 2));
		}
		
		// 2 - same range as 1
		if (shuffleType == 2) {
			Collections.shuffle(list.subList(1, list.size() - 2));
		}
	}

	private static List<ActivityType> getActivitiesFromPlist(
			List<Map<String, Object>> activitiesArray, String parentPath, Integer shuffleType) {
		List<ActivityType> activities = new ArrayList<ActivityType>();
		// A missing activities key gives an empty list here, whereas questions and shapes iterate
		// their arrays directly.
		if (activitiesArray == null) {
			return activities;
		}
		
		for (Map<String, Object> map : activitiesArray) {
			ActivityType activity = new ActivityType();
			
			String extendedInfoDataString = null;
			try {
				// The bytes hold a nested plist XML document. A missing key makes new String
				// throw, and the catch only logs it, so the activity is kept without extended
				// data.
				extendedInfoDataString = new String((byte[]) map.get("extendedInfo"),"UTF-8");
				if (!extendedInfoDataString.isEmpty()) {
					activity.setExtendedInfoData(Plist.fromXml(extendedInfoDataString));
				}
			} catch (Exception e) {
				Log.e(TAG,"ExtendedInfoData: " +  extendedInfoDataString);
				Log.e(TAG, "getActivitiesFromPlist path=" + parentPath,e);
			}
			
			// Shape paths are resolved against the album directory, not the activity folder.
			activity.setShapes(getActivityShapes(map,parentPath));
			activity.setActivityIntroRecordingPath(pathInFolder(parentPath, File.separator, map.get("filePathIntroRecording")));
			activity.setFolderPath(pathInFolder(parentPath, File.separator, map.get("folderPath")));
			activity.setOrder((Integer) map.get("order"));
			activities.add(activity);
		}
		
		Collections.sort(activities);
		shuffle(activities, shuffleType);
		return activities;
	}

	@SuppressWarnings("unchecked")
	private static List<Shape> getActivityShapes(
			Map<String, Object> activityMap, String path) {
		List<Shape> shapes = new ArrayList<Shape>();
		List<Map<String, Object>> shapesArray = (List<Map<String, Object>>) activityMap.get("shapes");
		for (Map<String, Object> shapeMap : shapesArray ) {
			Shape shape = new Shape();
			try {
				// A missing or non-byte extendedInfo is logged and the shape keeps its default
				// extended info.
				shape.setExtendedInfo(new String((byte[]) shapeMap.get("extendedInfo"),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "path: " + path + " Error: " + e.toString());
			} catch (Exception e){
				Log.e(TAG, "path: " + path + " Error: " + e.toString());
			}
			
			// Each shape path is checked; one path outside the folder throws and ends the whole
			// album load.
			shape.setFilePath(pathInFolder(path, File.separator, shapeMap.get("filePath")));
			shape.setFilePathFirstRecording(pathInFolder(path, File.separator, shapeMap.get("filePathRecording1")));
			shape.setFilePathSecondRecording(pathInFolder(path, File.separator, shapeMap.get("filePathRecording2")));
			shape.setFilePathThumb(pathInFolder(path, File.separator, shapeMap.get("filePathThumb")));
			shape.setFolderPath(pathInFolder(path, File.separator, shapeMap.get("folderPath")));
			shape.setOrder((Integer) shapeMap.get("order"));
			shapes.add(shape);
		}
		
		Collections.sort(shapes);
		return shapes;
	}

	/**
	 * For each shape, loads the plist array at its file path and keeps one Point for each
	 * dictionary entry that has at least 8 bytes of point data. Non-dictionary entries and short
	 * data are skipped. A parse or IO error leaves that shape's points unchanged and moves on to
	 * the next shape.
	 */
	public static void setShapesForActivity( ActivityType activity) {
		if(activity == null){
			return;
		}
		for (Shape shape: activity.getShapes()){
			List<Point> points = new ArrayList<Point>();

			try {
				Log.d(TAG, "Loading points plist " + shape.getFilePath());
				@SuppressWarnings("unchecked")
				ArrayList<Object> pointslist = (ArrayList<Object>) Plist.loadObject(new File(shape.getFilePath()));
				for (Object pointObject : pointslist) {
					if (!(pointObject instanceof Map)) {
						continue;
					}

					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) pointObject;
					Integer type = (Integer) map.get("type");
					byte[] pointsBA = (byte[]) map.get("points");
					if (pointsBA.length < 8) {
						continue;
					}

					// first point: two little-endian floats
					ByteBuffer buffer = ByteBuffer.wrap(pointsBA, 0, 8).order(ByteOrder.LITTLE_ENDIAN);

					float x = buffer.getFloat();
					float y = buffer.getFloat();

					points.add(new Point(type, x, y));
				}
			} catch (XmlParseException e) {
				Log.e(TAG, e.getMessage());
				continue;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				continue;
			}
			Log.d(TAG, "Loaded points plist " + shape.getFilePath());

			// Replaces the shape's point list only after the whole file was read.
			shape.setPoints(points);
		}

	}

	@SuppressWarnings("unchecked")
	private static List<Question> questionsFromPlist(
			List<Map<String, Object>> questionsArray, String parentPath, Integer shuffleType) {
		List<Question> questions = new ArrayList<Question>();
		// Each question's paths are checked like the photo paths, and the list is then sorted and
		// shuffled under the album's shuffle type.
		for (Map<String, Object> map : questionsArray) {
			Question question = new Question();
			question.setName((String) map.get("Name"));
			question.setShapePath(pathInFolder(parentPath, File.separator,
					map.get("filePathShape")));
			question.setShapeImagePath(pathInFolder(parentPath, File.separator,
					map.get("filePathShapeImage")));
			question.setQuestionsRecordingPath(pathInFolder(parentPath, File.separator,
					map.get("filePathQuestionRecording")));
			question.setAnswerRecordingPath(pathInFolder(parentPath, File.separator,
					map.get("filePathAnswerRecording")));
			question.setWrongRecordingPath(pathInFolder(parentPath, File.separator,
					map.get("filePathWrongRecording")));
			question.setOrder((Integer) map.get("order"));
			question.setDate((Date) map.get("date"));
			question.setFolderPath((String) map.get("folderPath"));
			questions.add(question);
		}
		Collections.sort(questions);
		shuffle(questions, shuffleType);
		return questions;
	}

	/**
	 * Uses the same entry format as setShapesForActivity, reading the file at the question's shape
	 * path. On a parse or IO error it returns early and leaves the question's points unchanged.
	 */
	public static void setPointsForQuestion(Question question) {
		List<Point> points = new ArrayList<Point>();

		try {
			Log.d(TAG, "Loading " + question.getShapePath());
			@SuppressWarnings("unchecked")
			ArrayList<Object> plistItems = (ArrayList<Object>) Plist
					.loadObject(new File(question.getShapePath()));
			for (Object pointObject : plistItems) {
				if (!(pointObject instanceof Map)) {
					continue;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) pointObject;
				Integer type = (Integer) map.get("type");
				byte[] points1 = (byte[]) map.get("points");
				if (points1.length < 8) {
					continue;
				}

				ByteBuffer buffer = ByteBuffer.wrap(points1, 0, 8).order(
						ByteOrder.LITTLE_ENDIAN);

				float x = buffer.getFloat();
				float y = buffer.getFloat();

				points.add(new Point(type, x, y));
			}
		} catch (XmlParseException e) {
			Log.e(TAG, e.getMessage());
			return;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		Log.d(TAG, "Loaded " + question.getShapePath());

		question.setPoints(points);

	}

}
