/*
 * Process-wide singleton that sits in front of SettingsWrapper and exposes the lists of
 * downloaded, play-forever and course games. It also tracks an overall loading State and an
 * ErrorType. init must run before getInstance returns anything other than null. On first start or
 * after a version change, the constructor unpacks the pre-installed archives. Repository observes
 * each of those archives and the wrapper itself. As the archives finish, update recomputes the
 * state across all three game lists, starts preparation of unloaded games, and deletes failed
 * ones. The lookup methods copy the wrapper's lists and return the first match, or null.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.errors.events.GameInstallingFailed;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * @description Repository should be the source of loaded objects.
 */
public class Repository extends StateObservable implements Observer
{
    private static final String TAG = Repository.class.getSimpleName();

    /**
     * getWelcomeGamePath compares this against each downloaded game's albumId.
     */
    public static final String WELCOME_GAME_ID = "51744";
    public enum ErrorType
    {
        NO_ERROR,
        UNKNOWN,
        ASSETS_EMPTY
    }

    /**
     * Assigned only by init; it stays null until init has run.
     */
    private static Repository instance;

    private ErrorType currentErrorType = ErrorType.NO_ERROR;

    private SettingsWrapper settingWrapper;

    /**
     * The wrapper is observed before the assets are loaded, so update also receives the
     * notifications raised by the wrapper while loading.
     */
    private Repository(Context context)
    {
        settingWrapper = new SettingsWrapper(context);
        settingWrapper.addObserver(this);
        loadAssetsIfNeeded(context);
    }

    public static Repository getInstance()
    {
        return instance;
    }

    /**
     * Creates necessary subobjects and prepare repository object.
     */
    public static void init(Context context)
    {
        // Later calls do nothing, so a different Context passed afterwards is ignored.
        if (instance == null)
        {
            instance = new Repository(context);
        }
    }

    public SettingsWrapper getSettingsWrapper() {
        return settingWrapper;
    }

    @Override
    protected LoadingTask createLoadingTask()
    {
        return null;
    }

    private void loadAssetsIfNeeded(Context context)
    {
        // On the empty-list path saveFlags is skipped, so only a non-empty archive list gets the
        // flags saved.
        if (settingWrapper.isFirstTimeStart() || settingWrapper.isVersionChanged())
        {
            setCurrentState(State.LOADING);
            List<AssetsGameArchive> list = settingWrapper.loadPreInstalledAlbumsXml(context);

            if (list == null || list.size() == 0)
            {
                currentErrorType = ErrorType.ASSETS_EMPTY;
                Log.d(TAG, "loadAssetsIfNeeded LoadingFAILED empty list");
                setCurrentState(State.LoadingFAILED);
            }
            else
            {
                // Each archive reports back through update, which is how the state leaves LOADING.
                for (AssetsGameArchive games : list)
                {
                    games.addObserver(this);
                }
                settingWrapper.saveFlags();
            }
        }
    }

    public boolean createOrUpdateGame(String path)
    {
        // The state changes only on success; on failure the current state is left unchanged.
        boolean res = settingWrapper.createOrUpdateGame(path);
        if (res)
        {
            setCurrentState(State.LOADED);
        }
        return res;
    }

    public void updateGame(Game game)
    {
        settingWrapper.updateGame(game);
    }

    public void addDownload(GameMetaInfo metaInfo)
    {
        settingWrapper.addDownload(metaInfo);
    }

    public List<Game> getDownloadedItems()
    {
        // A new shallow copy is returned each time, so callers can remove entries without touching
        // the wrapper's list.
        return new ArrayList<Game>(settingWrapper.getDownloadedItems());
    }

    public List<Game> getPlayForeverItems()
    {
        return new ArrayList<Game>(settingWrapper.getPlayForeverItems());
    }

    public List<Game> getCourseItems()
    {
        return new ArrayList<>(settingWrapper.getCourseItems());
    }


    public boolean isCourseItemExist(String sku)
    {
        // Iterates the wrapper's list directly without copying, and skips any entry whose metaInfo
        // or storePk is null.
        for (Game course : settingWrapper.getCourseItems())
        {
            if (course != null && course.metaInfo != null && course.metaInfo.storePk != null && course.metaInfo.storePk.equals(sku))
                return true;
        }

        return false;
    }


    public String getWelcomeGamePath()
    {
        String res = null;
        // Each call to getDownloadedItems builds a fresh copy. The first game whose albumId
        // matches wins, and the result is null if none match.
        if (getDownloadedItems() != null && !getDownloadedItems().isEmpty())
        {
            for (Game item : getDownloadedItems())
            {
                GameMetaInfo meta = item.metaInfo;

                if (meta == null)
                {
                    continue;
                }
                if (WELCOME_GAME_ID.equals(meta.albumId))
                {
                    return item.getPath();
                }
            }
        }
        return res;
    }

    public Game getDownloadedItem(String path)
    {
        for (Game game : getDownloadedItems())
        {
            if (game.path.equals(path))
            {
                return game;
            }
        }
        return null;
    }

    public Game getDownloadedOrPlayForeverItem(String path)
    {
        // Downloaded games are searched first, so if a path appears in both lists the downloaded
        // entry is returned.
        for (Game game : getDownloadedItems())
        {
            if (game.path.equals(path))
            {
                return game;
            }
        }

        for (Game game : getPlayForeverItems())
        {
            if (game.path.equals(path))
            {
                return game;
            }
        }

        return null;
    }

    public Game getPlayForeverItem(String path)
    {
        for (Game game : getPlayForeverItems())
        {
            if (game.path.equals(path))
            {
                return game;
            }
        }
        return null;
    }

    public Game getCourseItem(String path)
    {
        for (Game game : getCourseItems())
        {
            if (game.path.equals(path))
            {
                return game;
            }
        }
        return null;
    }

    /**
     * The parameter is compared with storePk, not with a file path.
     */
    public Game getDownloadedItemByStorePK(String path) {
        for (Game game : getDownloadedItems()) {
            if(game.metaInfo != null && game.metaInfo.storePk != null && game.metaInfo.storePk.equals(path)) {
                return game;
            }
        }
        return null;
    }

    public Game getPlayForeverByStorePK(String path) {
        for (Game game : getPlayForeverItems()) {
            if(game.metaInfo != null && game.metaInfo.storePk != null && game.metaInfo.storePk.equals(path)) {
                return game;
            }
        }
        return null;
    }

    public Game getPlayForeverByAlbumId(String albumId) {
        for (Game game : getPlayForeverItems()) {
            if(game.metaInfo != null && game.metaInfo.albumId != null && game.metaInfo.albumId.equals(albumId)) {
                return game;
            }
        }
        return null;
    }

    public Game getCourseItemByStorePK(String path)
    {
        for (Game game : getCourseItems())
        {
            if (game.metaInfo != null && game.metaInfo.storePk != null && game.metaInfo.storePk.equals(path))
            {
                return game;
            }
        }
        return null;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // A failed archive marks the whole repository as LoadingFAILED with error type UNKNOWN.
        // Otherwise the state is recomputed only once no assets are still loading.
        if (AssetsGameArchive.class.isInstance(observable))
        {
            AssetsGameArchive game = (AssetsGameArchive) observable;
            if (game.isLoadingFailed())
            {
                instance.currentErrorType = ErrorType.UNKNOWN;
                Log.d(TAG, "LoadingFAILED game.isLoadingFailed()" + game.path);
                setCurrentState(State.LoadingFAILED);
            }
            else if (!settingWrapper.hasLoadingAssets())
            {
                updateLoadingStateDueToGames();
            }
        }
        else if (observable == settingWrapper && !settingWrapper.hasLoadingAssets())
        {
            updateLoadingStateDueToGames();
        }
    }

    /**
     * Joins the storePk of every downloaded game with commas; for example, storePks a, b and c
     * give "a,b,c", and no downloads give "". Each game must have a non-null metaInfo.
     */
    public String getInstalledGamesStoreIds() {
        String result = "";

        List<Game> games = getDownloadedItems();
        if (games.size() == 0) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        // remove(0) works on the copy, so the wrapper's list keeps its first game.
        Game firstGame = games.remove(0);
        sb.append(firstGame.metaInfo.storePk);

        for (Game game : games) {
            sb.append(",");
            sb.append(game.metaInfo.storePk);
        }
        result = sb.toString();

        return result;
    }

    public boolean isGameDownloaded(String path)
    {
        Game game = getDownloadedItem(path);
        // A game that is registered but not yet downloaded still returns false.
        if (game != null && game.isDownloaded())
        {
            return true;
        }

        return false;
    }

    /**
     * Visits the downloaded, play-forever and course lists in that order, starting prepareAsync on
     * games that are not loaded. The result is LOADED only if every game is loaded. For example,
     * two loaded games plus one still preparing give LOADING.
     */
    private void updateLoadingStateDueToGames()
    {
        boolean isAllLoaded = true;
        for (Game game : getDownloadedItems())
        {
            if (game == null) continue;

            if (game.isNotLoaded())
            {
                // A game that has just been started is usually not loaded yet, so this pass sets
                // the state to LOADING.
                game.prepareAsync(false);
            }
            isAllLoaded = isAllLoaded && game.isLoaded();

            if (game.isLoadingFailed())
            {
                // Each loop walks a copy, so deleting the failed game from the wrapper does not
                // disturb the iteration.
                handleGameLoadingFailed(game);
            }

        }

        for (Game game : getPlayForeverItems())
        {
            if (game.isNotLoaded())
            {
                game.prepareAsync(false);
            }
            isAllLoaded = isAllLoaded && game.isLoaded();

            if (game.isLoadingFailed())
            {
                handleGameLoadingFailed(game);
            }
        }

        for (Game game : getCourseItems())
        {
            if (game.isNotLoaded())
            {
                game.prepareAsync(false);
            }
            isAllLoaded = isAllLoaded && game.isLoaded();

            if (game.isLoadingFailed())
            {
                handleGameLoadingFailed(game);
            }
        }

        if (isAllLoaded)
            setCurrentState(State.LOADED);
        else
            setCurrentState(State.LOADING);
    }

    private void handleGameLoadingFailed(Game game)
    {
        // The storePk is read before deletion; it is null when the game or its metaInfo is
        // missing.
        String gamePk = (game != null && game.metaInfo != null) ?
                         game.metaInfo.storePk : null;
        deleteGame(game);
        EventBus.getDefault().post(new GameInstallingFailed(gamePk));
    }

    public static void deleteObserverStatic(Observer observer)
    {
        // Before init there is no instance, so the call does nothing.
        if (instance != null)
        {
            instance.deleteObserver(observer);
        }
    }

    public ErrorType getCurrentErrorType()
    {
        return currentErrorType;
    }

    private void deleteGame(Game game)
    {
        settingWrapper.deleteGame(game);
    }

    public void deleteDownloadedGame(String gameId)
    {
        // Despite its name, gameId is matched against the game's path.
        Game game = getDownloadedItem(gameId);
        if (game != null)
        {
            deleteGame(game);
        }
    }

    public boolean isInstalling()
    {
        return settingWrapper.isInstalling();
    }

    public void gameIsUploaded(Game game, String alvoVanId)
    {
        settingWrapper.gameIsUploaded(game, alvoVanId);
    }

    /**
     * The game is saved from the list that holds it, play-forever games first. A storePk with no
     * match saves nothing.
     */
    public void saveGameToLocalDevice(GameMetaInfo metaInfo)
    {
        // metaInfo must be non-null, because its storePk is read directly.
        Game game = getPlayForeverByStorePK(metaInfo.storePk);
        if(game != null) {
            settingWrapper.savePlayForeverGame(game);
        }
        else if ((game = getCourseItemByStorePK(metaInfo.storePk)) != null) {
            settingWrapper.saveCourseGame(game);
        }
        settingWrapper.getDownloadedItems();
    }
}
