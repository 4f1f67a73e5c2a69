package com.alvovan.lib.repository;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppServer;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutableGameTest;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.PublishOptionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/**
 * Publishing a created game as SaveGameDialog does: its files go to the server's S3 bucket through
 * the AWS client, then the server stores the game and answers its album id.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadCenterTest {

    private static UploadCenter.ProgressListener listener(AtomicReference<Object> outcome) {
        return new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] data) {
            }

            @Override
            public void onDone(UploadedRequestData data) {
                outcome.set(data);
            }

            @Override
            public void onError(String errorMessage) {
                outcome.set(errorMessage);
            }
        };
    }

    //@Ignore("unfinished: prepareGameForUpload's background work throws under the host after the S3 client is made (to be traced)")
    @Test
    public void aCreatedGameIsUploadedAndGetsAnAlbumId() throws Exception {
        AppServer.pointApp();
        AppServer.register("creator-upload@example.com");
        AtomicReference<PublishOptionsResponse> options = new AtomicReference<>();
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {
                options.set(response);
            }

            @Override
            public void onOffline() {
            }
        });
        AppServer.await(() -> options.get() != null);
        // The game on the shelf, as SaveGameDialog gets it.
        Game saved = Repository.getInstance().getDownloadedItem(MutableGameTest.newSavedGame("Uploaded game").getPath());
        AppServer.await(saved::isLoaded);
        MutableGame game = MutableGame.gameWithGame(saved);
        UploadCenter center = UploadCenter.getInstance();
        assertTrue(center.createS3Credentials());

        AtomicReference<Object> prepared = new AtomicReference<>();
        center.prepareGameForUpload(game, listener(prepared));
        AppServer.await(() -> prepared.get() != null);
        UploadedRequestData data = (UploadedRequestData) prepared.get();
        assertTrue(data.failReason, data.result);

        URL zip = new URL(ServerApiManager.getServerApiBaseUrl() + center.getPublishBucket() + "/" + data.albumDirectory + "/" + data.gamePath);
        try (InputStream in = zip.openStream(); ZipInputStream entries = new ZipInputStream(in)) {
            assertNotNull(entries.getNextEntry());
        }

        data.description = "A game made in the creator";
        data.langId = 1;
        data.ageId = 1;
        data.catId = 1;
        data.pblic = 1;
        data.editable = 0;
        AtomicReference<Object> submitted = new AtomicReference<>();
        center.uploadGame(data, listener(submitted));
        AppServer.await(() -> submitted.get() != null);
        assertTrue(((UploadedRequestData) submitted.get()).submitResponse.isSuccess());
        assertTrue(Integer.parseInt(data.submitResponse.getAlbumId()) > 0);
    }
}
