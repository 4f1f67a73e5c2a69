/*
 * Keeps the app's game library and a handful of user flags in ComplexPreferences, and manages the
 * "repository" folder under the app's files directory. Games are held in three in-memory lists:
 * downloaded, play-forever and course. Only the downloaded list is persisted, under a single key.
 * At construction the stored list and the folder may be wiped on first start or a version change;
 * the downloaded list is then reloaded, and repository entries that no saved game uses are
 * deleted. Pre-installed albums listed in an asset plist are extracted asynchronously. The class
 * observes each archive and game, moves finished extractions into the downloaded list, and relays
 * changes to its own observers and to the registered GameItemListeners.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.repository.listeners.GameItemListener;
import com.alvovan.lib.repository.model.ArchivedGame;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.loader.GameFastLoadFromXml;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import xmlwise.Plist;

/**
 * Acts as an Observer so it gets progress and completion from archives and games, and as an
 * Observable so it can pass those changes on to screens observing the repository.
 */
public class SettingsWrapper extends Observable implements Observer {
    private static final String TAG = SettingsWrapper.class.getSimpleName();

    /**
     * Preference key that holds the serialized downloaded-games list; it is written by
     * saveCurrentListToPreferences and read back at construction.
     */
    private static final String SETTINGS_KEY = "SettingsWrapper_SETTINGS_KEY";
    /**
     * Written as true only by saveFlags; while it is missing or false, isFirstTimeStart reports
     * true and the startup cleanup keeps running.
     */
    private static final String FILES_LOADED_KEY = "FILES_LOADED_KEY";
    /**
     * Stores the ServerApiManager.VERSION seen at the last saveFlags, so isVersionChanged can
     * compare against it.
     */
    private static final String APP_VERSION_KEY = "APP_VERSION_KEY";
    private static final String META_DATA_PATH = "metaData.plist";

    /**
     * Static and assigned by every constructor to <filesDir>/repository; pathForFile and the
     * extraction targets read it, so a SettingsWrapper must be built before they are used.
     */
    public static String DESTINATION_FOLDER;

    /*Load albums block*/

    private static final String COVER_BOOK_FILE = "cover-book.jpg"; //service file
    /**
     * Output name of the cover image, with its extension taken from Settings; the startup cleanup
     * deletes this file from the files directory.
     */
    private static final String COVER_BOOK_FILE_OUT = "cover-book." + Settings.getOpacityImageExtension();

    private static final String ALBUMS_FOLDER_NAME = "Albums";

    private static final String PRE_INSTALLED_ALBUMS_INFO_PLIST = "PreInstalledAlbums" + File.separator + "PreInstalledAlbums.plist";
    /**
     * Optional plist whose share title, subject and body are copied onto the meta info of every
     * pre-installed album.
     */
    private static final String TEXT_OVERRIDE_INFO_PLIST = "PreInstalledAlbums" + File.separator
            + "TextOverride.plist";

    private static final String TEXT_TITLE = "kTextSheet_productTagLine_withAppName";
    private static final String TEXT_SUBJECT = "kTextSheet_shareTheApp_subject";
    private static final String TEXT_BODY = "kTextSheet_shareTheApp_body";


    /**
     * Generic type token for ArrayList<Game>; it is needed because generics are erased at runtime,
     * and the same token is used both to write and to read SETTINGS_KEY.
     */
    private Type collectionType = new TypeToken<ArrayList<Game>>() {
    }.getType();

    /**
     * Held in memory only, so it starts as false for every new instance.
     */
    private boolean isRateUsWasShown = false;

    private static final String FIRST_TIME_LAUNCH = "first_time_launch";
    private static final String FIRST_TIME_WELCOME_LAUNCH = "first_time_welcome_launch";
    private static final String ONBOARDING_FINISHED = "onboarding_finished";

    /**
     * Copy-on-write lists let loops run while observer callbacks add or remove items, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Game> mDownloadedItems = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Game> mPlayForeverItems = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Game> mCourseItems = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<GameItemListener> mGameItemListeners = new CopyOnWriteArrayList<>();
    /**
     * Archives still being extracted; when this list becomes empty, processAssetsGameArchive
     * persists the downloaded list.
     */
    private ArrayList<AssetsGameArchive> assetsInLoading = new ArrayList<>();

    private enum PlayForeverOnMobile {DEFAULT, APPROVED, NOT_APPROVED}

    /**
     * Held in memory only, so it is lost with the instance; DEFAULT is never assigned in this
     * class.
     */
    private PlayForeverOnMobile mIsPlayForeverOnMobileApproved; /*null means not chosen yet*/

    private static final String YEAR_OF_BIRTH = "year_of_birth_value";

    public SettingsWrapper(Context context) {
        if (context == null)
            throw new IllegalArgumentException("SettingsWrapper need context for initialization");

        // The order matters: the folder path and preferences come first, cleanup reads and writes
        // preferences, and clearTempGames must run after the list is loaded, because it keeps only
        // the paths that list knows about.
        DESTINATION_FOLDER = context.getFilesDir().getAbsolutePath() + File.separator +
                "repository";

        ComplexPreferences.initWithContext(context, SettingsWrapper.class.getSimpleName(), Context.MODE_PRIVATE);

        cleanupFilesFolderIfNeeded(context);

        loadCurrentListFromPreferences();
        clearTempGames(context);

    }

    /**
     * Moves a game from the course list into the persisted downloaded list and retypes it, so that
     * later deleteGame and updateGame calls take the DOWNLOADED branch.
     */
    public void saveCourseGame(Game game) {
        mCourseItems.remove(game);
        game.metaInfo.mGameType = GameMetaInfo.GameType.DOWNLOADED;
        mDownloadedItems.add(game);
        saveCurrentListToPreferences();
    }

    /**
     * Deletes each top-level entry of the repository folder unless it is a saved game's path, or a
     * directory with a saved game directly inside it. For example, repository/x is kept if
     * repository/x/y is saved; otherwise it is deleted recursively.
     */
    private void clearTempGames(Context context) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator
                + "repository");

        if (file.exists()) {
            for (File temp : file.listFiles()) {
                boolean isSaved = isLocalGame(temp.getAbsolutePath());
                if (temp.isDirectory() && !isSaved)
                    for (File temp1 : temp.listFiles())
                        if (isLocalGame(temp1.getAbsolutePath())) {
                            isSaved = true;
                            break;
                        }

                if (!isSaved)
                    FileUtils.deleteRecursive(temp);
            }
        }
    }

    /**
     * Uses an exact, case-sensitive string match on getPath, unlike createOrUpdateGame, which
     * ignores case.
     */
    private boolean isLocalGame(String targetPath) {
        for (Game item : getDownloadedItems())
            if (item.getPath().equals(targetPath))
                return true;
        return false;
    }

    /**
     * Runs on first start or a version change, unless the full version is active, in which case
     * everything is kept. Otherwise it drops the stored list, the cover file and the repository
     * folder, then recreates an empty folder. The flags are only written by saveFlags, so this
     * reset repeats on every launch until saveFlags is called.
     */
    private void cleanupFilesFolderIfNeeded(Context context) {
        if (isFirstTimeStart() || isVersionChanged()) {
            if (AlvoVanApplication.msIsFullVersion)
                return;

            ComplexPreferences.getInstance().removeObject(SETTINGS_KEY);
            ComplexPreferences.getInstance().commit();

            FileUtils.deleteFile(context.getFilesDir().getAbsolutePath() + File.separator
                    + COVER_BOOK_FILE_OUT);
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator
                    + "repository");
            if (file.exists()) {
                FileUtils.deleteRecursive(file);
                Log.i(TAG, "Clear Repository folder done");
            }
            Log.d(TAG, "isLoadingFilesFinished false");
            //create folder for extracting preinstalled albums
            FileUtils.deleteRecursive(new File(DESTINATION_FOLDER));
            // Recreates the empty folder so that pre-installed albums have somewhere to be
            // extracted.
            createDestinationFolder();
        }
    }

    private void createDestinationFolder() {
        File pathToRoot = new File(DESTINATION_FOLDER);
        Log.d(TAG, "creating root path " + pathToRoot.getAbsolutePath());
        // The mkdirs result is not checked; the log line that follows reports whether the folder
        // exists.
        pathToRoot.mkdirs();
        Log.d(TAG, "creating root path finished" + pathToRoot.exists());
    }

    public boolean isFirstTimeLaunch() {
        return ComplexPreferences.getInstance().getBoolean(FIRST_TIME_LAUNCH);
    }

    public void firstTimeLaunchOccured() {
        // Writes false under the same key that isFirstTimeLaunch reads.
        ComplexPreferences.getInstance().putBoolean(FIRST_TIME_LAUNCH, false);
    }

    public boolean isFirstTimeWelcomeLaunch() {
        return ComplexPreferences.getInstance().getBoolean(FIRST_TIME_WELCOME_LAUNCH);
    }

    public void firstTimeWelcomeLaunchOccured() {
        ComplexPreferences.getInstance().putBoolean(FIRST_TIME_WELCOME_LAUNCH, false);
    }

    public boolean isOnboardingFinishedBefore() {
        return ComplexPreferences.getInstance().getBoolean(ONBOARDING_FINISHED, false);
    }

    public void onBoardingFinished() {
        ComplexPreferences.getInstance().putBoolean(ONBOARDING_FINISHED, true);
    }

    public int getAge() {

        final String AGE_VALUE = "age_value";

        /*
        The stored number may come back as a double, so it is parsed as one
         */

        Object age = ComplexPreferences.getInstance().getObject(AGE_VALUE, Object.class);

        // String.valueOf followed by parseDouble accepts both integer and double forms. For
        // example, a stored 25.0 gives 25 after the cast, and a missing value gives 0.
        return age == null ? 0 : (int) Double.parseDouble(String.valueOf(age));
    }

    public void setAge(int age) {

        final String AGE_VALUE = "age_value";
        ComplexPreferences.getInstance().putObject(AGE_VALUE, age);
        // Commits straight away, so the age is written before the method returns.
        ComplexPreferences.getInstance().commit();
    }

    public boolean isVersionChanged() {

        // An unknown server version always counts as a change, so the startup cleanup runs every
        // time VERSION is null.
        if (ServerApiManager.VERSION == null)
            return true;

        String result = ComplexPreferences.getInstance().getObject(APP_VERSION_KEY, String.class);
        if (result != null && result.equals(ServerApiManager.VERSION)) {
            Log.i(TAG, "Same version detected");
            return false;
        }
        Log.i(TAG, "Another version detected");
        return true;
    }

    public boolean isFirstTimeStart() {
        Boolean result = ComplexPreferences.getInstance().getObject(FILES_LOADED_KEY, Boolean.class);
        // A missing value or false both mean first start.
        return !(result != null && result);
    }

    /**
     * Matches on storePk; the caller's storePk must be non-null, because equals is called on it.
     */
    private boolean isContainsDownloadedGame(String storePk) {
        for (Game item : mDownloadedItems) {
            if (storePk.equals(item.metaInfo.storePk)) {
                return true;
            }
        }
        return false;
    }

    private boolean isContainsPlayForeverGame(String storePk) {
        for (Game item : mPlayForeverItems) {
            if (storePk.equals(item.metaInfo.storePk)) {
                Log.d(TAG, "isContainsPlayForeverGame = TRUE. " + storePk + "=" + item.metaInfo.storePk);
                return true;
            }
        }
        return false;
    }

    private boolean isContainsCourseGame(String storePk) {
        for (Game item : mCourseItems) {
            if (storePk.equals(item.metaInfo.storePk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds meta info for each plist entry, skips albums already downloaded with the same
     * storePk, and starts an asynchronous extraction to the repository folder. It returns the
     * archives started, an empty list when the plist has no entries, or null if any exception
     * escapes.
     */
    public List<AssetsGameArchive> loadPreInstalledAlbumsXml(Context context) {
        try {
            List<Map<String, Object>> preInstalledAlbumsList = (List<Map<String, Object>>) Plist
                    .objectFromXml(FileUtils.loadFileFromAssets(context.getAssets(),
                            PRE_INSTALLED_ALBUMS_INFO_PLIST));

            Map<String, Object> textOverride = null;
            String textTitle = "";
            String textSubject = "";
            String textBody = "";
            // The text override is optional: if it fails to load, the error is logged and the
            // three texts stay empty strings.
            try {
                textOverride = (Map<String, Object>) Plist.objectFromXml(FileUtils.loadFileFromAssets(context
                        .getAssets(), TEXT_OVERRIDE_INFO_PLIST));
                textTitle = (String) textOverride.get(TEXT_TITLE);
                textSubject = (String) textOverride.get(TEXT_SUBJECT);
                textBody = (String) textOverride.get(TEXT_BODY);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            List<AssetsGameArchive> result = new ArrayList<>();
            if (preInstalledAlbumsList != null && !preInstalledAlbumsList.isEmpty()) {
                for (Map<String, Object> preInstalledAlbum : preInstalledAlbumsList) {

                    GameMetaInfo metaInfo = new GameMetaInfo();
                    metaInfo.filePath = (String) preInstalledAlbum.get("filePath");
                    metaInfo.productId = (String) preInstalledAlbum.get("productId");
                    metaInfo.transactionId = (String) preInstalledAlbum.get("transactionId");
                    metaInfo.storePk = (String) preInstalledAlbum.get("storePk");
                    metaInfo.authorId = (String) preInstalledAlbum.get("authorId");
                    metaInfo.albumId = (String) preInstalledAlbum.get("albumId");

                    metaInfo.overridenTitle = textTitle;
                    metaInfo.overridenSubject = textSubject;
                    metaInfo.overridenBody = textBody;

                    String inFilePath = metaInfo.filePath;
                    // Destination is <repository>/<productId>.gamebundle; for example, productId
                    // "p1" gives .../repository/p1.gamebundle.
                    String outFilePath = DESTINATION_FOLDER + File.separator + metaInfo.productId +
                            ".gamebundle";

                    if (isContainsDownloadedGame(metaInfo.storePk)) {
                        continue;
                    }

                    AssetFileDescriptor afd = null;
                    try {
                        // AssetManager.openFd throws FileNotFoundException for compressed assets;
                        // in that case the archive is built from the AssetManager and the asset
                        // path instead.
                        afd = context.getAssets().openFd(inFilePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("loadPreInstalledAlbums", "loadPreInstalledAlbums " + inFilePath + " are not " +
                                "exists." +
                                " Check assets of project");
                    }
                    AssetsGameArchive gameArchive;
                    if (afd != null) {
                        gameArchive = new AssetsGameArchive(afd, outFilePath);
                    } else {
                        gameArchive = new AssetsGameArchive(context.getAssets(), inFilePath, outFilePath);
                    }
                    gameArchive.metaInfo = metaInfo;
                    result.add(gameArchive);
                    // The observer is registered and the archive added to assetsInLoading before
                    // prepareAsync, so a completion callback can find and remove it.
                    gameArchive.addObserver(this);

                    assetsInLoading.add(gameArchive);
                    gameArchive.prepareAsync();
                }
            } else {
                // With no albums listed, only the destination folder is ensured and an empty list
                // is returned.
                createDestinationFolder();
                return result;
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadPreInstalledAlbumsXml", e);
        }
        return null;
    }

    /** Load albums block end */

    public List<Game> getDownloadedItems() {
        // Returns the live list rather than a copy; changes made through it are not persisted
        // until some other call saves.
        return mDownloadedItems;
    }

    public List<Game> getPlayForeverItems() {
        return mPlayForeverItems;
    }

    public List<Game> getCourseItems() {
        return mCourseItems;
    }

    @Override
    public void update(Observable observable, Object data) {

        // Archives are handled by type; any other observable, such as a Game, only has its change
        // forwarded to this class's observers.
        if (observable instanceof AssetsGameArchive)
            processAssetsGameArchive((AssetsGameArchive) observable);
        else if (observable instanceof ArchivedGame) {
            processGameArchive((ArchivedGame) observable);
        } else
            notifyRepository(); //just forward message

    }

    private void notifyRepository() {
        // java.util.Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    private void processGameArchive(ArchivedGame archive) {
        String albumId = archive.metaInfo.albumId;
        // A null progress is reported as 0. Listeners hear about it only when the album id is
        // non-null, and the third argument carries isDownloaded.
        float progress = archive.getCurrentProgress() != null ? archive.getCurrentProgress().floatValue() : 0.0F;
        boolean isInstalling = archive.isDownloaded();

        if (null != albumId) {
            for (GameItemListener itemListener : mGameItemListeners) {
                itemListener.onGameItemDownloading(albumId, progress, isInstalling);
            }
        }

        // Once the download is done and isNotLoaded holds, the archive is no longer observed and
        // the list is persisted, which also notifies observers; any other update just notifies.
        if (archive.isDownloaded() && archive.isNotLoaded()) {
            Log.d(TAG, "GameArchive delete observer");
            archive.deleteObserver(this);
            saveCurrentListToPreferences();
        } else {
            notifyRepository();
        }
    }

    /**
     * When extraction finishes, the destination bundle is parsed into a Game that takes over the
     * archive's meta info, with filePath pointing at the extracted bundle. If parsing fails, the
     * archive is still dropped from the loading list, and no game is added.
     */
    private void processAssetsGameArchive(AssetsGameArchive archive) {
        if (archive.isLoaded()) {
            archive.deleteObserver(this);

            assetsInLoading.remove(archive);
            Game fastLoadGame = new GameFastLoadFromXml().fastLoadInfoToGame(archive.destination);
            if (fastLoadGame != null) {
                fastLoadGame.metaInfo = archive.metaInfo;
                fastLoadGame.metaInfo.filePath = archive.destination;
                mDownloadedItems.add(fastLoadGame);
                fastLoadGame.addObserver(this);
            } else
                Log.e(TAG, "SettingsWrapper can't parse assets game: " + archive.destination);
        }

        // The save runs on any update that finds no archives loading, not only on the one that
        // completes the last archive.
        if (assetsInLoading.size() == 0)
            saveCurrentListToPreferences();
    }

    /**
     * Call this after the initial load, so the next start sees the files as loaded and the version
     * as current and skips the cleanup.
     */
    void saveFlags() {
        if (isFirstTimeStart())
            ComplexPreferences.getInstance().putObject(FILES_LOADED_KEY, true);
        if (isVersionChanged())
            ComplexPreferences.getInstance().putObject(APP_VERSION_KEY, ServerApiManager.VERSION);
        ComplexPreferences.getInstance().commit();
    }

    /**
     * Synchronized so that concurrent saves do not interleave; observers are notified only after
     * the commit.
     */
    private synchronized void saveCurrentListToPreferences() {
        ComplexPreferences.getInstance().putObject(SETTINGS_KEY, mDownloadedItems, collectionType);
        ComplexPreferences.getInstance().commit();
        notifyRepository();
    }

    /**
     * Restores the saved games, works out any missing sizes, observes each game and starts
     * preparing it. The list is written back only if some size had to be computed. With nothing
     * stored, it returns without notifying.
     */
    private void loadCurrentListFromPreferences() {

        List<Game> result = ComplexPreferences.getInstance().getObject(SETTINGS_KEY, collectionType);
        if (result == null) {
            return;
        }

        mDownloadedItems.clear();

        boolean isNeedSaveToPreferences = false;
        for (Game fileItem : result) {
            if (fileItem == null)
                continue;

            boolean isNeedToCount = !fileItem.isSizeCalculated();
            isNeedSaveToPreferences |= isNeedToCount;

            if (isNeedToCount)
                fileItem.calculateGameSize();

            //update file paths
            Game game = Game.gameFromGame(fileItem, pathForFile(""));

            mDownloadedItems.add(game);
            game.addObserver(this);

            game.prepareAsync();
        }

        if (isNeedSaveToPreferences) {
            ComplexPreferences.getInstance().putObject(SETTINGS_KEY, mDownloadedItems, collectionType);
            ComplexPreferences.getInstance().commit();
        }

        notifyRepository();
    }

    public boolean hasLoadingAssets() {
        return assetsInLoading.size() > 0;
    }

    /**
     * Creates an ArchivedGame with a unique file name in the repository and files it by game type,
     * ignoring any storePk already in the target list. Only DOWNLOADED games are persisted; the
     * other two lists only notify observers.
     */
    public void addDownload(GameMetaInfo metaInfo) {

        // The archive object is created before the duplicate check, so a duplicate request still
        // constructs one, but it is never stored or observed.
        ArchivedGame game = new ArchivedGame(metaInfo.filePath, FileUtils.getUniqueTtbFileName(pathForFile("")));
        game.metaInfo = metaInfo;
        switch (metaInfo.mGameType) {
            case DOWNLOADED:
                if (isContainsDownloadedGame(metaInfo.storePk)) {
                    return;
                }
                mDownloadedItems.add(game);
                game.addObserver(this);
                saveCurrentListToPreferences();
                Log.d(TAG, "addDownload DOWNLOADED game " + metaInfo.filePath);
                break;
            case PLAY_FOREVER:
                if (isContainsPlayForeverGame(metaInfo.storePk)) {
                    return;
                }
                mPlayForeverItems.add(game);
                game.addObserver(this);
                notifyRepository();
                Log.d(TAG, "addDownload PLAY_FOREVER game " + metaInfo.filePath);
                break;
            case COURSE_GAME:
                if (isContainsCourseGame(metaInfo.storePk)) {
                    return;
                }
                mCourseItems.add(game);
                game.addObserver(this);
                notifyRepository();
                Log.d(TAG, "addDownload COURSE game " + metaInfo.filePath);
                break;
            default:
                Log.e(TAG, "addDownload invalid GameType " + metaInfo.mGameType);
                break;
        }
    }

    /**
     * Plain concatenation with no normalization; an empty name yields the folder path with a
     * trailing separator.
     */
    public String pathForFile(String filename) {
        return DESTINATION_FOLDER + File.separator + filename;
    }

    /**
     * Ignores a null game or null meta info. Listeners get onGameItemDelete for every call that
     * gets past that check, whatever the game type.
     */
    public void deleteGame(Game game) {

        if (null == game || null == game.metaInfo)
            return;

        switch (game.metaInfo.mGameType) {
            case DOWNLOADED:
                removeDownloadedGame(game);
                break;
            case PLAY_FOREVER:
                removePlayForeverGame(game);
                break;
            case COURSE_GAME:
                removeCourseGame(game);
                break;
            default:
        }

        for (GameItemListener itemListener : mGameItemListeners) {
            itemListener.onGameItemDelete(game.metaInfo.albumId);
        }
    }

    private boolean removeDownloadedGame(Game game) {

        Log.d(TAG, "Delete DOWNLOADED game: " + game.path);

        // The loading task is cancelled before the file is deleted. The list is saved only if the
        // game was actually in it, and the returned delete result is ignored by deleteGame.
        game.cancelLoadingTask();

        boolean isSuccess = FileUtils.deleteFile(new File(game.path));
        if (mDownloadedItems.remove(game)) {
            saveCurrentListToPreferences();
        }
        return isSuccess;
    }

    /**
     * Unlike the downloaded case, nothing is persisted and no observers are notified.
     */
    private boolean removePlayForeverGame(Game game) {

        game.cancelLoadingTask();
        boolean isSuccess = FileUtils.deleteFile(new File(game.path));
        mPlayForeverItems.remove(game);
        return isSuccess;
    }

    private boolean removeCourseGame(Game game) {

        game.cancelLoadingTask();
        boolean isSuccess = FileUtils.deleteFile(new File(game.path));
        mCourseItems.remove(game);
        return isSuccess;
    }

    public boolean isInstalling() {
        // Gives the same answer as hasLoadingAssets.
        return null != assetsInLoading && assetsInLoading.size() > 0;
    }

    /**
     * Returns false for a null or missing path. A downloaded game whose path matches while
     * ignoring case is replaced in place by a fresh Game that shares the old meta info, now marked
     * edited but not uploaded; this branch does not save. Any other path is added as a new game
     * with empty meta info and then persisted.
     */
    public boolean createOrUpdateGame(String filePath) {

        if (null == filePath || !new File(filePath).exists())
            return false;

        Game gameForReplace = null;
        for (Game getDownloadedGame : mDownloadedItems) {
            if (getDownloadedGame.getPath().equalsIgnoreCase(filePath)) {
                gameForReplace = getDownloadedGame;
                break;
            }
        }

        if (null != gameForReplace) {
            Game newGame = new Game(filePath);
            newGame.metaInfo = gameForReplace.metaInfo;
            newGame.metaInfo.editedButNotUploaded = true;
            newGame.calculateGameSize();

            // replaceAll keeps the game's position in the list and matches with equals.
            Collections.replaceAll(mDownloadedItems, gameForReplace, newGame);
            newGame.addObserver(this);
            newGame.prepareAsync(true);
            return true;
        }

        Game newGame = new Game(filePath);
        mDownloadedItems.add(newGame);
        newGame.addObserver(this);
        newGame.prepareAsync(true);

        // The meta info is set after prepareAsync has started, so the asynchronous work may
        // briefly see it as unset.
        newGame.metaInfo = new GameMetaInfo();
        newGame.calculateGameSize();

        saveCurrentListToPreferences();

        return true;
    }

    /**
     * Copies only the author onto stored games whose path matches exactly. Games without a type
     * are ignored, and only the downloaded list is saved.
     */
    public void updateGame(Game game) {

        if (game.metaInfo == null || game.metaInfo.mGameType == null)
            return;

        switch (game.metaInfo.mGameType) {
            case DOWNLOADED:
                for (Game getDownloadedGame : mDownloadedItems)
                    if (getDownloadedGame.path.equals(game.path))
                        getDownloadedGame.metaInfo.setAuthor(game.metaInfo.getAuthor());
                saveCurrentListToPreferences();
                break;
            case PLAY_FOREVER:
                for (Game playForeverGame : mPlayForeverItems)
                    if (playForeverGame.path.equals(game.path))
                        playForeverGame.metaInfo.setAuthor(game.metaInfo.getAuthor());
                break;
            case COURSE_GAME:
                for (Game courseGame : mCourseItems)
                    if (courseGame.path.equals(game.path))
                        courseGame.metaInfo.setAuthor(game.metaInfo.getAuthor());
                break;
        }

    }

    /**
     * Changes the object passed in and then saves the whole downloaded list, so the change is
     * stored only when that object is the instance held in the list.
     */
    public void gameIsUploaded(Game gameForReplace, String storePk) {
        gameForReplace.metaInfo.storePk = storePk;
        gameForReplace.metaInfo.editedButNotUploaded = false;
        saveCurrentListToPreferences();
    }

    public void registerGameItemListener(GameItemListener listener) {
        // The contains check stops a listener from being registered twice and then getting every
        // event twice.
        if (!mGameItemListeners.contains(listener)) {
            mGameItemListeners.add(listener);
        }
    }

    public void unregisterGameItemListener(GameItemListener listener) {
        if (mGameItemListeners.contains(listener)) {
            mGameItemListeners.remove(listener);
        }
    }

    public boolean isRateUsWasShown() {
        return isRateUsWasShown;
    }

    public void setIsRateUsWasShown(boolean isRateUsWasShown) {
        this.isRateUsWasShown = isRateUsWasShown;
    }

    public boolean isPlayForeverOnMobileChoosed() {
        // Null means the user has made no choice yet; clearPlayForeverOnMobileFlag returns it to
        // that state.
        return mIsPlayForeverOnMobileApproved != null;
    }

    public PlayForeverOnMobile getIsPlayForeverOnMobileApproved() {
        return mIsPlayForeverOnMobileApproved;
    }

    public boolean isPlayForeverOnMobileApproved() {
        return mIsPlayForeverOnMobileApproved == PlayForeverOnMobile.APPROVED;
    }

    public boolean isPlayForeverOnMobileNotApproved() {
        return mIsPlayForeverOnMobileApproved == PlayForeverOnMobile.NOT_APPROVED;
    }

    public void playForeverOnMobileApproved() {
        mIsPlayForeverOnMobileApproved = PlayForeverOnMobile.APPROVED;
    }

    public void clearPlayForeverOnMobileFlag() {
        mIsPlayForeverOnMobileApproved = null;
    }

    public void playForeverOnMobileNotApproved() {
        mIsPlayForeverOnMobileApproved = PlayForeverOnMobile.NOT_APPROVED;
    }

    /**
     * Same move as saveCourseGame, but from the play-forever list into the persisted downloaded
     * list.
     */
    public void savePlayForeverGame(Game game) {
        mPlayForeverItems.remove(game);
        game.metaInfo.mGameType = GameMetaInfo.GameType.DOWNLOADED;
        mDownloadedItems.add(game);
        saveCurrentListToPreferences();
    }

    public int getYearOfBirth() {
        try {
            // Any failure, such as a missing or non-numeric value, returns 0.
            return Integer.parseInt(ComplexPreferences.getInstance().getString(YEAR_OF_BIRTH));
        } catch (Exception e) {
            return 0;
        }
    }

    public void setYearOfBirth(int yearOfBirth) {
        ComplexPreferences.getInstance().putObject(YEAR_OF_BIRTH, yearOfBirth);
        // Uses apply here, where the other setters in this class call commit.
        ComplexPreferences.getInstance().apply();
    }
}
