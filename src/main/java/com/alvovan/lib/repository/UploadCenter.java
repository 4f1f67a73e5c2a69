/*
 * Prepares a user's game for publishing and sends it to Amazon S3, and also uploads single files
 * such as profile pictures. Both preparation tasks wipe a shared temp folder on external storage,
 * zip the game into it, render up to three 640-pixel-wide previews plus a cover and a share image,
 * and fill an UploadedRequestData with the relative file names. The upload variant then builds the
 * S3 client, appends a random number to the album directory and queues every temp-folder file
 * through TransferUtility. Per-transfer byte counts live in mUploadProgress and
 * mOverallUploadLength under this instance's lock, and the listener is told onDone when the last
 * transfer completes. uploadGame separately posts the request data to the server and parses the
 * JSON reply.
 */
package com.alvovan.lib.repository;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.UploadResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.BitmapUtils;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.zip.Compress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Random;

/**
 * Handle User games uploading to server
 */
public class UploadCenter extends Observable {

    private final static String TAG = "UploadCenter";
    /**
     * Sum of the file sizes of game transfers still in flight: uploadFileToS3 adds each queued
     * file's length and removeFinishedUpload subtracts it again when that transfer completes.
     */
    int mOverallUploadLength = 0;
    private static UploadCenter sharedCenter = null;
    /**
     * Built once by createS3Client and then reused for every later upload, including single-file
     * ones from uploadFile.
     */
    private AmazonS3 s3Client;
    /**
     * Cached by createS3Credentials; once set it is never rebuilt, so the key and password are
     * read only for the first successful call.
     */
    private AWSCredentials awsCredentials;
    private static final String COGNITO_IDENTITY_POOL = "YOUR_COGNITO_IDENTITY_POOL_ID";
    /**
     * Ids looked up in the publish options' paths list by getPathsEntry; the matching entry's
     * title is used as the bucket name or key prefix.
     */
    private static final String PUBLISH_BUCKET_KEY = "publish_bucket";
    private static final String PROFILE_PICTURES_BUCKET_KEY = "profile_pictures";
    /**
     * One UploadStatus per queued game transfer, keyed by transfer id; an empty list right after a
     * completion means the whole game has been uploaded.
     */
    ArrayList<UploadStatus> mUploadProgress = new ArrayList<>();


    /**
     * @return UploadCenter instance
     */
    public static UploadCenter getInstance() {
        // Created lazily on first call; later calls return the same instance, so credentials,
        // client and progress state are shared across the app.
        if (sharedCenter == null)
            sharedCenter = new UploadCenter();
        return sharedCenter;
    }

    private UploadCenter() {
    }


    /**
     * create a bundle of mutable game to use by the application
     *
     * @param game             the mutable game to prepare
     * @param progressListener upload listener that keep track on the upload progress
     */
    public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGameForUpload(MutableGame game, ProgressListener progressListener) {
        // The task archives, renders previews and then queues the S3 upload; the returned task can
        // be cancelled, which both the photo loop and the transfer progress callbacks check.
        PrepareGameForUploadAsyncTask task = new PrepareGameForUploadAsyncTask();
        task.listener = progressListener;
        task.execute(new UploadedRequestData(game));
        return task;
    }

    /**
     * create a bundle of mutable game to use by the application
     *
     * @param game             the mutable game to prepare
     * @param progressListener upload listener that keep track on the upload progress
     */
    public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGame(MutableGame game, ProgressListener progressListener) {
        // Same preparation as prepareGameForUpload, but it stops once the temp folder is filled
        // and reports the data through onDone without contacting S3.
        PrepareGameAsyncTask task = new PrepareGameAsyncTask();
        task.listener = progressListener;
        task.execute(new UploadedRequestData(game));
        return task;
    }

    /**
     * Fills the temp folder for a game and reports the result in onPostExecute; stream write
     * errors are logged per photo and the loop carries on with the next one.
     */
    private class PrepareGameAsyncTask extends AsyncTask<UploadedRequestData, String, UploadedRequestData> {
        /**
         * Held as fields so the finally block can close whichever stream was opened, even if
         * compress or close threw.
         */
        FileOutputStream previewStream;
        FileOutputStream coverStream;
        private ProgressListener listener;

        @Override
        protected UploadedRequestData doInBackground(UploadedRequestData... params) {
            UploadedRequestData data = params[0];
            MutableGame game = data.game;

            try {
                publishProgress("Preparing...");
                // Wiped and recreated so files from a previous run cannot end up in this request
                // or, for the upload task, be sent along with it.
                File tempDir = getTempFolderFile();


                if (tempDir.exists())
                    FileUtils.deleteRecursive(tempDir);
                tempDir.mkdirs();

                publishProgress("Archiving...");
                data.gamePath = game.getArchiveName();
                // The archive is written under its archive name inside the temp folder; data keeps
                // only that relative name.
                Compress.zipFileAtPath(game.getPath(), tempDir.getAbsolutePath() + File.separator + data.gamePath);

                if (isCancelled())
                    return data.canceled();

                publishProgress("Preparing photos...");
                // Caps previews at three: the counter drops after each photo and the loop breaks
                // at zero, so with five ready photos only preview0 to preview2 are written.
                int countBoundary = 3;

                for (int i = 0; i < game.getSuperAlbum().getReadyPhotos().size(); i++) {
                    Photo photo = (Photo) game.getSuperAlbum().getReadyPhotos().get(i);
                    Pair<Bitmap, ?> photoPair = photo.getBackgroundImage(640, 480);
                    // A null pair aborts the whole task with a null result, which onPostExecute
                    // hands to the listener unchanged.
                    if (photoPair == null) {
                        Crashlytics.log("Upload 2 pair == null, possible outofmemory");
                        return null;
                    }
                    Bitmap image = photoPair.first;
                    // Normalizes width to 640: a 1280-wide image gives 0.5 and is halved, while a
                    // 640-wide one gives exactly 1.0 and is kept without resizing.
                    float scaleFactor = 640.0f / image.getWidth();

                    if (scaleFactor != 1.0f)
                        image = BitmapUtils.resizedBitmapToScale(image, scaleFactor);

                    data.previewsPathes.add("preview" + i + ".jpg");
                    // get(i) matches the name just added because exactly one name is appended per
                    // iteration.
                    String previewPath = tempDir.getAbsolutePath() + File.separator + data.previewsPathes.get(i);

                    try {
                        previewStream = new FileOutputStream(previewPath);
                        image.compress(Bitmap.CompressFormat.JPEG, 100, previewStream);
                        previewStream.close();

                        // Only the first photo also becomes the cover, written at quality 90 in
                        // the configured opaque format rather than JPEG at 100.
                        if (i == 0) {
                            data.coverImagePath = "coverImage." + Settings.getOpacityImageExtension();
                            coverStream = new FileOutputStream(tempDir.getAbsolutePath() + File.separator + data.coverImagePath);
                            image.compress(Settings.getOpacityCompressFormat(), 90, coverStream);
                            coverStream.close();
                        }
                    } catch (FileNotFoundException fnf) {
                        Log.e(TAG, "PrepareGameAsyncTask", fnf);

                    } catch (java.io.IOException ioe) {
                        Log.e(TAG, "PrepareGameAsyncTask", ioe);
                    } finally {
                        // Closing again after a successful close in the try has no effect for a
                        // FileOutputStream, so this only matters when the try was cut short.
                        closeObject(previewStream);
                        closeObject(coverStream);
                    }

                    countBoundary--;
                    if (countBoundary == 0)
                        break;

                    // Cancellation is checked only after the cap check, so the last allowed photo
                    // ends the loop without reaching it.
                    if (isCancelled())
                        return data.canceled();
                }


                data.shareImagePath = "shareImage." + Settings.getOpacityImageExtension();
                // The share image is a plain copy of the game's existing cover file, not one of
                // the rendered previews.
                FileUtils.copyFile(new File(game.getCoverImagePath()), new File(tempDir.getAbsolutePath() + File.separator + data.shareImagePath));

                publishProgress("finalizing request data...");
                data.albumDirectory = game.getAlbumDirectory();


                return data.done();
            } catch (Exception ex) {
                Log.e(TAG, "PrepareGameAsyncTask", ex);
                return data.failed(ex.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (this.listener != null) {
                listener.onProgress(values);
            }
        }

        @Override
        protected void onPostExecute(UploadedRequestData uploadedRequestData) {
            if (this.listener != null) {
                this.listener.onDone(uploadedRequestData);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel; the listener gets the data
         * marked canceled.
         */
        @Override
        protected void onCancelled(UploadedRequestData requestData) {
            if (this.listener != null) {
                this.listener.onDone(requestData.canceled());
            }
        }
    }

    /**
     * Same preparation followed by the upload; unlike PrepareGameAsyncTask, a stream error or null
     * photo aborts with null, and success is reported by the transfer callbacks rather than
     * onPostExecute.
     */
    private class PrepareGameForUploadAsyncTask extends AsyncTask<UploadedRequestData, String, UploadedRequestData> {
        private ProgressListener listener;

        @Override
        protected UploadedRequestData doInBackground(UploadedRequestData... params) {
            UploadedRequestData data = params[0];
            MutableGame game = data.game;

            try {
                //delete and recreate a temporary folder that all stuff will be stored there before upload
                publishProgress("Preparing temp directory");
                File tempDir = getTempFolderFile();

                if (tempDir.exists())
                    FileUtils.deleteRecursive(tempDir);
                tempDir.mkdirs();

                //get the archive file
                publishProgress("Archiving data");
                data.gamePath = game.getArchiveName();
                Compress.zipFileAtPath(game.getPath(), tempDir.getAbsolutePath() + File.separator + data.gamePath);

                if (isCancelled())
                    return data.canceled();

                publishProgress("Preparing preview images");
                int countBoundary = 3;

                for (int i = 0; i < game.getSuperAlbum().getReadyPhotos().size(); i++) {
                    Photo photo = (Photo) game.getSuperAlbum().getReadyPhotos().get(i);
                    Pair<Bitmap, ?> photoPair = photo.getBackgroundImage(640, 480);
                    if (photoPair == null) {
                        Crashlytics.log("Upload 1 pair == null, possible outofmemory");
                        return null;
                    }
                    Bitmap image = photoPair.first;
                    float scaleFactor = 640.0f / image.getWidth();

                    if (scaleFactor != 1.0f)
                        image = BitmapUtils.resizedBitmapToScale(image, scaleFactor);

                    data.previewsPathes.add("preview" + i + ".jpg");
                    String previewPath = tempDir.getAbsolutePath() + File.separator + data.previewsPathes.get(i);

                    try {
                        FileOutputStream ostream = new FileOutputStream(previewPath);
                        image.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();

                        if (i == 0) {
                            data.coverImagePath = "coverImage." + Settings.getOpacityImageExtension();
                            ostream = new FileOutputStream(tempDir.getAbsolutePath() + File.separator + data.coverImagePath);
                            image.compress(Settings.getOpacityCompressFormat(), 90, ostream);
                            ostream.close();
                        }
                    } catch (java.io.FileNotFoundException fnf) {
                        Log.e(TAG, "Upload game prepare photo", fnf);
                        return null;
                    } catch (java.io.IOException ioe) {
                        Log.e(TAG, "Upload game prepare photo", ioe);
                        return null;
                    }
                    countBoundary--;
                    if (countBoundary == 0)
                        break;

                    if (isCancelled())
                        return data.canceled();
                }


                data.shareImagePath = "shareImage." + Settings.getOpacityImageExtension();
                FileUtils.copyFile(new File(game.getCoverImagePath()), new File(tempDir.getAbsolutePath() + File.separator + data.shareImagePath));

                publishProgress("Preparing S3 Client...");
                // Builds the S3 client only on first use; later runs reuse the existing one.
                createS3Client();

                data.albumDirectory = game.getAlbumDirectory();
                int maxNumber = 10000;
                int minNumber = 1111;
                Random rand = new Random();

                // nextInt(8889) yields 0 to 8888, so the suffix runs from 1111 to 9999; album
                // "trip" might become "trip4821", so repeated uploads of one album likely land
                // under different prefixes.
                int randomNumber = rand.nextInt(maxNumber - minNumber) + minNumber;
                data.albumDirectory = data.albumDirectory.concat(Integer.toString(randomNumber));
                // Only queues the transfers and returns; the uploads keep running in the
                // background after this task finishes.
                uploadToAmazon(data, s3Client, listener, this);

                return data.done();
            } catch (AmazonS3Exception s3e) {
                Log.e(TAG, "Error uploading to Amazon S3", s3e);
                return data.failed(s3e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (this.listener != null) {
                listener.onProgress(values);
            }
        }

        @Override
        protected void onPostExecute(UploadedRequestData uploadedRequestData) {
            // Success is not reported here: onDone comes from the transfer listener once every
            // queued file completes, so only a null result is surfaced.
            if (uploadedRequestData == null && this.listener != null) {
                this.listener.onError("Preparing game for upload failed");
            }
        }

        @Override
        protected void onCancelled(UploadedRequestData requestData) {
            if (this.listener != null) {
                this.listener.onDone(requestData.canceled());
            }
        }
    }


    private File getTempFolderFile() {
        // Shared by both preparation tasks and by uploadToAmazon, which walks this same folder to
        // find what to send.
        String tempFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Params.ALVOVAN_TEMP_FOLDER_NAME;
        return new File(tempFolderPath);
    }

    /**
     * upload completion listener
     */
    public interface ProgressListener {
        /**
         * Client code should override this method in order to get progress notifications.
         *
         * @param data string(s) to be displayed.
         */
        void onProgress(String[] data);

        /**
         * Client code should override this method in order to get notified when the load completes.
         *
         * @param data the client side data that was uploaded
         */
        void onDone(UploadedRequestData data);

        /**
         * Client code should override this method in order to get notified when the load completes with failure.
         *
         * @param errorMessage the error message
         */
        void onError(String errorMessage);
    }

    /**
     * Used by uploadFile: onDone receives the uploaded object's URL and onProgress a status text
     * plus a percentage string.
     */
    public interface FileProgressListener {
        void onProgress(String[] data);

        void onDone(String result);

        void onError(String errorMessage);
    }

    /**
     * Return Key as part of AWS credentials
     *
     * @return AWS KeyId
     */
    public String getAWSKey() {
        // The key id is the publish options' map_key reversed with the hash appended, e.g. map_key
        // "abc" and hash "XY" give "cbaXY"; missing options or a null field give null.
        PublishOptionsResponse publishOptionsResponse = PublishOptionsManager.getPublishOptions();
        if (publishOptionsResponse == null)
            return null;
        try {
            String keyId = publishOptionsResponse.data.map_key;
            return new StringBuilder(keyId).reverse().toString() + publishOptionsResponse.data.hash;
        } catch (Exception e) {
            Log.e(TAG, "getAWSKey", e);
            return null;
        }
    }

    /**
     * Bucket for game uploads and, in uploadFile, for profile pictures as well.
     */
    public String getPublishBucket() {
        return getPathsEntry(PUBLISH_BUCKET_KEY);
    }

    /**
     * In uploadFile this value is used as a key prefix inside the publish bucket.
     */
    public String getProfileImagePath() {
        return getPathsEntry(PROFILE_PICTURES_BUCKET_KEY);
    }

    /**
     * Linear search over the publish options' paths: returns the title of the first entry whose id
     * equals key, or null if options are missing, nothing matches, or a null list or id throws and
     * is caught.
     */
    public String getPathsEntry(String key) {
        PublishOptionsResponse publishOptionsResponse = PublishOptionsManager.getPublishOptions();
        if (publishOptionsResponse == null)
            return null;
        try {
            for (PublishOptionsResponse.IDStrTitle element : publishOptionsResponse.data.paths) {
                if (element.id.equals(key))
                    return element.title;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return Password as part of AWS credentials
     *
     * @return AWS Password
     */
    public String getAWSPassword() {
        // Built like the key: the account's old token reversed, followed by the new token; no
        // login or a null token yields null.
        String keyId;
        if (LoginManager.getInstance() != null && LoginManager.getInstance().isLoggedIn()) {
            try {
                Account account = LoginManager.getInstance().getCurrentAccount();

                keyId = new StringBuilder(account.getOld_token()).reverse().toString()
                        + account.getNew_token();
                return keyId;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else {
            Log.e(TAG, "User not logged in. Can not creat AWS password");
            return null;
        }
    }

    public boolean createS3Credentials() {
        // Already-built credentials short-circuit, so nothing is read again once a call has
        // succeeded.
        if (awsCredentials != null)
            return true;
        String keyId = getAWSKey();
        String secret = getAWSPassword();
        // Returns false without setting awsCredentials, so a later call after login can still
        // succeed.
        if (keyId == null || secret == null) {
            Log.e(TAG, "Can't create AWS Credentials. is user logged in?");
            return false;
        }
        // setup AWS Credentials
        awsCredentials = new BasicAWSCredentials(keyId, secret);

        // create the Cognito Caching Credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                AlvoVanApplication.getApplicationInstance().getBaseContext(),
                COGNITO_IDENTITY_POOL,
                Regions.US_EAST_1
        );
        return true;
    }

    /**
     * Built once; the client keeps whatever awsCredentials held at that moment.
     */
    private void createS3Client() {
        if (s3Client == null) {
            ClientConfiguration awsClientCOnfiguration = new ClientConfiguration();
            // 60 * 1000 milliseconds is a 60-second socket timeout.
            awsClientCOnfiguration.setSocketTimeout(60 * 1000);
            Log.d(TAG, "doInBackground: UploadCenter: " + awsClientCOnfiguration.getSocketTimeout());
            awsClientCOnfiguration.setProtocol(Protocol.HTTPS);
            s3Client = new AmazonS3Client(awsCredentials, awsClientCOnfiguration);
            // A setting changes the host: once the server host setting differs from its default
            // (switchenv), the bucket is taken from that host, addressed by path; otherwise it stays on S3.
            if (!AlvoVanApplication.DEEP_LINK_HTTP_HOST.equals(ServerApiManager.SERVER_API_PROD)) {
                s3Client.setEndpoint(AlvoVanApplication.HTTPS_PREFIX + ServerApiManager.SERVER_API_PROD);
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }
    }

    /**
     * Uploads all files of the temp folder to amazon s3 under the album directory
     */
    private synchronized void uploadToAmazon(UploadedRequestData data, AmazonS3 s3Client, ProgressListener progressListener, PrepareGameForUploadAsyncTask prepareGameForUploadAsyncTask) throws AmazonS3Exception {
        // Ensures credentials are cached; the TransferUtility is then built on the shared client
        // field rather than on the parameter.
        createS3Credentials();
        TransferUtility transferUtility = new TransferUtility(this.s3Client, AlvoVanApplication.getApplicationInstance().getBaseContext());

        // S3 keys start with the randomized album directory; tempPath is stripped from each file
        // path to form the rest of the key.
        String s3StartPath = data.albumDirectory;
        String tempPath = getTempFolderFile().getAbsolutePath();
        // Totals are reset before queuing so counts from a previous upload don't mix into this
        // one's progress. The whole queuing holds this instance's lock, which the transfer
        // callbacks also take, so a transfer that completes meanwhile is counted only once every
        // file is in the list.
        mOverallUploadLength = 0;
        mUploadProgress.clear();
        processDirAndUpload(data, progressListener, prepareGameForUploadAsyncTask, transferUtility, s3StartPath, tempPath, getTempFolderFile());
    }

    private void processDirAndUpload(UploadedRequestData data, ProgressListener progressListener, PrepareGameForUploadAsyncTask prepareGameForUploadAsyncTask, TransferUtility transferUtility, String s3StartPath, String tempPath, File startPath) {
        // listFiles returns null when the path is not a readable directory, which ends this branch
        // quietly.
        File[] files = startPath.listFiles();
        if (files == null)
            return;

        // Subfolders recurse with the same root paths, so nested files keep their relative layout
        // under the album prefix.
        for (File fileToUpload : files) {
            if (fileToUpload.isDirectory()) {
                processDirAndUpload(data, progressListener, prepareGameForUploadAsyncTask, transferUtility, s3StartPath, tempPath, fileToUpload);
                continue;
            }
            uploadFileToS3(data, progressListener, prepareGameForUploadAsyncTask, transferUtility, s3StartPath, tempPath, fileToUpload);
        }
    }

    /**
     * Uploads one local file to the publish bucket under the profile pictures prefix with
     * public-read access, and reports the stored object's URL on completion.
     */
    public void uploadFile(Uri mPicUri, String fileName, FileProgressListener progListener) {
        createS3Credentials();
        this.createS3Client();
        TransferUtility transferUtility = TransferUtility.builder()
                .s3Client(s3Client)
                .context(AlvoVanApplication.getApplicationInstance().getBaseContext())
                .build();

        final String resultKey = getProfileImagePath() + "/" + fileName;
        final FileProgressListener listener = progListener;
        TransferListener transferListener = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    // The URL is built for the same bucket and key passed to upload, so it
                    // addresses the stored file.
                    if (listener != null) {
                        listener.onDone(
                                s3Client.getUrl(getPublishBucket(),
                                        resultKey).toExternalForm());
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // These transfer ids are never added to mUploadProgress, so this call finds no
                // entry and changes nothing.
                updateUploadArray(id, bytesCurrent);
                // Reports 0 whenever a byte count is zero, so the division
                // never runs with a zero divisor.
                int progress = bytesCurrent == 0L ||
                        bytesTotal == 0L ? 0 : (int) (bytesCurrent * 100 / bytesTotal);
                // Worked case: 512 of 2048 bytes gives 512*100/2048 = 25, sent as "25".
                String progStr = String.valueOf(progress);
                String[] data = new String[]{"Uploading...", progStr};
                listener.onProgress(data);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Upload error with id " + id, ex);
                listener.onError(ex.getMessage());
            }
        };

        // mPicUri.getPath() is used directly as a file system path, so the Uri must point at a
        // local file.
        TransferObserver observer = transferUtility.upload(
                getPublishBucket(),
                resultKey,
                new File(mPicUri.getPath()),
                CannedAccessControlList.PublicRead);
        observer.setTransferListener(transferListener);
    }

    /**
     * Queues one temp-folder file and registers its status so the shared totals and completion
     * check include it.
     */
    private void uploadFileToS3(final UploadedRequestData data, final ProgressListener progressListener, final PrepareGameForUploadAsyncTask prepareGameForUploadAsyncTask, final TransferUtility transferUtility, String s3StartPath, String tempPath, File fileToUpload) {
        // Example: tempPath /x/tmp and file /x/tmp/preview0.jpg leave /preview0.jpg, so the key
        // becomes trip4821/preview0.jpg.
        String s3FullPath = s3StartPath + fileToUpload.getAbsolutePath().replace(tempPath, "");
        TransferObserver observer = transferUtility.upload(
                getPublishBucket(),
                s3FullPath,
                fileToUpload);

        Log.d(TAG, "Loading to S3 " + fileToUpload.getName() + " to " + s3FullPath);
        // Added before the status is registered; removeFinishedUpload subtracts the same length
        // when this transfer completes.
        mOverallUploadLength += fileToUpload.length();
        final TransferListener transferListener = new TransferListener() {
            @Override
            public void onStateChanged(final int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    // Removes this transfer's entry and its size from the totals before checking
                    // whether anything remains.
                    removeFinishedUpload(id);
                    if (progressListener != null) {
                        // An empty list means this was the last outstanding file, so onDone fires
                        // once for the whole game.
                        if (mUploadProgress.size() == 0) {
                            Log.d(TAG, "S3 completed loading game");
                            progressListener.onDone(data);
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                updateUploadArray(id, bytesCurrent);
                // A zero guard like the one for single-file uploads. Here the result is computed but not
                // passed on; the callback's effect is the per-id byte update and the cancel check
                // below.
                int progress = bytesCurrent == 0L ||
                        bytesTotal == 0L || mOverallUploadLength == 0 ? 0 : (int) (getTotalProgress() / mOverallUploadLength * 100);
                String progStr = String.valueOf(progress);
                String[] data = new String[]{"Uploading...", progStr};
                // Cancellation of the preparing task is honoured here: the next progress tick
                // stops every transfer the utility holds, of any type.
                if (prepareGameForUploadAsyncTask.isCancelled()) {
                    transferUtility.cancelAllWithType(TransferType.ANY);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Upload error with id " + id, ex);
                // A failed file reports an error; its entry is never removed, since removal
                // happens only on COMPLETED, so onDone does not follow for this upload.
                progressListener.onError(ex.getMessage());
            }
        };

        observer.setTransferListener(transferListener);
        // Registering under the observer's id lets the callbacks find this entry; its uploaded
        // count starts at zero.
        UploadStatus uploadStatus = new UploadStatus(observer.getId(), 0l, fileToUpload.length(),
                transferListener, observer);
        mUploadProgress.add(uploadStatus);
    }

    /**
     * Breaking right after remove is needed: continuing the for-each over the changed list would
     * throw ConcurrentModificationException.
     */
    private synchronized void removeFinishedUpload(int id) {
        for (UploadStatus status : mUploadProgress) {
            if (status.id == id) {
                mOverallUploadLength -= status.totalBytes;
                mUploadProgress.remove(status);
                break;
            }
        }
    }

    /**
     * Sums uploaded bytes of transfers still listed; completed ones are removed, so their bytes
     * leave this sum just as their sizes leave mOverallUploadLength.
     */
    private synchronized Long getTotalProgress() {

        Long currentProgress = 0l;
        for (UploadStatus status : mUploadProgress) {
            currentProgress += status.uploadedBytes;
        }
        return currentProgress;
    }

    /**
     * Ids with no entry, such as single-file uploads from uploadFile, are ignored.
     */
    private synchronized void updateUploadArray(int id, long bytesCurrent) {
        for (UploadStatus status : mUploadProgress) {
            if (status.id == id) {
                status.uploadedBytes = bytesCurrent;
                break;
            }
        }
    }

    /**
     * Logs and swallows close failures, so cleanup in a finally block cannot replace the outcome
     * of the try.
     */
    private void closeObject(FileOutputStream ostream) {
        try {
            if (ostream != null)
                ostream.close();
        } catch (IOException e) {
            Log.e(TAG, "closeObject: " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Returns false for any stream; the argument is never read.
     */
    private boolean isPendingDelete(FileOutputStream ostream) {
        return false;
    }

    public void uploadGame(final UploadedRequestData data, final ProgressListener progressListener) {
        // Posts the prepared request parameters tagged with TAG; both success and server error go
        // through setResult.
        RequestsManager.getInstance().UploadGame(data.getRequestParams(), TAG, new RequestListener() {
            @Override
            public void onRequestSucceed(Object obj) {
                setResult((String) obj, data, progressListener);
            }

            @Override
            public void onError(ServerError error) {
                setResult(error.getMessage(), data, progressListener);
            }
        });
    }

    private void setResult(String result, UploadedRequestData data, ProgressListener progressListener) {
        try {
            // The reply string is parsed as UploadResponse; an error message that is itself valid
            // JSON is treated like a success and reaches onDone.
            data.submitResponse = new Gson().fromJson(result, UploadResponse.class);
            progressListener.onDone(data);
        } catch (JsonParseException e) {
            // Unparseable text is passed unchanged to onError as the message.
            progressListener.onError(result);
        }
    }

    /**
     * Per-transfer record in mUploadProgress: id matches the TransferObserver id, uploadedBytes is
     * overwritten by progress callbacks, and totalBytes is the file length subtracted on
     * completion.
     */
    public class UploadStatus {
        public int id;
        public Long uploadedBytes;
        public Long totalBytes;
        public TransferListener mTransferListener;
        public TransferObserver mTransferObserver;

        public UploadStatus(int id, Long uploadedBytes, Long totalBytes, TransferListener transferListener, TransferObserver transferObserver) {
            this.id = id;
            this.uploadedBytes = uploadedBytes;
            this.totalBytes = totalBytes;
            this.mTransferListener = transferListener;
            this.mTransferObserver = transferObserver;
        }
    }
}
