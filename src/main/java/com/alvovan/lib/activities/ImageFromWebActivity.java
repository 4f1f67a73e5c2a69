/*
 * Lets the user pick a picture found on the server and returns it to the caller. onCreate builds
 * the layout, wires the keyboard's search key and the grid taps to search and pick, and, if the
 * search extra is given, fills the field and searches at once. search first checks login, then
 * permission, and only then sends the request. Its JSON reply is turned into a list of picture
 * URLs that replaces the grid's content. pick downloads the tapped URL through Glide on a worker
 * thread and finishes on the main thread with the file as the result.
 */
package com.alvovan.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's pictures by words (extra ARTIST_SEARCH_KEY starts a search at once) and
 * shows them in a grid. The picture tapped is downloaded and given back as the result: the extra
 * "data" holds its file Uri. Searching needs the image search product; without it the offer to
 * buy it is shown.
 */
public class ImageFromWebActivity extends BaseMonetizationActivity {

    private static final String TAG = ImageFromWebActivity.class.getSimpleName();
    public static final String EXTRA_SEARCH_KEY = "ARTIST_SEARCH_KEY";
    /**
     * Each search asks for this many hits from offset 0, so at most the first 30 are shown and no
     * further pages are fetched.
     */
    private static final int RESULTS_COUNT = 30;

    private ViewGroup mParentView;
    private EditText mSearchEditText;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept in a field because parentView() returns it to the base class.
        mParentView = (ViewGroup) getLayoutInflater().inflate(R.layout.image_from_web_layout, null, false);
        setContentView(mParentView);

        mSearchEditText = findViewById(R.id.image_search_edit_text);
        // Returning true consumes only the search action; any other editor action falls through to
        // the default handling.
        mSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.getText().toString());
                return true;
            }
            return false;
        });

        // Resource id 0 is never inflated because getView builds its own cells; clear and addAll
        // below change the backing list and refresh the grid.
        mAdapter = new ArrayAdapter<String>(this, 0, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused when they are ImageViews, so scrolling does not
                // allocate a view per row.
                ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.AUTO_FIT,
                        getResources().getDimensionPixelSize(R.dimen.image_search_cell_height)));
                ImageManager.getInstance().loadImage(getItem(position), imageView);
                return imageView;
            }
        };
        GridView grid = findViewById(R.id.image_search_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> pick(mAdapter.getItem(position)));

        String key = getIntent().getStringExtra(EXTRA_SEARCH_KEY);
        // A missing or empty extra leaves the screen idle; the key is also put in the field so the
        // user can refine it.
        if (key != null && !key.isEmpty()) {
            mSearchEditText.setText(key);
            search(key);
        }
    }

    private void search(String query) {
        // A user who is not logged in is sent to log in and the query is dropped, so it has to be
        // entered again afterwards.
        if (!LoginManager.getInstance().isLoggedIn()) {
            AlvoVanApplication.getApplicationInstance().requireLogin(null);
            return;
        }
        if (!LoginManager.getInstance().isUserHasPermissionsForImageSearch()) {
            initiatePremiumImageSearchPurchase();
            return;
        }
        // Uri.encode escapes the query for the URL; for example, "red car" is sent as "red%20car".
        String url = ServerApiManager.getImageSearchApi(Uri.encode(query), RESULTS_COUNT, 0, "image", "any");
        RequestsManager.getInstance().getImageSearch(url, new RequestListener() {
            @Override
            public void onRequestSucceed(Object result) {
                List<String> urls = new ArrayList<>();
                // The reply is expected as an object whose "data" array holds objects with a "url"
                // string; each URL becomes one grid cell.
                for (JsonElement hit : new JsonParser().parse((String) result).getAsJsonObject().getAsJsonArray("data")) {
                    urls.add(hit.getAsJsonObject().get("url").getAsString());
                }
                // Clearing first means each search shows only its own hits, not those of the
                // previous search.
                mAdapter.clear();
                mAdapter.addAll(urls);
            }

            @Override
            public void onError(ServerError error) {
                // On an error the grid keeps the previous results.
                Toast.makeText(ImageFromWebActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Downloads the picture off the main thread, then finishes with its file as the result.
     */
    private void pick(String url) {
        // Glide's submit().get() blocks until the download ends, so it runs here rather than on
        // the main thread.
        new Thread(() -> {
            try {
                // downloadOnly yields the file in Glide's cache, not a decoded bitmap, so nothing
                // is held in memory.
                File file = Glide.with(getApplicationContext()).downloadOnly().load(url).submit().get();
                runOnUiThread(() -> {
                    setResult(RESULT_OK, new Intent().putExtra("data", Uri.fromFile(file).toString()));
                    finish();
                });
            } catch (Exception e) {
                Log.e(TAG, "pick " + url, e);
                // On failure the activity stays open, so the user can tap another picture.
                runOnUiThread(() -> Toast.makeText(this, R.string.image_Loadingfailed, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public ViewGroup parentView() {
        return mParentView;
    }

    /**
     * This screen only returns a picture to its caller; it never leads to the main screen.
     */
    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return null;
    }
}
