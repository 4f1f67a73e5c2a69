/*
 * Binds a Game to one grid cell and redraws the cell whenever that game notifies its observers.
 * bind moves the observer registration from any earlier game to the new one, looks up the child
 * views, wires the click handlers and draws. update sends each notification to draw, which always
 * runs the drawing on the main thread. Drawing and tapping both read the games state from the
 * ManageGamesListener. The state decides which of the edit and share panels shows and whether a
 * tap shares, edits or plays. The thumbnail, title and colors depend on whether the game is
 * loaded, loading or neither.
 */
package com.alvovan.lib.views.gamegrid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.ColorArt;
import com.alvovan.lib.common.GameColors;
import com.alvovan.lib.enums.GamesState;
import com.alvovan.lib.listeners.ManageGamesListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.ShareUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * default library view for a album.
 * Use the default grid item layout and display a thumbnail for the default/first page of the album.
 */
public class LibraryAlbumView extends GenericLibraryAlbumView implements Observer {
    private ShowQuestionDialogListener mQuestionDialogListener;
    /**
     * The game shown now; replaced on every bind, and read by the click lambdas at tap time, so
     * after a rebind they act on the new game.
     */
    protected Game mGame;
    private ProgressDialog mProgressDialog;
    /**
     * Resources come from the application context; dialogs and sharing use the activity context
     * below, since a ProgressDialog needs an activity window.
     */
    protected Context mApplicationContext;
    private Context mActivityContext;
    private FrameLayout mEditPanel;
    private FrameLayout mSharePanel;
    private TextView mTitleTextView;
    private ProgressBar mProgressBar;
    protected DetachListenableConstraintLayout mGridItem;
    private ManageGamesListener mManageGamesListener;

    public LibraryAlbumView(ManageGamesListener manageGamesListener, FragmentActivity activity, DetachListenableConstraintLayout view) {
        this.mActivityContext = activity;
        this.mApplicationContext = activity.getApplicationContext();
        this.mManageGamesListener = manageGamesListener;
        mGridItem = view;
    }

    /**
     * Cells are reused, so the previous game stops notifying this view; otherwise a change to a
     * game no longer shown would still trigger a redraw of this cell.
     */
    public void bind(Game game, ShowQuestionDialogListener questionDialogListener) {
        mQuestionDialogListener = questionDialogListener;

        if (mGame != null) {
            mGame.deleteObserver(this);
        }

        game.setLibraryAlbumObserver(this);
        mGame = game;

        setViews();
        draw();
    }

    protected void setViews() {
        mContainer = mGridItem.findViewById(R.id.container);
        mEditPanel = mGridItem.findViewById(R.id.editPanel);
        mSharePanel = mGridItem.findViewById(R.id.sharePanel);
        mImageView = mGridItem.findViewById(R.id.grid_item_image);
        mTitleTextView = mGridItem.findViewById(R.id.gridItemTitle);
        ImageView deleteButton = mGridItem.findViewById(R.id.delete_button);
        mProgressBar = mGridItem.findViewById(R.id.pb);

        // Delete only asks for confirmation, passing the game's path to the listener set by the
        // latest bind.
        deleteButton.setOnClickListener(v -> mQuestionDialogListener.onShowQuestionDialog(mGame.getPath()));

        mGridItem.setOnClickListener(
                v -> {
                    // Taps do nothing until the game is loaded; any state other than SHARE or EDIT
                    // plays the game.
                    if (mGame.isLoaded()) {
                        switch (mManageGamesListener.getGamesState()) {
                            case SHARE:
                                shareGame();
                                break;
                            case EDIT:
                                mManageGamesListener.onEditGame(mGame);
                                break;
                            default:
                                mManageGamesListener.onPlayGame(mGame.getPath());
                                break;
                        }
                    }
                });
    }

    /**
     * ShareUtils drives the share flow and calls back here to require login, to open the upload
     * dialog, or to show and hide a progress dialog around the description fetch.
     */
    private void shareGame() {
        ShareUtils.shareGame(mActivityContext, mGame, new ShareListener() {
            @Override
            public void onLoginNeeded() {
                AlvoVanApplication.getApplicationInstance().requireLogin(null);
            }

            @Override
            public void onUploadToServerNeeded() {
                mManageGamesListener.onShowUploadGameDialog(mGame);
            }

            public void onGetDescriptionStart() {
                // Each start creates a new dialog and stores it, so the finish callback cancels
                // the latest one; the null check there covers a finish with no start.
                mProgressDialog = new ProgressDialog(mActivityContext);
                mProgressDialog.setMessage(mApplicationContext.getResources().getText(R.string.Loading));
                mProgressDialog.show();
            }

            @Override
            public void onGetDescriptionFinished() {
                // progress dialog
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });

    }

    @Override
    protected void welcomeAnimate() {
        super.welcomeAnimate();
        // Clearing the flag on the game itself keeps later redraws of the same game, from this or
        // a reused cell, from replaying the animation.
        mGame.shouldWelcomeAnimate = false;
    }

    /**
     * Panels are set first, then the welcome animation, then the image and title for the loaded,
     * loading or pending case.
     */
    private void drawInternal() {
        drawStates();

        if (mGame.shouldWelcomeAnimate)
            welcomeAnimate();

        if (mGame.isLoaded()) {
            try {
                // The screen density is passed so the photo can supply a thumbnail sized for this
                // display.
                int screenDpi = mApplicationContext.getResources().getDisplayMetrics().densityDpi;
                Album album = mGame.getAlbum();
                // The first ready photo is the thumbnail. An empty list, or any other failure in
                // this block, falls back to the placeholder thumbnail.
                Photo p = album.getReadyPhotos().get(0);
                Bitmap bitmap = p.getThumbImage(screenDpi);
                mImageView.setImageBitmap(bitmap);
                mImageView.setColorFilter(null);
                mProgressBar.setVisibility(View.INVISIBLE);
                // The order matters: setLabelTextAndColor writes the game name, and showGameSize
                // then replaces it with the size in EDIT state.
                setLabelTextAndColor(bitmap);
                showGameSize();
            } catch (Exception ex) {
                // Any exception in the loaded branch ends with the same layout, built on the
                // placeholder image.
                Bitmap bitmap = getDrawThumbBitmap();
                mImageView.setImageBitmap(bitmap);
                mImageView.setColorFilter(null);
                mProgressBar.setVisibility(View.INVISIBLE);
                setLabelTextAndColor(bitmap);
                showGameSize();
            }
        } else {
            // Drawing in case the game is loading
            if (mGame.isLoading()) {
                // The title text color is overridden after setLabelTextAndColor so it shows over
                // the placeholder while the progress bar is visible.
                Bitmap bitmap = getDrawThumbBitmap();
                mImageView.setImageBitmap(bitmap);
                setLabelTextAndColor(bitmap);
                mTitleTextView.setTextColor(mApplicationContext.getResources().getColor(R.color.whiteTrans));
                mProgressBar.setVisibility(View.VISIBLE);
            } // Else - Drawing in case the game is just created to be installed as soon as it will appear in the library
            // For both loading and pending games the name set above is replaced by the loading
            // text. Progress scales the game's current progress to the bar, e.g. 0.25 with a max
            // of 100 gives 25.
            mTitleTextView.setText(mApplicationContext.getResources().getString(R.string.Loading));
            mProgressBar.setProgress((int) (mGame.getCurrentProgress() * mProgressBar.getMax()));
        }
    }

    protected void draw() {
        // Observer updates may arrive on any thread, and views must only be touched on the main
        // thread, so off-thread calls are posted to the main looper.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
            drawInternal();
        else
            new Handler(Looper.getMainLooper()).post(this::drawInternal);

    }

    /**
     * Decodes the placeholder drawable anew on every call.
     */
    protected Bitmap getDrawThumbBitmap() {
        Resources resources = mApplicationContext.getResources();
        return BitmapFactory.decodeResource(resources, R.drawable.ic_thumb_place_holder);
    }

    private void showGameSize() {
        if (mManageGamesListener.getGamesState() == GamesState.EDIT) {
            mTitleTextView.setText(mGame.getFormattedGameSize());
        }
    }

    private void setLabelTextAndColor(Bitmap bitmap) {
        // Cached colors keyed by the album's unique id win; otherwise ColorArt derives background
        // and text colors from the bitmap being shown. A failure to read the id is ignored and the
        // lookup goes ahead with the default.
        String gameId = "";
        mTitleTextView.setText(mGame.getName());
        try {
            gameId = mGame.getAlbum().getUniqueId();
        } catch (Exception ignored) {
        }
        if (ContentManager.getInstance().getGameColorsHashMap().containsKey(gameId)) {
            GameColors gameColors = ContentManager.getInstance().getGameColorsHashMap().get(gameId);
            mTitleTextView.setBackgroundColor(gameColors.getBackgroundColor());
            mTitleTextView.setTextColor(gameColors.getPrimaryColor());
        } else {
            ColorArt colorArt = new ColorArt(bitmap);
            mTitleTextView.setBackgroundColor(colorArt.getBackgroundColor());
            mTitleTextView.setTextColor(colorArt.getPrimaryColor());
        }
    }

    /**
     * In the default state the previous state picks which panel fades out, so only a panel that
     * was showing animates away and the other is just hidden.
     */
    private void drawStates() {
        switch (mManageGamesListener.getGamesState()) {
            case SHARE:
                mSharePanel.setVisibility(View.VISIBLE);
                mEditPanel.setVisibility(View.INVISIBLE);
                animBars(mSharePanel);
                break;
            case EDIT:
                mSharePanel.setVisibility(View.INVISIBLE);
                mEditPanel.setVisibility(View.VISIBLE);
                animBars(mEditPanel);
                break;
            default:
                if (mManageGamesListener.getPrevGamesState() == GamesState.EDIT) {
                    animHideBar(mEditPanel);
                    mSharePanel.setVisibility(View.INVISIBLE);
                } else if (mManageGamesListener.getPrevGamesState() == GamesState.SHARE) {
                    mEditPanel.setVisibility(View.INVISIBLE);
                    animHideBar(mSharePanel);
                } else {
                    mSharePanel.setVisibility(View.INVISIBLE);
                    mEditPanel.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        draw();
    }

    /**
     * Callers set the panel visible first, so the visibility check lets the 150 ms fade-in run;
     * fill-after keeps the end alpha of 1.
     */
    private void animBars(View currentView) {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(150);
        fadeInAnimation.setFillAfter(true);
        if (currentView.getVisibility() == View.VISIBLE)
            currentView.startAnimation(fadeInAnimation);
    }

    /**
     * The check must come before the panel is hidden, or a visible panel would vanish without the
     * 150 ms fade-out.
     */
    private void animHideBar(View currentView) {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(150);

        if (currentView.getVisibility() == View.VISIBLE)
            currentView.startAnimation(fadeOutAnimation);
        currentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Receives the path of the game whose delete button was tapped.
     */
    public interface ShowQuestionDialogListener {
        void onShowQuestionDialog(String path);
    }
}
