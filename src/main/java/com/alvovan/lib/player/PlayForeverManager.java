package com.alvovan.lib.player;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.DownloadAccessListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The play-forever ("smart play") queue. While the mode is on, the games related to the one being
 * played are fetched from the server and queued, and the next one is downloaded ahead as a
 * PLAY_FOREVER game, so the player can go on to it. With the mode off (or no network) the player
 * goes through the games downloaded on the device instead. The mode is kept in preferences; it is
 * on until the user turns it off.
 */
public class PlayForeverManager {
    private static final String TAG = PlayForeverManager.class.getSimpleName();
    private static final long RELATED_GAMES_COUNT = 10;

    private static PlayForeverManager msInstance;

    private boolean mPlayForeverModeEnabled;
    private boolean mDisabledDueNetwork;

    // every entity received, by store pk
    private final Map<String, GameEntity> mEntities = new ConcurrentHashMap<>();
    // store pks still to play, in the server's order
    private final List<String> mQueue = new CopyOnWriteArrayList<>();
    private final Set<String> mPlayedStorePks = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> mPlayedPaths = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> mRequestedDownloads = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Told the store pk of the next game once its download is allowed, or null when none is left
     * to queue: the player then goes on with the games on the device.
     */
    public interface NextGameListener {
        void onNextGame(String storePk);
    }

    private PlayForeverManager() {
        SharedPrefManager prefs = SharedPrefManager.getInstance();
        mPlayForeverModeEnabled = prefs == null || !prefs.contains(Params.PLAY_FOREVER_MODE_STATE_KEY)
                || prefs.getBoolean(Params.PLAY_FOREVER_MODE_STATE_KEY);
    }

    /**
     * Creates the instance on the first call; SharedPrefManager must be initialised before.
     */
    public static PlayForeverManager init() {
        if (msInstance == null) {
            msInstance = new PlayForeverManager();
        }
        return msInstance;
    }

    public static PlayForeverManager getInstance() {
        return msInstance;
    }

    //region mode

    public boolean isPlayForeverModeEnabled() {
        return mPlayForeverModeEnabled && !mDisabledDueNetwork;
    }

    public boolean isPlayForeverModeDisabledDueNetwork() {
        return mDisabledDueNetwork;
    }

    /**
     * Suspends the mode until enableForeverMode, e.g. when the network comes back.
     */
    public void disableDueNoNetwork() {
        if (mPlayForeverModeEnabled) {
            mDisabledDueNetwork = true;
        }
    }

    public void enableForeverMode() {
        mDisabledDueNetwork = false;
        setPlayForeverModeEnabled(true);
    }

    public void disableForeverMode() {
        mDisabledDueNetwork = false;
        setPlayForeverModeEnabled(false);
    }

    private void setPlayForeverModeEnabled(boolean enabled) {
        mPlayForeverModeEnabled = enabled;
        SharedPrefManager.getInstance().putBoolean(Params.PLAY_FOREVER_MODE_STATE_KEY, enabled);
    }
    //endregion

    //region online queue

    public void downloadRelatedGames(String albumId) {
        downloadRelatedGames(albumId, null);
    }

    /**
     * Queues the games related to the album that were not played yet, and downloads the first of
     * them. The listener hears its store pk once the download is allowed.
     */
    public void downloadRelatedGames(final String albumId, final NextGameListener listener) {
        if (albumId == null) {
            downloadNextQueuedGame(listener);
            return;
        }
        String url = ServerApiManager.getRelatedGamesBaseURL(albumId, RELATED_GAMES_COUNT);
        RequestsManager.getInstance().getRequest(url, false, new HashMap<String, String>(), null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    JSONArray items = new JSONObject((String) response).getJSONArray("data");
                    for (int i = 0; i < items.length(); i++) {
                        GameEntity entity = parseGameEntity(items.getJSONObject(i), 0);
                        if (TextUtils.isEmpty(entity.mGameId) || albumId.equals(entity.mRootGameId)
                                || mPlayedStorePks.contains(entity.mGameId)) {
                            continue;
                        }
                        mEntities.put(entity.mGameId, entity);
                        if (!mQueue.contains(entity.mGameId)) {
                            mQueue.add(entity.mGameId);
                        }
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.e(TAG, "downloadRelatedGames: bad response", e);
                }
                downloadNextQueuedGame(listener);
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "downloadRelatedGames failed: " + serverError.getMessage());
                downloadNextQueuedGame(listener);
            }
        });
    }

    private void downloadNextQueuedGame(final NextGameListener listener) {
        if (mQueue.isEmpty()) {
            if (listener != null) {
                listener.onNextGame(null);
            }
            return;
        }
        final String storePk = mQueue.get(0);
        if (!mRequestedDownloads.add(storePk)) {
            if (listener != null) {
                listener.onNextGame(storePk);
            }
            return;
        }
        new GameMetaInfo(storePk, GameMetaInfo.GameType.PLAY_FOREVER)
                .initiateDownloadWithPremiumStatusChecking(true, new DownloadAccessListener() {
                    @Override
                    public void onAllowed() {
                        if (listener != null) {
                            listener.onNextGame(storePk);
                        }
                    }

                    @Override
                    public void onDenied(String productId) {
                        // not playable: drop it and try the next one
                        addPlayedGame(storePk);
                        downloadNextQueuedGame(listener);
                    }
                });
    }

    /**
     * The first queued game, if it is already in the repository, with its entity; it leaves the
     * queue and the download of the following one starts. Null when there is none yet.
     */
    public Pair<Game, GameEntity> getNextOnlineGame() {
        if (mQueue.isEmpty()) {
            return null;
        }
        String storePk = mQueue.get(0);
        Game game = getGameByStorePK(storePk);
        if (game == null) {
            return null;
        }
        mQueue.remove(storePk);
        downloadNextQueuedGame(null);
        return new Pair<>(game, mEntities.get(storePk));
    }

    public GameEntity getEntityById(String storePk) {
        return storePk == null ? null : mEntities.get(storePk);
    }

    /**
     * Checks the access to a store game and downloads it as a PLAY_FOREVER game; the listener hears
     * whether it is allowed. The game then comes from getGameByStorePK.
     */
    public void downloadGameEntity(final String storePk, final DownloadAccessListener listener) {
        final GameMetaInfo metaInfo = new GameMetaInfo(storePk, GameMetaInfo.GameType.PLAY_FOREVER);
        metaInfo.initiateDownloadWithPremiumStatusChecking(false, new DownloadAccessListener() {
            @Override
            public void onAllowed() {
                DescriptionResponse.Data.Author author = metaInfo.getAuthor();
                String authorFullName = author == null ? "" : fullName(author.first_name, author.last_name);
                mEntities.put(storePk, new GameEntity(storePk, metaInfo.albumId, metaInfo.getName(), "",
                        authorFullName, metaInfo.apple_product_id, metaInfo.is_free, null, 0));
                listener.onAllowed();
            }

            @Override
            public void onDenied(String productId) {
                listener.onDenied(productId);
            }
        });
    }

    public Game getGameByStorePK(String storePk) {
        return Repository.getInstance().getPlayForeverByStorePK(storePk);
    }
    //endregion

    //region offline games

    /**
     * The first game downloaded on the device that was not played in this session.
     */
    public Game getNextOfflineGame() {
        for (Game game : Repository.getInstance().getDownloadedItems()) {
            if (game != null && !isPlayed(game)) {
                return game;
            }
        }
        return null;
    }

    public boolean isNextOfflineGameAvailable() {
        return getNextOfflineGame() != null;
    }
    //endregion

    //region played games

    public void addPlayedGame(Game game) {
        if (game == null) {
            return;
        }
        if (game.getPath() != null) {
            mPlayedPaths.add(game.getPath());
        }
        if (game.metaInfo != null) {
            addPlayedGame(game.metaInfo.storePk);
        }
    }

    public void addPlayedGame(String storePk) {
        if (storePk != null) {
            mPlayedStorePks.add(storePk);
            mQueue.remove(storePk);
        }
    }

    public void addSkippedGame(Game game) {
        addPlayedGame(game);
    }

    private boolean isPlayed(Game game) {
        return (game.getPath() != null && mPlayedPaths.contains(game.getPath()))
                || (game.metaInfo != null && game.metaInfo.storePk != null && mPlayedStorePks.contains(game.metaInfo.storePk));
    }

    /**
     * Ends the session: the queue and the played games are forgotten.
     */
    public void clear() {
        mQueue.clear();
        mEntities.clear();
        mPlayedStorePks.clear();
        mPlayedPaths.clear();
        mRequestedDownloads.clear();
    }
    //endregion

    public void allowShowGamePublicly(String storePk) {
        GameEntity entity = getEntityById(storePk);
        if (entity != null) {
            entity.canBeShownPublicly = true;
        }
    }

    /**
     * Keeps the play-forever game on the device, in the downloaded games.
     */
    public void SaveGameToLocalDevice(GameMetaInfo metaInfo) {
        Repository.getInstance().saveGameToLocalDevice(metaInfo);
    }

    /**
     * Reads a store game as the server lists it ({pk, apple_product_id, is_free, author,
     * album: {pk, fields: {name, cover_image, user}}}).
     */
    public static GameEntity parseGameEntity(JSONObject item, int minScore) {
        JSONObject album = item.optJSONObject("album");
        JSONObject fields = album != null ? album.optJSONObject("fields") : null;
        JSONObject author = item.optJSONObject("author");
        if (author == null && fields != null) {
            author = fields.optJSONObject("user");
        }
        String authorFullName = author == null ? ""
                : fullName(author.optString("first_name"), author.optString("last_name"));
        return new GameEntity(item.optString("pk", null),
                album != null ? album.optString("pk", null) : null,
                fields != null ? fields.optString("name") : "",
                fields != null ? fields.optString("cover_image") : "",
                authorFullName,
                item.optString("apple_product_id", null),
                item.optBoolean("is_free"),
                fields,
                minScore);
    }

    private static String fullName(String firstName, String lastName) {
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }
}
