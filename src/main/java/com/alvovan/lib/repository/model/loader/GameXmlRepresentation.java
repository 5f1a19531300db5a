/*
 * Builds an Album object tree from a property-list XML file. The root dictionary becomes the album
 * and its photos array becomes photos. Each photo's questions and activities arrays, and each
 * activity's shapes, become child objects. Every relative file name read from the plist is joined
 * to the directory that holds the plist file, so the tree can find its media. Each list is sorted
 * into natural order and then may be shuffled in its middle, depending on the album's shuffle
 * type. Point data is not read while loading; setShapesForActivity and setPointsForQuestion open
 * the shape files whose paths the loader stored and attach points separately.
 */
package com.alvovan.lib.repository.model.loader;

import android.graphics.BitmapFactory;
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
import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

/**
 * Load All game related data
 */
public class GameXmlRepresentation {

	private static final String TAG = GameXmlRepresentation.class.getSimpleName();

	/**
	 * Parses the XML plist at path and converts it to an Album. If the file can't be read or
	 * parsed, it logs the error and returns null. The method is synchronized on the class, so
	 * concurrent loads run one at a time.
	 */
	public static synchronized Album loadWithPath(String path) {
		Album album = null;
		try {
			XmlElement recordsNode = Xmlwise.loadXml(path);

			// Convert the XML element into a plist map
			Object object = Plist.fromXmlElement(recordsNode);
			// The plist root must be a dictionary. The parent directory's absolute path is the
			// base for every relative name: for /data/a/album.plist, a photo entry "img.jpg"
			// becomes /data/a/img.jpg.
			album = albumFromPlist((Map<String, Object>) object, new File(path)
					.getParentFile().getAbsolutePath());

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (XmlParseException e) {
			Log.e(TAG, e.getMessage());
		}

		return album;
	}

	/**
	 * Reads the album-level fields from the root dictionary and builds the photo tree; a null or
	 * empty map yields null. Values are cast straight to Integer, String and Date, so the plist
	 * must store them with those types.
	 */
	private static Album albumFromPlist(Map<String, Object> map, String path) {
		Album album = null;
		if (map != null && map.size() != 0) {
			String name = (String) map.get(PlistKeys.Album.NAME_KEY);
			String originID = (String) map.get(PlistKeys.Album.ORIGIN_ID_KEY);
			String uniqueID = (String) map.get(PlistKeys.Album.UNIQUE_ID_KEY);
			String folderPath = (String) map
					.get(PlistKeys.Album.FOLDER_PATH_KEY);
			String musicFile = (String) map.get(PlistKeys.Album.MUSIC_FILE_KEY);
			Integer order = (Integer) map.get(PlistKeys.Album.ORDER_KEY);
			Integer coverType = (Integer) map.get(PlistKeys.Album.COVER_TYPE_KEY);
			Integer isRetina = (Integer) map.get(PlistKeys.Album.IS_RETINA_KEY);
			String base64data = null;
            // Extended info may come as plist data, whose bytes are decoded as UTF-8, or as a
            // string. Any other type, or a failure, leaves it null, and setExtendedInfo is then
            // skipped below.
            try {
                Object extendedInfoObject = map.get(PlistKeys.Album.EXTENDED_INFO_KEY);
                if (extendedInfoObject instanceof byte[]) {
                    base64data = new String((byte[]) extendedInfoObject, "UTF-8");
                } else if (extendedInfoObject instanceof String) {
                    base64data = (String) extendedInfoObject;
                }
            } catch (Exception e) {
                Log.e(TAG, "setExtendedInfo Exception: " + e.getMessage());
            }

            // Only a real-number value is kept; an integer or a missing docVersion leaves the
            // version null.
            Object docVersionObj = map.get(PlistKeys.Album.DOC_VERSION_KEY);
            Double docVersion = null;
            if(docVersionObj instanceof  Double)
            {
                docVersion = (Double)docVersionObj;
            }

			Date date = (Date) map.get(PlistKeys.Album.DATE_KEY);
			Date modifiedDate = (Date) map
					.get(PlistKeys.Album.MODIFIED_DATE_KEY);
			Date uploadDate = (Date) map.get(PlistKeys.Album.UPLOAD_DATE_KEY);
			Integer shuffleType = (Integer) map
					.get(PlistKeys.Album.SHUFFLE_TYPE_KEY);
			List<Photo> photos = photosFromPlist(
					(List<Map<String, Object>>) map.get(PlistKeys.Album.PHOTOS_KEY),
					path, shuffleType);

            // With inJustDecodeBounds set, decodeFile reads only the first photo's image header
            // and fills outWidth without allocating pixels. This needs at least one photo; if the
            // file can't be decoded, outWidth is -1 and only the retina flag decides.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photos.get(0).getImagePath(), options);
            int imageWidth = options.outWidth;

            // The album is high resolution when its first image is wider than 1024 pixels or
            // isRetina is 1. A 2048-pixel-wide image gives true without reading the flag, while an
            // 800-pixel one needs isRetina == 1.
            final boolean isHighRes = imageWidth > 1024 || isRetina == 1;
			album = new Album(name,
                    photos,
                    isHighRes);
			album.setOrder(order);
			album.setMusicFile(musicFile);
			album.setCoverType(coverType);

			album.setSuffleType(shuffleType);

			album.setOriginID(originID);
			album.setUniqueId(uniqueID);

			album.setDate(date);

            album.setDocVersion(docVersion);
            album.setModifiedDate(modifiedDate);
			album.setUploadDate(uploadDate);
			album.setFolderPath(folderPath);
			if (base64data != null) {
				album.setExtendedInfo(base64data);
			}
		}
		return album;

	}

	/**
	 * Creates one Photo per dictionary and joins its image, thumbnail and folder names to the
	 * album directory with "/". It builds each photo's questions and activities with the same
	 * directory and shuffle type. The array must be present, because it is iterated directly.
	 */
	private static List<Photo> photosFromPlist(
			List<Map<String, Object>> photoDataArray, String path, Integer shuffleType) {
		List<Photo> photos = new ArrayList<Photo>();
		for (Map<String, Object> photoData : photoDataArray) {
			Photo photo = new Photo();
			photo.setImagePath(path + "/"
					+ photoData.get(PlistKeys.Photo.FILE_PATH_IMAGE_KEY));
			photo.setThumbImagePath(path
					+ "/"
					+ photoData.get(PlistKeys.Photo.FILE_PATH_IMAGE_THUMB_KEY));
			photo.setQuestions(questionsFromPlist(
					(List<Map<String, Object>>) photoData
							.get(PlistKeys.Photo.QUESTIONS_KEY), path, shuffleType));
			photo.setEngineType((String) photoData
					.get(PlistKeys.Photo.ENGINE_TYPE_KEY));
			photo.setActivities(getActivitiesFromPlist(
					(List<Map<String, Object>>) photoData
							.get(PlistKeys.Photo.ACTIVITIES_KEY), path, shuffleType));
			photo.setOrder((Integer) (photoData.get(PlistKeys.Photo.ORDER_KEY)));
			photo.setFolderPath(path
					+ "/"
					+ photoData.get(PlistKeys.Photo.FOLDER_PATH_KEY));
			photos.add(photo);

		}
		// Sorting first fixes the natural order, so the shuffle only rearranges the middle of an
		// already ordered list.
		Collections.sort(photos);
		GameXmlRepresentation.shuffle(photos, shuffleType);
		return photos;
	}

	/**
	 * Shuffles in place the elements from index 1 up to, but not including, size - 2, so the first
	 * element and the last two keep their places. Types 1 and 2 behave the same. A null type, any
	 * other type, or a list with fewer than four elements is left untouched. With five elements,
	 * indexes 1 and 2 are shuffled and 0, 3 and 4 stay put.
	 */
	private static void shuffle(List<?> elements, Integer shuffleType) {
        if(shuffleType == null){
            return;
        }

        if(elements == null || elements.size() < 4){
            return;
        }

        if(shuffleType == 1){
            // subList is a view of the list, so shuffling it reorders the backing list itself.
            List<?> subelements = elements.subList(1,elements.size() -2);
            Collections.shuffle(subelements);
        }

        if(shuffleType == 2){
            List<?> subelements = elements.subList(1,elements.size() -2);
            Collections.shuffle(subelements);
        }
    }

	/**
	 * Builds the activities for one photo; a missing array yields an empty list. Here paths are
	 * joined with File.separator rather than "/".
	 */
	private static List<ActivityType> getActivitiesFromPlist(
			List<Map<String, Object>> activitiesDataArray, String path, Integer shuffleType) {
		List<ActivityType> activities = new ArrayList<ActivityType>();
		if (activitiesDataArray != null) {
			for (Map<String, Object> activityData : activitiesDataArray) {
				ActivityType activity = new ActivityType();
				try {
					// The extended-info bytes are read as UTF-8 XML and parsed into a plist
					// object. If the value is missing or the XML is bad, the exception is caught
					// and printed, and the activity has no extended data.
					String base64data = new String((byte[]) activityData
							.get(PlistKeys.Activity.EXTENDED_INFO_KEY), "UTF-8");
					activity.setExtendedInfoData(Plist.fromXml(base64data));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only shape paths are set here; setShapesForActivity fills in their points later.
				activity.setShapes(getActivityShapes(activityData, path));
				activity.setActivityIntroRecordingPath(path
						+ File.separator
						+ activityData
								.get(PlistKeys.Activity.FILE_PATH_INTRO_RECORDING_KEY));

				activity.setFolderPath(path + File.separator
						+ activityData.get(PlistKeys.Activity.FOLDER_PATH_KEY));

				activity.setOrder((Integer) activityData
						.get(PlistKeys.Activity.ORDER_KEY));
				activities.add(activity);
			}
			Collections.sort(activities);
			GameXmlRepresentation.shuffle(activities, shuffleType);
		}

		return activities;

	}

	/**
	 * Builds one Shape per entry of the activity's shapes array, storing its extended info as a
	 * UTF-8 string and joining each file name to the album directory. The list is sorted but never
	 * shuffled, and the shapes array must be present.
	 */
	private static List<Shape> getActivityShapes(
			Map<String, Object> activityData, String path) {
		List<com.alvovan.lib.repository.model.Shape> shapes = new ArrayList<com.alvovan.lib.repository.model.Shape>();
		List<Map<String, Object>> shapesData = (List<Map<String, Object>>) activityData
				.get(PlistKeys.Activity.SHAPES_ARRAY_KEY);

		for (Map<String, Object> shapeData : shapesData) {
			com.alvovan.lib.repository.model.Shape shape = new com.alvovan.lib.repository.model.Shape();

			// A missing or non-byte extended-info value throws inside the try and is only logged,
			// so the shape goes on loading without it.
			try {
				String base64String = new String(
						(byte[]) shapeData.get(PlistKeys.Shape.EXTENDED_INFO_KEY),
						"UTF-8");
				shape.setExtendedInfo(base64String);

			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "path: " + path + " Error: " + e.toString());
			} catch (Exception e) {
				Log.e(TAG, "path: " + path + " Error: " + e.toString());
			}
			shape.setFilePath(path
					+ File.separator
					+ shapeData
							.get(PlistKeys.Shape.FILE_PATH_KEY));

			shape.setFilePathFirstRecording(path
					+ File.separator
					+ shapeData
							.get(PlistKeys.Shape.FILE_PATH_FIRST_RECORDING_KEY));

			shape.setFilePathSecondRecording(path
					+ File.separator
					+ shapeData
							.get(PlistKeys.Shape.FILE_PATH_SECOND_RECORDING_KEY));

			shape.setFilePathThumb(path
					+ File.separator
					+ shapeData
							.get(PlistKeys.Shape.FILE_PATH_SHAPE_THUMB_KEY));

			shape.setFolderPath(path + File.separator
					+ shapeData.get(PlistKeys.Shape.FOLDER_PATH_KEY));

			shape.setOrder((Integer) shapeData.get(PlistKeys.Shape.ORDER_KEY));
			shapes.add(shape);

		}
		Collections.sort(shapes);

		return shapes;

	}

	
	/**
	 * For each shape of the activity, loads the plist array at the shape's file path. Each
	 * dictionary entry becomes a Point built from its type and the first two little-endian floats
	 * of its points bytes. A read or parse error logs and returns at once: earlier shapes keep
	 * their new points, while that shape and the later ones get none. A null activity does
	 * nothing.
	 */
	public static void setShapesForActivity(ActivityType activity) {
		if (activity != null) {
            for (Shape shape : activity.getShapes()) {
				List<Point> points = new ArrayList<Point>();
				try {
					Log.d(TAG, "Loading points plist " + shape.getFilePath());
					ArrayList<Object> array = (ArrayList<Object>) Plist.loadObject(new File(shape
							.getFilePath()));

					for (Object dict : array) {
						if (dict instanceof Map) {
							Map<String, Object> map = (Map<String, Object>) dict;
							// Get objects from the property list.

							Integer type = (Integer) map
									.get(PlistKeys.Path.TYPE_KEY);
							byte[] point = (byte[]) map
									.get(PlistKeys.Path.POINTS_KEY);
							// Check that there is at least 8 bytes.
							if (point.length >= 8) {
								// Wrap the byte array and set the byte order.
								ByteBuffer buffer = ByteBuffer
										.wrap(point, 0, 8)
										.order(ByteOrder.LITTLE_ENDIAN);

								// The bytes 00 00 80 3F 00 00 00 40 read as x = 1.0 and y = 2.0;
								// any bytes after the first eight are ignored.
								float x = buffer.getFloat();
								float y = buffer.getFloat();

								Point newPoint = new Point(type, x, y);
								points.add(newPoint);
							}
						}
					}

				} catch (XmlParseException e) {
					Log.e(TAG, e.getMessage());
					return;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					return;
				}
				Log.d(TAG, "Loaded points plist " + shape.getFilePath());
				// The shape's points are replaced only after its whole file has been read, so an
				// error never leaves it with a partial list.
				shape.setPoints(points);

			}
		}

	}
	
	/**
	 * Builds one Question per dictionary. The shape, shape image and the three recording paths are
	 * joined to the album directory, while the folder path is stored as given. The array must be
	 * present.
	 */
	private static List<Question> questionsFromPlist(
			List<Map<String, Object>> questionsDataArray, String path, Integer shuffleType) {
		List<Question> questions = new ArrayList<Question>();
		for (Map<String, Object> questionData : questionsDataArray) {
			Question question = new Question();
			question.setName((String) questionData
					.get(PlistKeys.Question.NAME_KEY));
			String shapePath = path
					+ File.separator
					+ questionData
							.get(PlistKeys.Question.FILE_PATH_SHAPE_KEY);
			question.setShapePath(shapePath);
			String shapeImagePath = path
					+ File.separator
					+ questionData
							.get(PlistKeys.Question.FILE_PATH_SHAPE_IMAGE_KEY);
			question.setShapeImagePath(shapeImagePath);
			String questionRecordingPath = path
					+ File.separator
					+ questionData
							.get(PlistKeys.Question.FILE_PATH_QUESTION_RECORDING_KEY);
			question.setQuestionsRecordingPath(questionRecordingPath);
			String answerRecordingPath = path
					+ File.separator
					+ questionData
							.get(PlistKeys.Question.FILE_PATH_ANSWER_RECORDING_KEY);

			question.setAnswerRecordingPath(answerRecordingPath);
			String wrongRecordingPath = path
					+ File.separator
					+ questionData
							.get(PlistKeys.Question.FILE_PATH_WRONG_RECORDING_KEY);
			question.setWrongRecordingPath(wrongRecordingPath);
			question.setOrder((Integer) questionData
					.get(PlistKeys.Question.ORDER_KEY));
			question.setDate((Date) questionData
					.get(PlistKeys.Question.DATE_KEY));
			question.setFolderPath((String) questionData
					.get(PlistKeys.Question.FOLDER_PATH_KEY));
			questions.add(question);
		}

		// Questions are sorted and then shuffled by the same rule as photos and activities.
		Collections.sort(questions);
		GameXmlRepresentation.shuffle(questions, shuffleType);
		return questions;

	}
	
	
	/**
	 * Decodes points the same way as setShapesForActivity, for one question's shape file. The
	 * question's points are set only when the whole file loads; on an error they stay unchanged.
	 */
	public static void setPointsForQuestion(Question question) {
		List<Point> points = new ArrayList<Point>();
		try {

			Log.d(TAG, "Loading " + question.getShapePath());

			ArrayList<Object> array = (ArrayList<Object>) Plist.loadObject(new File(
					question.getShapePath()));
            for (Object dict : array) {
				if (dict instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) dict;
					// Get objects from the property list.

					Integer type = (Integer) map.get(PlistKeys.Path.TYPE_KEY);
					byte[] point = (byte[]) map.get(PlistKeys.Path.POINTS_KEY);
					// Check that there is at least 8 bytes.
					if (point.length >= 8) {
						// Wrap the byte array and set the byte order.
						ByteBuffer buffer = ByteBuffer.wrap(point, 0, 8).order(
								ByteOrder.LITTLE_ENDIAN);

						float x = buffer.getFloat();
						float y = buffer.getFloat();

						Point newPoint = new Point(type, x, y);
						points.add(newPoint);
					}
				}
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
