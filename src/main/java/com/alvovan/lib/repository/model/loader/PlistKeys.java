/*
 * Holds the key strings that name entries for albums, photos, questions, activities, shapes, drawn
 * paths and challenge requests, with one nested class per entity so callers write
 * PlistKeys.Album.NAME_KEY and the like. The values are compile-time constants with no behaviour
 * of their own. A reader and a writer find the same entry only when both use the same text, so
 * changing a value changes which entry is read. Several names, such as DATE_KEY, ORDER_KEY,
 * FOLDER_PATH_KEY and MANAGED_OBJECT_NAME_KEY, repeat across groups with identical values.
 */
package com.alvovan.lib.repository.model.loader;

public class PlistKeys {

    /**
     * Album, Photo, Question and Activity are static nested classes, so their constants are
     * reached through the class name alone and need no PlistKeys instance.
     */
    public static class Album {

        public static final String DATE_KEY = "date";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String ACTIVITIES_KEY = "activities";
        public static final String COVER_TYPE_KEY = "coverType";
        public static final String COVER_IMAGE_PATH_KEY = "coverImagePath";
        public static final String PRODUCT_IDENTIFIER_KEY = "productIdentifier";
        public static final String PLAY_COUNT_KEY = "playCount";
        public static final String IS_READY_KEY = "isReady";
        public static final String IS_RETINA_KEY = "isRetina";
        public static final String ORDER_KEY = "order";
        public static final String NAME_KEY = "name";
        public static final String VERSION_KEY = "version";
        public static final String UNIQUE_ID_KEY = "uniqueId";
        public static final String EXTENDED_INFO_KEY = "extendedInfo";
        public static final String ORIGIN_ID_KEY = "originId";
        public static final String PHOTOS_KEY = "photos";
        /**
         * The quiz and limit constants lack the _KEY suffix, but they are used the same way: each
         * one's value is the text of the entry it names.
         */
        public static final String QUIZ_MODE_ENABLED_FLAG = "quizModeEnabled";
        public static final String QUIZ_PARAMETERS = "quizParameters";
        public static final String WRONG_ANSWER_KEY = "wrongAnswer";
        public static final String ACTIVITY_TIME_LIMIT = "activityTimeLimit";
        public static final String ACTIVITY_LIVES_LIMIT = "activityLivesLimit";
        public static final String GLOBAL_TIME_LIMIT = "globalTimeLimit";
        public static final String GLOBAL_LIVES_LIMIT = "globalLivesLimit";
        /**
         * DOC_VERSION_KEY ("docVersion") and VERSION_KEY ("version") are different strings, so
         * they name two separate entries and cannot replace each other.
         */
        public static final String DOC_VERSION_KEY = "docVersion";
        public static final String HIGHEST_SCORE_KEY = "highestScore";
        public static final String MUSIC_FILE_KEY = "musicFile";
        public static final String PHOTOS_EVER_ADDED_COUNT_KEY = "photosEverAddedCount";
        public static final String UPLOAD_DATE_KEY = "uploadDate";
        /**
         * Lookups go by the value, not the constant's name, so the text must stay exactly as
         * written here. MODIFIED_DATE_KEY, UPLOAD_DATE_KEY and DATE_KEY name three distinct
         * entries.
         */
        public static final String MODIFIED_DATE_KEY = "modifedDate";
        public static final String SHUFFLE_TYPE_KEY = "shuffleType";
        /**
         * "ManagedObjectName" starts with a capital letter, unlike the other keys. The same value
         * is repeated in Album, Photo, Question, Activity and Shape, so all five groups read it
         * under one spelling.
         */
        public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";

    }

    public static class Photo {

        public static final String DATE_KEY = "date";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String ACTIVITIES_KEY = "activities";
        public static final String FILE_PATH_IMAGE_THUMB_KEY = "filePathImageThumb";
        public static final String FILE_PATH_IMAGE_KEY = "filePathImage";
        public static final String ORDER_KEY = "order";
        public static final String IS_READY_KEY = "isReady";
        public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
        public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
        public static final String ENGINE_TYPE_KEY = "engineType";
        public static final String PLAY_COUNT_KEY = "playCount";
        public static final String QUESTIONS_KEY = "questions";
        /**
         * The value is "questionsEverAddedCount", which is longer than the constant's name
         * suggests. Go by the value when matching stored entries.
         */
        public static final String QUESTION_EVER_ADDED_KEY = "questionsEverAddedCount";
        public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";

    }

    public static class Question {

        public static final String DATE_KEY = "date";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String FILE_PATH_SHAPE_IMAGE_KEY = "filePathShapeImage";
        public static final String FILE_PATH_SHAPE_KEY = "filePathShape";
        public static final String IS_READY_KEY = "isReady";
        public static final String ORDER_KEY = "order";
        public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
        public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
        public static final String PLAY_COUNT_KEY = "playCount";
        public static final String FILE_PATH_QUESTION_RECORDING_KEY = "filePathQuestionRecording";
        public static final String FILE_PATH_ANSWER_RECORDING_KEY = "filePathAnswerRecording";
        public static final String FILE_PATH_WRONG_RECORDING_KEY = "filePathWrongRecording";
        public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
        /**
         * Question.NAME_KEY is "Name" with a capital letter, while Album.NAME_KEY is "name". The
         * two constants are different strings and are not interchangeable.
         */
        public static final String NAME_KEY = "Name";

    }

    public static class Activity {

        public static final String ORDER_KEY = "order";
        public static final String DATE_KEY = "date";
        public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
        public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
        public static final String PLAY_COUNT_KEY = "playCount";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String IS_READY_KEY = "isReady";
        public static final String SHAPES_ARRAY_KEY = "shapes";
        public static final String FILE_PATH_INTRO_RECORDING_KEY = "filePathIntroRecording";
        public static final String EXTENDED_INFO_KEY = "extendedInfo";
        public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";

    }

    /**
     * Shape, Path and ChallengeRequest are declared without static, which makes them inner
     * classes. Their String constants are still reachable as PlistKeys.Shape.FILE_PATH_KEY without
     * any instance, because Java permits static compile-time constants in inner classes.
     */
    public class Shape {

        public static final String FILE_PATH_KEY = "filePath";
        public static final String ORDER_KEY = "order";
        public static final String FILE_PATH_SHAPE_THUMB_KEY = "filePathThumb";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String FILE_PATH_FIRST_RECORDING_KEY = "filePathRecording1";
        public static final String FILE_PATH_SECOND_RECORDING_KEY = "filePathRecording2";
        public static final String EXTENDED_INFO_KEY = "extendedInfo";
        public static final String TEXT_ANSWER_ARRAY = "textAnswerArray";
        public static final String TEXT_INPUT_LANGUAGE = "textInputLanguage";
        public static final String IS_USING_SPEAKING_MODE = "isUsingSpeakingMode";
        public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";

    }

    /**
     * Path's "type" and "points" are the same texts that PointsFastLoadFromXml.FastHandler looks
     * for. That handler compares its own literals while ignoring case and does not read these
     * constants, so editing them here does not change how points are parsed.
     */
    public class Path {

        public static final String TYPE_KEY = "type";
        public static final String POINTS_KEY = "points";

    }

    /**
     * Keys for a challenge request, which group per-activity results (score, mistakes, tapped,
     * time spent) and overall totals. The values are mostly camel-case, with two underscore
     * exceptions below.
     */
    public class ChallengeRequest {

        public static final String ACTIVITIES_KEY = "activities";
        public static final String SLIDES_KEY = "slides";
        public static final String SHAPES_KEY = "shapes";
        public static final String DATE_KEY = "date";
        public static final String ENGINE_TYPE_KEY = "engineType";
        public static final String COMPLETED_KEY = "completed";
        public static final String SCORE_KEY = "score";
        public static final String CORRECT_KEY = "correct";
        public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
        public static final String TAPPED_KEY = "tapped";
        public static final String MISTAKES_KEY = "mistakes";
        public static final String ALBUM_STORE_ID_KEY = "albumStoreId";
        public static final String FOLDER_PATH_KEY = "folderPath";
        public static final String DURATION_KEY = "duration";
        public static final String FILE_PATH_THUMB_KEY = "filePathThumb";
        public static final String VERSION_KEY = "version";
        public static final String DURATION1_KEY = "duration1";
        public static final String DURATION2_KEY = "duration2";
        public static final String TIME_SPENT_KEY = "timeSpent";
        public static final String TOTAL_TIME_SPENT_KEY = "totalTimeSpent";
        /**
         * These two values use underscores ("correct_data", "mistakes_data"), unlike the
         * camel-case of the other keys. The text must be kept exactly as written.
         */
        public static final String INPUT_TEXT_CORRECT_KEY = "correct_data";
        public static final String INPUT_TEXT_MISTAKES_ARRAY_KEY = "mistakes_data";
        public static final String IS_EDITED_KEY = "isEdited";
        public static final String TOTAL_QUESTIONS_KEY = "totalQuestions";
        public static final String TOTAL_SCORE_KEY = "totalScore";
        public static final String TOTAL_USER_TIME_KEY = "totalUserTime";
        public static final String TOTAL_MAX_TIME_KEY = "totalMaxTime";
        public static final String TOTAL_USER_LIVE_KEY = "totalUserLives";
        public static final String TOTAL_MAX_LIVE_KEY = "totalMaxLives";

    }
}
