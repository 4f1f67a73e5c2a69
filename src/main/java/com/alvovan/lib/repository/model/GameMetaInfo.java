/*
 * Holds the metadata of one game and drives its download from the server. The entry methods fetch
 * an album description by storePk, parse it with Gson and pass it to a details listener, which
 * copies the fields into this object. General games may then ask for a download path by the apple
 * product id just received; course games always do, and first send a separate access request. A
 * usable path hands the object to the repository's download queue. The last object given a product
 * id is published through a static reference, and a nested loading task notifies this object's
 * observers.
 */
package com.alvovan.lib.repository.model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.listeners.DownloadAccessListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.purchase.events.downloadGameErrorEvent;
import com.alvovan.lib.repository.LoadingTask;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMetaInfo extends  StateObservable {

    private static final String TAG = "GameMetaInfo";

    /**
     * Set in setAppleProductId, so it points at whichever object most recently handled a
     * description response; getInstance returns null until one has.
     */
    private static GameMetaInfo instance;

    //fields flagged "@Expose" are taken into account when fromJson/toJson is called
    @Expose public String filePath;
    @Expose public String productId;
    @Expose public String transactionId;
    @Expose public String storePk;
    @Expose public String authorId;
    @Expose public String albumId;
    //author is kept as a json string and converted to an object in getAuthor()
    @Expose private String mAuthorAsString;
    @Expose public String overridenTitle;
    @Expose public String overridenSubject;
    @Expose public String overridenBody;
    @Expose public String version;
    @Expose public String category;
    @Expose public String language;
    @Expose public String description;
    @Expose public Long gameSizeInBytes;
    @Expose public boolean editedButNotUploaded;
    @Expose private String shareImage;
    @Expose public String apple_product_id;
    @Expose public boolean is_free;
    @Expose public float price;
    /**
     * Starts true and is overwritten by the editable flag of each description response.
     */
    @Expose public boolean editable = true;
    @Expose public String age;
    public GameType mGameType;
    private String name;
    /**
     * Only setAccessAllowed writes it, and only to true, so once granted it is never cleared here.
     */
    @Expose private boolean accessAllowed;

    public static GameMetaInfo getInstance() {
        return instance;
    }

    public enum GameType {
        DOWNLOADED, PLAY_FOREVER, COURSE_GAME
    }

    /**
     * Used where fields are filled in afterwards, for example from JSON; the type starts as
     * DOWNLOADED because downloadAlbum calls mGameType.name().
     */
    public GameMetaInfo(){ mGameType = GameType.DOWNLOADED; }

    public boolean isAccessAllowed() {
        return accessAllowed;
    }

    private void setAccessAllowed() {
        this.accessAllowed = true;
    }

    /**
     * Only storePk is needed up front, since every details request builds its URL from it. A null
     * gameType falls back to DOWNLOADED, as in the no-arg constructor.
     */
    public GameMetaInfo(String storePk, GameType gameType) {
        this.storePk = storePk;
        transactionId = "transactionId";
        mGameType = gameType == null ? GameType.DOWNLOADED : gameType;
    }

    /**
     * Copies the identity, text and size fields and the access flag; fields not assigned here,
     * such as price, is_free and shareImage, keep their declared defaults, so editable is true. A
     * null type on the source becomes DOWNLOADED.
     */
    public GameMetaInfo(GameMetaInfo gameMetaInfo) {
        filePath = gameMetaInfo.filePath;
        productId = gameMetaInfo.productId;
        transactionId = gameMetaInfo.transactionId;
        storePk = gameMetaInfo.storePk;
        authorId = gameMetaInfo.authorId;
        albumId = gameMetaInfo.albumId;
        mAuthorAsString = gameMetaInfo.mAuthorAsString;
        overridenTitle = gameMetaInfo.overridenTitle;
        overridenSubject = gameMetaInfo.overridenSubject;
        overridenBody = gameMetaInfo.overridenBody;
        version = gameMetaInfo.version;
        category = gameMetaInfo.category;
        language = gameMetaInfo.language;
        description = gameMetaInfo.description;
        gameSizeInBytes = gameMetaInfo.gameSizeInBytes;
        mGameType = gameMetaInfo.mGameType == null ? GameType.DOWNLOADED : gameMetaInfo.mGameType;
        accessAllowed = gameMetaInfo.accessAllowed;
    }

    public String getAppleProductId() {
        return this.apple_product_id;
    }

    /**
     * Besides storing the id, this publishes the current object as the static instance.
     */
    private void setAppleProductId(String productProductId) {
        apple_product_id = productProductId;
        instance = this;
        Log.i(TAG, "setAppleProductId: "+apple_product_id);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + filePath + ", " + productId + ", " + transactionId + ", " + storePk + ", " + authorId + "]";
    }

    /**
     * isSmartPlay and listener are used only when shouldRequestDownloadPath is true, where they
     * are passed on to requestDownloadPath. With false, as in requestAlbumDetails, the listener
     * only fills in metadata.
     */
    @NonNull
    private OnDetailsListener buildGeneralGamesDetailsListener(boolean isSmartPlay, boolean shouldRequestDownloadPath, DownloadAccessListener listener) {
        return descriptionResponse -> {

            // Any missing nested object (data, album, fields, author or user_pk) throws
            // NullPointerException here, which the callers in this class catch and log, leaving
            // the fields already set in place.
            setName(descriptionResponse.data.album.fields.name);
            // Must run before requestDownloadPath, because that method builds its URL from
            // apple_product_id.
            setAppleProductId(descriptionResponse.data.apple_product_id);
            setAuthorId(descriptionResponse.data.album.fields.author.user_pk.toString());
            // The album pk is optional; without it albumId keeps its previous value.
            if(descriptionResponse.data.album.pk != null) {
                setAlbumId(descriptionResponse.data.album.pk.toString());
            }
            setAuthor(descriptionResponse.data.album.fields.author);
            setProductId(descriptionResponse.data.album.fields.unique_id);
            setShareImage(descriptionResponse.data.album.fields.share_image);
            setEditableFlag(descriptionResponse.data.editable);
            setVersion(descriptionResponse.data.album.fields.version);
            setIsFree(descriptionResponse.data.is_free);
            setPrice(descriptionResponse.data.price);
            setProductId(descriptionResponse.data.album.fields.unique_id);
            if (shouldRequestDownloadPath) {
                requestDownloadPath(isSmartPlay, listener);
            }
        };
    }

    /**
     * Same field copying as the general listener, but the download path request is unconditional
     * and has no access listener.
     */
    @NonNull
    private OnDetailsListener buildCourseGamesDetailsListener() {
        return descriptionResponse -> {

            setName(descriptionResponse.data.album.fields.name);
            setAppleProductId(descriptionResponse.data.apple_product_id);
            setAuthorId(descriptionResponse.data.album.fields.author.user_pk.toString());
            if(descriptionResponse.data.album.pk != null) {
                setAlbumId(descriptionResponse.data.album.pk.toString());
            }
            setAuthor(descriptionResponse.data.album.fields.author);
            setProductId(descriptionResponse.data.album.fields.unique_id);
            setShareImage(descriptionResponse.data.album.fields.share_image);
            setEditableFlag(descriptionResponse.data.editable);
            setVersion(descriptionResponse.data.album.fields.version);
            setIsFree(descriptionResponse.data.is_free);
            setPrice(descriptionResponse.data.price);
            setProductId(descriptionResponse.data.album.fields.unique_id);

            // Runs only after apple_product_id has been set above, since the path URL depends on
            // it.
            requestCourseGameDownloadPath();
        };
    }

    /**
     * Lets the three entry points share one response-handling routine while each chooses whether a
     * download path request follows.
     */
    private interface OnDetailsListener {
        void detailsReceived(DescriptionResponse descriptionResponse);
    }

    /**
     * Full fetch-and-download path with no access listener, so a failure is only logged and the
     * access flag is never set.
     */
    public void initiateDownload() {
        OnDetailsListener detailsListener = buildGeneralGamesDetailsListener(false, true, null);
        String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(storePk);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    Gson gson = new Gson();
                    // The success callback's response is treated as a JSON string; a non-string
                    // value would throw ClassCastException, which these catch clauses do not
                    // cover.
                    DescriptionResponse descriptionResponse = gson.fromJson((String) response, DescriptionResponse.class);
                    detailsListener.detailsReceived(descriptionResponse);
                } catch (JsonParseException | NullPointerException e) {
                    Log.e(TAG, "initiateDownload error", e);
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "initiateDownload network error: " + serverError.getMessage());
            }
        });
    }

    /**
     * Same flow as initiateDownload, but the listener is told onAllowed or onDenied once the
     * download path request completes. Example: isSmartPlay false with a path returned gives
     * download, then onAllowed, then accessAllowed true.
     */
    public void initiateDownloadWithPremiumStatusChecking(boolean isSmartPlay, DownloadAccessListener listener) {
        OnDetailsListener detailsListener = buildGeneralGamesDetailsListener(isSmartPlay, true, listener);
        String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(storePk);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    Gson gson = new Gson();
                    DescriptionResponse descriptionResponse = gson.fromJson((String) response, DescriptionResponse.class);
                    detailsListener.detailsReceived(descriptionResponse);
                } catch (JsonParseException | NullPointerException e) {
                    Log.e(TAG, "initiateDownloadWithPremiumStatusChecking error", e);
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "initiateDownloadWithPremiumStatusChecking network error: " + serverError.getMessage());
            }
        });
    }

    /**
     * Unlike the general entry points, every failure here, whether a network error or any
     * exception while parsing or copying fields, posts a download error event so the user can be
     * told.
     */
    public void initiateDownloadCourseGame() {
        Log.i(TAG, "Initiate Download Course Game");
        OnDetailsListener detailsListener = buildCourseGamesDetailsListener();
        String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(storePk);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    Gson gson = new Gson();
                    DescriptionResponse descriptionResponse = gson.fromJson((String) response, DescriptionResponse.class);
                    detailsListener.detailsReceived(descriptionResponse);
                    // Logged only after the listener has already started the download path
                    // request.
                    Log.d(TAG, "Download Course Game response " + descriptionResponse.getDescription());
                } catch (Exception e) {
                    Log.e(TAG, "Download Course Game error", e);
                    handleDownloadError();
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "Download Course Game failed " + serverError.getMessage());
                handleDownloadError();
            }
        });
    }

    /**
     * Posted on the default EventBus, so whatever subscribes to downloadGameErrorEvent there
     * handles the user-facing message.
     */
    private void handleDownloadError() {
        EventBus.getDefault().post(new downloadGameErrorEvent("Error downloading game, please try to play again"));
    }

    /**
     * Metadata-only refresh that never starts a download.
     */
    public void requestAlbumDetails() {
        // A non-null share image means a description has already been applied. If the server sends
        // no share image, each call requests it again.
        if(shareImage != null) return;
        OnDetailsListener detailsListener = buildGeneralGamesDetailsListener(false, false, null);
        String url = ServerApiManager.getAlbumDescriptionWithStorePkUrl(storePk);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    Gson gson = new Gson();
                    DescriptionResponse descriptionResponse = gson.fromJson((String) response, DescriptionResponse.class);
                    detailsListener.detailsReceived(descriptionResponse);
                } catch (JsonParseException | NullPointerException e) {
                    Log.e(TAG, "initiateDownloadWithPremiumStatusChecking error", e);
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "initiateDownloadWithPremiumStatusChecking failed " + serverError.getMessage());
            }
        });
    }

    /**
     * Second step of a general download; requires apple_product_id from the details response.
     */
    private void requestDownloadPath(boolean isSmartPlay, DownloadAccessListener downloadAccessListener) {
        String url = ServerApiManager.getRequestAlbumDownloadPathUrl(apple_product_id, isSmartPlay);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    String data = jsonObject.getString("data");
                    setDownloadPath(data);
                    // downloadAlbum may silently skip a bad path, yet onAllowed below still fires,
                    // since it depends only on the path request succeeding.
                    downloadAlbum();

                    if (downloadAccessListener != null) {
                        downloadAccessListener.onAllowed();
                        // Smart-play grants are reported to the listener but not stored in
                        // accessAllowed.
                        if(!isSmartPlay) {
                            setAccessAllowed();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "requestDownloadPath", e);
                }
            }

            // A failed path request counts as denied access; the product id is passed so the
            // listener can offer that product.
            @Override
            public void onError(ServerError serverError) {
                if (downloadAccessListener != null) {
                    downloadAccessListener.onDenied(apple_product_id);
                }
            }
        });
    }

    /**
     * Always requests the path with the smart-play flag set to true.
     */
    private void requestCourseGameDownloadPath () {
        String url = ServerApiManager.getRequestAlbumDownloadPathUrl(apple_product_id, true);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    // Starts a separate, non-smart-play request whose success sets the access
                    // flag; it runs alongside the path handling below and does not block it.
                    setAccess();
                    JSONObject jsonObject = new JSONObject((String) response);
                    String data = jsonObject.getString("data");
                    setDownloadPath(data);
                    downloadAlbum();
                } catch (JSONException e) {
                    Log.e(TAG, "requestDownloadPath", e);
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "RequestDownloadPath failed " + serverError.getMessage());
            }
        });
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    private void setDownloadPath(String path) {
        filePath = path;
    }

    private void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    private void setEditableFlag(boolean isEditable) {
        editable = isEditable;
        Log.i(TAG, "isEditable: "+editable);
    }

    public void setIsFree(boolean isFree) {
        this.is_free = isFree;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * Observers are notified on every call, including repeated or null values.
     */
    private void setShareImage(String shareImage) {
        Log.d(TAG, "setShareImage " + shareImage);
        notifyObservers();
        this.shareImage = shareImage;
    }

    /**
     * Last step of every download flow: validates the path and queues this object in the
     * repository.
     */
    private void downloadAlbum() {
        // mGameType is not @Expose: an object restored from JSON or made with the no-arg
        // constructor has DOWNLOADED until it is set.
        Log.d(TAG, "Download Album type:" + mGameType.name() + " " + filePath);

        // The server may answer the path request with this marker text instead of a path, so it is
        // rejected like a missing path.
        if (filePath == null || filePath.equals("Invalid Transaction Id")) {
            Log.e(TAG, "Invalid params in downloadAlbum. filePath=" + filePath);
            return;
        }

        Repository.getInstance().addDownload(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new MyLoadingTask(this);
    }

    /**
     * Rebuilt from the stored JSON on each call, so callers get a fresh object; if no author was
     * ever set the string is null and the result is null.
     */
    public DescriptionResponse.Data.Author getAuthor() {
        return new Gson().fromJson(mAuthorAsString, DescriptionResponse.Data.Author.class);
    }

    /**
     * Stored as JSON so the author survives with the other exposed string fields; a null author is
     * stored as the JSON text null, which getAuthor reads back as null.
     */
    public void setAuthor(DescriptionResponse.Data.Author author) {
        mAuthorAsString = new Gson().toJson(author);
    }

    /**
     * Asks for the non-smart-play download path only to learn whether access is granted; the
     * returned body is ignored and a failure leaves the flag unchanged.
     */
    private void setAccess() {
        String url = ServerApiManager.getRequestAlbumDownloadPathUrl(apple_product_id, false);
        HashMap<String, String> response = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, response, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
            setAccessAllowed();
            }

            @Override
            public void onError(ServerError serverError) {
            }
        });
    }

    /**
     * Static so it holds no implicit reference to a GameMetaInfo; it reaches its observable only
     * through getTarget.
     */
    static class MyLoadingTask extends LoadingTask {
        String TAG = GameMetaInfo.class.getSimpleName();
        MyLoadingTask(StateObservable stateObservable) {
            super(stateObservable);
        }
        /**
         * Expects params[0] to be a URL and params[1] the store key used in failure logs; fewer
         * than two params throws ArrayIndexOutOfBoundsException. Connecting counts as success,
         * since nothing is read from the stream.
         */
        @Override
        protected State doInBackground(String... params) {
            // Background priority moved one step toward foreground, so the task yields to the UI
            // thread but runs ahead of plain background work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            // Null once the target is no longer referenced; the task then reports failure without
            // opening a connection.
            StateObservable observable = (StateObservable) getTarget().get();
            if (observable != null) {
                String url = params[0];
                String storePk = params[1];

                HttpURLConnection connection = null;
                try {
                    URL thumbUrl = new URL(url);
                    Log.d(TAG, "ShareImage before image load ");
                    connection = (HttpURLConnection) thumbUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // This notification runs on the worker thread, before onPostExecute notifies
                    // again.
                    Log.d(TAG, "ShareImage notifyObservers " + observable.isLoaded());
                    observable.notifyObservers();
                    return State.LOADED;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Logger.e(TAG, TAG + " LoadingFAILED storePk=" + storePk + " " + e.getClass().getSimpleName());
                    return State.LoadingFAILED;
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.e(TAG, TAG + " LoadingFAILED storePk=" + storePk + " " + e.getClass().getSimpleName());
                    return State.LoadingFAILED;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                return State.LoadingFAILED;
            }
        }

        /**
         * Runs for both LOADED and LoadingFAILED, so observers hear about failures too, and only
         * while the target is still referenced.
         */
        @Override
        protected void onPostExecute(@NonNull State state) {
            super.onPostExecute(state);
            StateObservable observable = (StateObservable) getTarget().get();
            if (observable != null) {
                Log.i(TAG, "onPostExecute notifyObservers");
                // The changed flag is raised first so this notification is not dropped as a
                // no-change call.
                observable.setChanged();
                observable.notifyObservers();
            }
        }
    }
}
