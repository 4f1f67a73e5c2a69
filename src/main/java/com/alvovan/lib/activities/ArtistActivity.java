/*
 * Hosts a picture editor: a 4:3 frame holding an ArtistView and a StickerLayout, with buttons that
 * add stickers from a downloaded sticker list, the camera, the gallery, a web image search or
 * typed text. Images coming back through onActivityResult are decoded to bitmaps sized to the
 * frame and added as StickerImage views. On done, or on the save choice of the discard dialog,
 * addActivity grabs the frame's drawing cache, scales it to 2048x1536 on a worker thread and saves
 * it to a file. It then either starts the game creator activity with that file or returns the file
 * as the result. The mIsActionClicked flag records whether any tool was used and decides between
 * asking before leaving and just finishing, while storage and camera permission requests are
 * chained through onRequestPermissionsResult.
 */
package com.alvovan.lib.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.ArtistView;
import com.alvovan.lib.artist.OnStartAnimationListener;
import com.alvovan.lib.artist.OnStickerAddedListener;
import com.alvovan.lib.artist.OnStickerImageLoading;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.artist.StickerLayout;
import com.alvovan.lib.artist.StickerListFragment;
import com.alvovan.lib.artist.utils.ArtistUtils;
import com.alvovan.lib.dialogs.PermissionsAlertDialogFragment;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.enums.GuideType;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.DeviceUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.PermissionUtil;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.UiHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the sticker, touch, click and loading listener interfaces itself, so the sticker
 * layout, the picture frame, every button and the sticker loaders all call back into this
 * activity. It is abstract because subclasses must supply getQuestionDialog and
 * getGameCreatorActivityClass.
 */
public abstract class ArtistActivity extends BaseMonetizationActivity implements OnStickerAddedListener,
        View.OnTouchListener, OnStartAnimationListener, View.OnClickListener, OnStickerImageLoading {

    /**
     * Callback for saveArtistPicture, run on the main thread after the saved file has been handed
     * to the media scanner; it is not called when capturing or saving fails.
     */
    protected interface ImageSavedToGalleryListener{
        void onSaved();
    }

    private final static String TAG = ArtistActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate and handleDeepLinks: the boolean decides whether the
     * finished picture opens the game creator or goes back as a result, and the deep link extra
     * carries a DeepLink parcelable.
     */
    public static final String EXTRA_NEW_GAME = "newGame";
    public static final String EXTRA_DEEP_LINK = "deeplink";
    /**
     * Fixed size of the saved activity image; 2048x1536 is exactly 4:3, the same
     * WIDTH_RATIO:HEIGHT_RATIO used to size the frame, so scaling the screenshot keeps its
     * proportions apart from rounding.
     */
    public static final int desiredWidth = 2048;
    public static final int desiredHeight = 1536;
    public static final int WIDTH_RATIO = 4;
    public static final int HEIGHT_RATIO = 3;

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and web search results
     * apart.
     */
    protected final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    protected final static int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
    protected final static int WEB_CAPTURE_IMAGE_REQUEST_CODE = 300;

    /**
     * mPicFrame and mDrawingAreaLayout are both looked up with R.id.artist_pic_frame, so they are
     * the same view; mPicFrame is used for screenshots and bitmap sizing, mDrawingAreaLayout for
     * layout params, touch handling and the mid point.
     */
    public RelativeLayout mPicFrame;
    public StickerLayout mStickerView;
    protected ImageButton mDoneButton;
    private View mDrawingAreaLayout;
    private ArtistView mArtistView;
    private ImageView mCameraBtn;
    private ImageView mGalleryBtn;
    private ImageView mTextBtn;
    private ImageView mWebSearch;
    private ImageView mStickersBtn;
    private ImageView mShareArtistPictureBtn;
    private ImageView mHelpBtn;
    private ImageView mPaintBtn;
    /**
     * Both fragments are shown in R.id.frame_stickerList; the fields stay set after the fragments
     * are removed, so code tests isVisible or isAdded and not only null.
     */
    private StickerGridFragment mStickerGridFragment;
    private StickerListFragment mStickerListFragment;
    protected View mDimViewLayout;
    protected boolean mIsNewGame = false;
    /**
     * Set by the tool buttons and by a successful showStickers; while true, done and back ask
     * before leaving instead of finishing straight away.
     */
    protected boolean mIsActionClicked;
    private ProgressBar mProgressBar;
    private LinearLayout mRightPanelContainer;
    private FrameLayout mLeftPanelContainer;
    private ViewGroup parentView;
    private DeepLink mDeepLink;
    /**
     * Content uri handed to the camera app; the result itself is read back through
     * ArtistUtils.getCameraOutputFile, the same file this uri points to.
     */
    private Uri mOutputFileUri;
    /**
     * Set in onSaveInstanceState and reset only in onCreate; while true, showStickerGridFragment
     * drops every request that did not come from a click.
     */
    private boolean isOnSaveInstanceState;
    /**
     * Incremented by each addText call and used modulo the placeholder array length to pick the
     * text.
     */
    private int counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews looks views up, and initViews
        // must run before setBtns and handleDeepLinks, which use mDoneButton and mDimViewLayout.
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent so parentView is the layout root itself, which the
        // parentView() override hands out.
        parentView = (ViewGroup) inflater.inflate(R.layout.artist_activity_layout, null, false);
        setContentView(parentView);

        mIsNewGame = getIntent().getBooleanExtra(EXTRA_NEW_GAME, false);
        isOnSaveInstanceState = false;
        initViews();
        setBtns();
        handleReadWritePermissions();
        // The deep link is handled first; only when it returns false does the default sticker list
        // open.
        showStickersIfNeeded(handleDeepLinks());
        setFullScreen();
    }

    private void showStickersIfNeeded(boolean wereDeepLinksHandled) {
        if (!wereDeepLinksHandled) {
            // The lambda is the StickerLoaderListener handed to the sticker list fragment; it runs
            // closeOpenFragments whenever that listener is invoked.
            showStickers(() -> closeOpenFragments());
        }
    }

    private boolean handleDeepLinks() {
        // Returns true only for the CREATION_PACK and WEB_SEARCH actions; with no extra, or any
        // other action, it returns false and onCreate opens the sticker list.
        mDeepLink = getIntent().getParcelableExtra(ArtistActivity.EXTRA_DEEP_LINK);
        if (mDeepLink != null) {
            mDimViewLayout.setVisibility(View.VISIBLE);
            switch (mDeepLink.getAction()) {
                case CREATION_PACK:
                    mDimViewLayout.setVisibility(View.VISIBLE);
                    // The last path segment must be a decimal pack key, or Integer.parseInt throws
                    // NumberFormatException; for a uri ending in "/42", showStickerPack(42) runs
                    // and the dim view stays up until the pack list request answers.
                    int stickerPackPublicKey = Integer.parseInt(mDeepLink.getUri().getLastPathSegment());
                    showStickerPack(stickerPackPublicKey);
                    return true;
                case WEB_SEARCH:
                    mDimViewLayout.setVisibility(View.GONE);
                    // The last path segment becomes the search key, and the dim view is hidden
                    // because the search runs in another activity.
                    String searchKey = mDeepLink.getUri().getLastPathSegment();
                    webSearch(searchKey);
                    return true;
            }
        }
        return false;
    }
    @Override
    public ViewGroup parentView() {
        return parentView;
    }

    private void setLayoutParams() {
        // The frame height is the larger of the metrics height and, from KitKat on, the real
        // display size, which also counts system bar areas.
        int screenHeight = DeviceUtils.getDeviceMetrics(getResources().getDisplayMetrics()).getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // get the real screen height
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            if (point.y > screenHeight) {
                screenHeight = point.y;
            }
        }

        // Integer division runs first: a height of 1080 gives 1080 / 3 * 4 = 1440, and 1081 also
        // gives 360 * 4 = 1440, so the width is always a multiple of 4.
        int screenWidth = screenHeight / HEIGHT_RATIO * WIDTH_RATIO;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        params.gravity = Gravity.CENTER;
        // This also sets mDrawingAreaLayout, which initViews uses for the touch listener right
        // after this call.
        mDrawingAreaLayout = findViewById(R.id.artist_pic_frame);
        mDrawingAreaLayout.setLayoutParams(params);
    }

    private void initViews() {
        setLayoutParams();

        mArtistView = (ArtistView) findViewById(R.id.artistView);
        mStickerView = (StickerLayout) findViewById(R.id.stickerView);

        mDoneButton = (ImageButton) findViewById(R.id.artist_done);
        mPicFrame = (RelativeLayout) findViewById(R.id.artist_pic_frame);
        mDimViewLayout = findViewById(R.id.artist_dim_view_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.artist_progress_bar);
        // The sticker layout reports its touches through onUserTouchEvent, which closes open
        // sticker panels.
        mStickerView.setOnStartAnimationListener(this);

        // Every touch on the frame goes to onTouch, which forwards it to mStickerView.
        mDrawingAreaLayout.setOnTouchListener(this);

        mLeftPanelContainer = (FrameLayout) findViewById(R.id.artist_left_panel_container);
        mRightPanelContainer = (LinearLayout) findViewById(R.id.artist_right_panel_container);
    }

    /**
     * Called from addActivityThread, which runs on a worker thread, so the child views are removed
     * through runOnUiThread; the cast requires the view to be a ViewGroup, which mPicFrame is.
     */
    private void unbindDrawables(final View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        try {
            runOnUiThread(() -> {
                Log.d(TAG, "Did this fix exception: ViewRootImpl$CalledFromWrongThreadException ???");
                 ((ViewGroup) view).removeAllViews();
            });
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Add activity to the game intent, finish.
     */
    private void addActivity() {
        // The capture runs 200 ms later on the main thread, queued through the frame's handler.
        mDimViewLayout.setVisibility(View.VISIBLE);
        mPicFrame.postDelayed(this::addActivityMakeScreenShot, 200);
    }

    private void addActivityMakeScreenShot() {
        // One-element array so the worker thread lambda can hand the scaled bitmap on, since
        // captured locals must be effectively final.
        final Bitmap[] screenShot = new Bitmap[1];
        mPicFrame.setDrawingCacheEnabled(true);
        // The drawing cache is built here on the main thread; scaling and saving then happen on a
        // new thread.
        final Bitmap bigScreenShot = mPicFrame.getDrawingCache();

        new Thread(() -> {
            // If the activity is no longer active, the cache is released and nothing is saved.
            if (!isActive()) {
                mPicFrame.setDrawingCacheEnabled(false);
                return;
            }
           addActivityThread(bigScreenShot, screenShot);
        }).start();
    }

    /**
     * Runs off the main thread: toasts and hiding the dim view go through showToast and
     * hideDimView, which post to the UI thread. Steps are scale, recycle, save, clear the frame,
     * then leave.
     */
    private void addActivityThread(Bitmap bigScreenShot, Bitmap[] screenShot) {
        try {
            if (bigScreenShot == null) {
                mPicFrame.setDrawingCacheEnabled(false);
                showToast(getResources().getString(R.string.addActivityError));
                Crashlytics.log("Error on addActivity: bigScreenShot is null");
                return;
            }


            // Scaled to a fixed 2048x1536 whatever the frame size, so a 1440x1080 frame is
            // enlarged by about 1.42; the cache bitmap is then recycled and the cache disabled.
            screenShot[0] = Bitmap.createScaledBitmap(bigScreenShot, desiredWidth, desiredHeight, true);
            bigScreenShot.recycle();
            mPicFrame.setDrawingCacheEnabled(false);

        }catch (Exception e){
            showToast(getResources().getString(R.string.addActivityError));
            Crashlytics.logException(e);
            hideDimView();
            return;
        }

        File saveFile;
        try {
            // A null file and an exception both show the same message and hide the dim view,
            // leaving the editor open so the user can try again.
            saveFile = ArtistUtils.saveBitmapToFile(this, screenShot[0], ArtistUtils.SaveImageType.OTHER);
            if (saveFile == null) {
                Log.e(TAG, getString(R.string.can_not_save_image_error_message));
                showToast(getString(R.string.can_not_save_image_error_message));
                hideDimView();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, getString(R.string.can_not_save_image_error_message), e);
            showToast(getString(R.string.can_not_save_image_error_message));
            hideDimView();
            return;
        }

        // The frame's children are removed only after the file has been saved.
        unbindDrawables(mPicFrame);

        // A new game passes the saved file uri as data to the game creator and finishes; otherwise
        // the uri goes back on the launching intent with RESULT_OK.
        if (mIsNewGame) {
            Intent intent = new Intent(ArtistActivity.this, getGameCreatorActivityClass());
            intent.setData(Uri.fromFile(saveFile));
            startActivity(intent);
            finish();

        } else {
            Intent intent = getIntent();
            intent.setData(Uri.fromFile(saveFile));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Posts to the UI thread so it can be called from the worker thread in addActivityThread.
     */
    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(ArtistActivity.this, message, Toast.LENGTH_LONG).show());
    }

    private void hideDimView() {
        runOnUiThread(() -> mDimViewLayout.setVisibility(View.GONE));
    }

    /**
     * Button set.
     */

    private void setBtns() {
        mStickersBtn = (ImageView) findViewById(R.id.artist_stickers);
        mCameraBtn = (ImageView) findViewById(R.id.artist_camera);
        mGalleryBtn = (ImageView) findViewById(R.id.artist_gallery);
        mWebSearch = (ImageView) findViewById(R.id.artist_search);
        mTextBtn = (ImageView) findViewById(R.id.artist_text);
        mShareArtistPictureBtn = (ImageView) findViewById(R.id.artist_share_picture);
        mHelpBtn = (ImageView) findViewById(R.id.artist_help);
        mPaintBtn = (ImageButton) findViewById(R.id.artist_paint);


        // Only the share button gets the selectable look.
        UiHelper uiHelper = new UiHelper();
        uiHelper.makeButtonSelectable(mShareArtistPictureBtn);

        mStickersBtn.setOnClickListener(this);
        mCameraBtn.setOnClickListener(this);
        mTextBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);
        mWebSearch.setOnClickListener(this);
        mPaintBtn.setOnClickListener(this);
        mShareArtistPictureBtn.setOnClickListener(this);
        // The help button may be absent from the layout, in which case findViewById returns null
        // and no listener is set.
        if (mHelpBtn != null) {
            mHelpBtn.setOnClickListener(this);
        }
        mDoneButton.setOnClickListener(this);
    }

    /**
     * Shown by onBackPressed when mIsActionClicked is true: save runs the same addActivity as
     * done, delete leaves without saving.
     */
    private void showDiscardDialog() {
        Bundle bundle = new Bundle();
        // Argument keys read by QuestionDialog for its title, question and button texts.
        bundle.putString("title", getString(R.string.Return));
        bundle.putString("question", getString(R.string.save_photo));
        bundle.putString("positiveBtnText", getString(R.string.save));
        bundle.putString("negativeBtnText", getString(R.string.delete));

        QuestionDialog questionDialog = getQuestionDialog();
        questionDialog.setArguments(bundle);

        QuestionDialog.OnDialogSelectionListener listener = new QuestionDialog.OnDialogSelectionListener() {
            @Override
            public void onPositiveSelection() {
                addActivity();
            }

            @Override
            public void onNegativeSelection() {
                // A new game finishes with no result; otherwise RESULT_CANCELED is set on the
                // launching intent.
                if(mIsNewGame){
                    finish();
                }else {
                    Intent intent = getIntent();
                    ArtistActivity.this.setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        };

        questionDialog.setSelectionListener(listener);
        questionDialog.show(getSupportFragmentManager(), "QuestionDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only successful results are handled; a cancelled camera, gallery or search adds nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // The camera writes to the file whose uri openCameraIntent passed as EXTRA_OUTPUT,
                // so the image is read from that file, not from the result intent.
                addStickerFromUri(Uri.fromFile(ArtistUtils.getCameraOutputFile()));

            } else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
                // The path-based decode, sized to the frame, is tried first; if it gives null,
                // MediaStore.Images.Media.getBitmap decodes straight through the content resolver.
                Uri photoUri = intent.getData();
                Bitmap bitmap = getBitmapFromUri(photoUri);

                if (bitmap == null ) {
                    bitmap = getBitmapFromMediaUri(photoUri);
                }
                addStickerFromBitmap(bitmap);

            } else if (requestCode == WEB_CAPTURE_IMAGE_REQUEST_CODE) {
                // The web search activity returns the chosen image's uri as a string in the "data"
                // extra, which is decoded like the camera file.
                Uri uri = Uri.parse((String) intent.getExtras().get("data"));
                addStickerFromUri(uri);
            }
        }
    }

    private void addStickerFromUri(Uri uri) {
        loadBitmapToStickerList(uri);
    }

    private void loadBitmapToStickerList(Uri uri) {
        Bitmap bitmap = getBitmapFromUri(uri);

        addStickerFromBitmap(bitmap);
    }

    /**
     * Picks the file path in three ways: the uri path itself if that file exists, a content
     * resolver lookup when the uri string starts with "file", or getFilePathFromMediaURI
     * otherwise; null uri or path returns null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        if (uri == null || uri.getPath() == null) {
            return null;
        }

        Log.d(TAG, "getting file path from uri " + uri.toString());

        File sourceFile = new File(uri.getPath());
        String path;
        if (sourceFile.exists()) {
            path = sourceFile.getAbsolutePath();

        } else if (uri.toString().startsWith("file")) {
            path = getRealPathFromURI(uri);

        } else {
            path = getFilePathFromMediaURI(uri);
        }

        Log.d(TAG, "real path " + path);

        // The bitmap is decoded and rotated by ImageUtils to fit the frame's current measured
        // width and height.
        bitmap = ImageUtils.getRotatedBitmapFromFile(path, mPicFrame.getWidth(), mPicFrame.getHeight());
        return bitmap;
    }

    /**
     * Resolves a file path for the uri through the content resolver, falling back to the uri path.
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Queries the DATA column for the uri; with no cursor the uri path is returned, otherwise
        // the first row's DATA value.
        if (contentUri == null) {
            return null;
        }
        Log.d(TAG, "getRealPathFromURI: " + contentUri.getPath());
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);

        // This rewrite comes after the query, so it only changes the path returned when the cursor
        // is null.
        if (contentUri.toString().startsWith("content://com.android.gallery3d.provider")) {
            //use the com.google provider, not the com.android provider.
            contentUri = Uri.parse(contentUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        if (cursor == null) {
            Log.d(TAG, "getRealPathFromURI cursor null " + contentUri.getPath());
            return contentUri.getPath();

        } else {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(column_index);
            cursor.close();
            Log.d(TAG, "getRealPathFromURI cursor exists " + path);
            return path;
        }
    }

    private String getFilePathFromMediaURI(Uri uri) {
        if (uri == null) {
            return "";
        }

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            Crashlytics.log("ContentResolver " + uri.toString());
            Crashlytics.logException(e);
        }
        return "";
    }

    /**
     * Any exception is logged and null returned, which makes addStickerFromBitmap show the load
     * error toast.
     */
    private Bitmap getBitmapFromMediaUri(Uri photoUri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);

        } catch (Exception e) {
            Log.e(TAG, "catch exception should not crash", e);
            Crashlytics.log(e.getMessage());
        }
        return bitmap;
    }

    /**
     * Adds the bitmap to the sticker view as a regular sticker.
     */
    private void addStickerFromBitmap(Bitmap bitmap) {
        // A null bitmap only shows a toast; nothing is added to the sticker layout.
        if (bitmap == null) {
            showBitmapLoadErrorToast();
            return;
        }

        StickerImage stickerImage = new StickerImage(this, 0);
        stickerImage.setImageBitmap(bitmap);
        mStickerView.addView(stickerImage);
    }

    private void showBitmapLoadErrorToast() {
        showToast(getString(R.string.image_Loadingfailed));
    }

    /**
     * Called by sticker image loaders: regular stickers become movable views in the StickerLayout,
     * while the other types are handed to the ArtistView to be set asynchronously.
     */
    @Override
    public void onStickerImageAdded(StickerImage stickerImage) {
        if (stickerImage == null) {
            return;
        }

        // 0: regular sticker, 1: background sticker, otherwise foreground sticker
        if (stickerImage.getStickerType() == 0) {
            mStickerView.addView(stickerImage);
        } else if (stickerImage.getStickerType() == 1) {
            mArtistView.setAsyncBackgroundSticker(stickerImage);
        } else {
            mArtistView.setAsyncForegroundSticker(stickerImage);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press that reaches the activity, not taken by a child view, closes open sticker panels
        // before default handling.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            closeOpenFragments();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The sticker layout's return value decides whether the frame's touch is consumed.
        return mStickerView.onTouch(v, event);
    }

    @Override
    public void onBackPressed() {
        // With the grid visible, back resets the selected pack to -1 and pops; with the list
        // visible it just pops; otherwise it asks before leaving only if a tool was used.
        if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
            ContentManager.getInstance().setSelectedStickerPack(-1); //default value
            super.onBackPressed();

        } else if (mStickerListFragment != null && mStickerListFragment.isVisible()) {
            super.onBackPressed();

        } else if (mIsActionClicked) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    /***
     * Touch event on sticker view
     */
    @Override
    public void onUserTouchEvent(int motion) {
        // Only the press that starts a gesture closes the panels; moves and releases are ignored.
        if (motion == MotionEvent.ACTION_DOWN)
            closeStickersFragments();
    }

    /**
     * For each visible panel: pop its child back stack at once, run onBackPressed to pop the
     * activity back stack entry added when it was shown (and for the grid reset the selected
     * pack), then remove it allowing state loss. Unlike closeOpenFragments, both panels are
     * checked and the active state is not.
     */
    private void closeStickersFragments() {
        if (mStickerGridFragment != null && mStickerGridFragment.isAdded() && mStickerGridFragment.isVisible()) {
            mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
            onBackPressed();
            getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commitAllowingStateLoss();

        }

        if (mStickerListFragment != null && mStickerListFragment.isAdded() && mStickerListFragment.isVisible()) {
            mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
            onBackPressed();
            getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commitAllowingStateLoss();
        }
    }

    private void closeOpenFragments() {
        // Does nothing once the activity is inactive or finishing.
        if (!mActive || isFinishing()) {
            return;
        }

        // Only one panel is closed per call, the grid taking precedence; the list path removes the
        // fragment without calling onBackPressed.
        if (mStickerGridFragment != null && mStickerGridFragment.isAdded() && mStickerGridFragment.isVisible()) {
            mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
            onBackPressed();
            getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commitAllowingStateLoss();

        } else if (mStickerListFragment != null && mStickerListFragment.isAdded() && mStickerListFragment.isVisible()) {
            mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Half the frame size in the frame's own coordinates, e.g. a 1440x1080 frame gives (720, 540);
     * before layout both are 0.
     */
    public Point getScreenMidPoint() {
        int width = mDrawingAreaLayout.getWidth() / 2;
        int height = mDrawingAreaLayout.getHeight() / 2;
        return new Point(width, height);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The stickers button toggles: it opens the list when both panels are closed and closes
        // them otherwise.
        if (id == R.id.artist_stickers) {
            mIsActionClicked = true;

            if (stickerPanelsClosed()) {
                showStickers(() -> closeOpenFragments());
            } else {
                closeOpenFragments();
            }

        } else if (id == R.id.artist_camera) {
            mIsActionClicked = true;
            takePhotoFromCamera();

        } else if (id == R.id.artist_text) {
            mIsActionClicked = true;
            addText();

        } else if (id == R.id.artist_gallery) {
            mIsActionClicked = true;
            takePhotoFromGallery();

        } else if (id == R.id.artist_search) {
            mIsActionClicked = true;
            webSearch("");

        } else if (id == R.id.artist_share_picture) {
            shareArtistPicture();

        } else if (id == R.id.artist_help) {
            // The help guide does not count as a tool use, so mIsActionClicked is left as it was.
            UiManager.getInstance().showGuide(this, GuideType.TYPE_ARTIST, true);

        } else if (id == R.id.artist_paint) {
            handlePaintClick();

        } else if (id == R.id.artist_done) {
            // If no tool was used, done just finishes with no result; otherwise panels are closed
            // and confirmation is asked before saving.
            if (mIsActionClicked) {
                closeStickersFragments();
                startAddActivityProcess();
            } else {
                finish();
            }
        }

        // Runs after every button, including share and help.
        closeOpenFragments();
    }

    /**
     * Protected and non-final, so subclasses can override it; this version only records that a
     * tool was used.
     */
    protected void handlePaintClick() {
        mIsActionClicked = true;
    }

    /**
     * Confirmation before saving: yes runs addActivity, no does nothing and keeps the editor open.
     */
    private void startAddActivityProcess() {
        QuestionDialog questionDialog = getQuestionDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.add_activity));
        bundle.putString("question", getString(R.string.ready_to_add__an_activity));
        questionDialog.setArguments(bundle);

        QuestionDialog.OnDialogSelectionListener listener = new QuestionDialog.OnDialogSelectionListener() {
            @Override
            public void onPositiveSelection() {
                addActivity();
            }

            @Override
            public void onNegativeSelection() {
            }
        };
        questionDialog.setSelectionListener(listener);
        questionDialog.show(getSupportFragmentManager(), "QuestionDialog");
    }

    /**
     * True when each fragment is either missing or not visible.
     */
    private boolean stickerPanelsClosed() {
        boolean closed = mStickerGridFragment == null || !mStickerGridFragment.isVisible();
        closed = closed && (mStickerListFragment == null || !mStickerListFragment.isVisible());
        return closed;
    }

    private void showStickers(StickerLoaderListener listener) {
        // Without internet, only a toast is shown and mIsActionClicked is left unchanged.
        boolean isConnected = RequestsManager.getInstance().isConnectedToInternet();
        if (isConnected) {
            mIsActionClicked = true;
            // A fresh fragment is created on every call and is not yet added, so the add branch
            // runs; it goes on the back stack so back removes it.
            mStickerListFragment = new StickerListFragment();
            mStickerListFragment.setStickerLoaderListener(listener);
            if (mStickerListFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction()
                        .remove(mStickerListFragment).commitAllowingStateLoss();

            } else {
                getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .setCustomAnimations(R.anim.card_slide_in,
                                R.anim.card_slide_out)
                        .add(R.id.frame_stickerList, mStickerListFragment)
                        .commitAllowingStateLoss();
            }

        } else {
            showToast(getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * The isOnClick flag tells user taps from asynchronous callers such as showStickerPack; a
     * missing fragment or pack shows an error toast. A visible grid is removed, otherwise it
     * replaces the list in the same container with a back stack entry.
     */
    public void showStickerGridFragment(StickerGridFragment stickerGridFragment, boolean isOnClick) {
        mStickerGridFragment = stickerGridFragment;
        if (mStickerGridFragment == null || mStickerGridFragment.getStickerPack() == null) {
            showToast(getString(R.string.something_went_wrong));
            return;
        }

        // After onSaveInstanceState, requests not caused by a click are dropped.
        if (isOnSaveInstanceState && !isOnClick) {
            Log.d(TAG, "isOnSaveInstanceState = " + isOnSaveInstanceState + " !isOnClick = " + !isOnClick);
            return;
        }

        if (mStickerGridFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mStickerGridFragment).commitAllowingStateLoss();

        } else {
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                    .replace(R.id.frame_stickerList, mStickerGridFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The key is empty from the search button and the path segment from a deep link;
     * ImageFromWebActivity reads it from "ARTIST_SEARCH_KEY" and answers under
     * WEB_CAPTURE_IMAGE_REQUEST_CODE.
     */
    private void webSearch(String key) {
        RequestsManager requestsManager = RequestsManager.getInstance();
        boolean isConnected = requestsManager.isConnectedToInternet();
        if (isConnected) {
            Intent intent = new Intent(this, ImageFromWebActivity.class);
            intent.putExtra("ARTIST_SEARCH_KEY", key);
            startActivityForResult(intent, WEB_CAPTURE_IMAGE_REQUEST_CODE);

        } else {
            showToast(getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * Send picture to sharing intent.
     */
    protected void shareArtistPicture() {
        // Plays a shutter sound, releasing the player when it completes, and shows the dim view;
        // the capture runs one second later on the main thread.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.camera_click);
        mp.setOnCompletionListener(player -> {
            player.reset();
            player.release();
        });
        mp.start();
        mDimViewLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> {
            try {
                mPicFrame.setDrawingCacheEnabled(true);
                Bitmap bitmapToShare = Bitmap.createBitmap(mPicFrame.getDrawingCache());
                mPicFrame.setDrawingCacheEnabled(false);
                // Saved as a SHARING file and passed to the system share dialog; a null file or
                // any exception hides the dim view and shows an error toast.
                File sharedFile = ArtistUtils.saveBitmapToFile(ArtistActivity.this, bitmapToShare, ArtistUtils.SaveImageType.SHARING);

                if (sharedFile != null) {
                    ShareUtils.showSystemShareDialogForImageUri(ArtistActivity.this, Uri.fromFile(sharedFile));
                    mDimViewLayout.setVisibility(View.INVISIBLE);

                } else {
                    mDimViewLayout.setVisibility(View.INVISIBLE);
                    showToast(getResources().getString(R.string.something_went_wrong));
                }
            } catch (Exception e) {
              Log.e(TAG, "shareArtistPicture", e);
              mDimViewLayout.setVisibility(View.INVISIBLE);
              showToast(getResources().getString(R.string.something_went_wrong));
            }
        }, 1000);
    }

    /**
     * Save picture to the device gallery.
     */
    protected void saveArtistPicture(ImageSavedToGalleryListener imageSavedToGalleryListener) {
        // Same capture as shareArtistPicture but saved as an OTHER file; open panels are closed
        // before the one-second delay.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.camera_click);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        mDimViewLayout.setVisibility(View.VISIBLE);
        closeOpenFragments();

        new Handler().postDelayed(() -> {
            mPicFrame.setDrawingCacheEnabled(true);
            Bitmap bitmapToShare = Bitmap.createBitmap(mPicFrame.getDrawingCache());
            mPicFrame.setDrawingCacheEnabled(false);

            File sharedFile;
            try {
                sharedFile = ArtistUtils.saveBitmapToFile(ArtistActivity.this, bitmapToShare, ArtistUtils.SaveImageType.OTHER);
            } catch (Exception e) {
                e.printStackTrace();
                mDimViewLayout.setVisibility(View.INVISIBLE);
                showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }

            if (sharedFile != null) {
                mDimViewLayout.setVisibility(View.INVISIBLE);
                showToast(getResources().getString(R.string.drawing_saved_to_camera_roll));

                // Hands the file to the media scanner so it shows up in the device gallery, then
                // tells the caller.
                MediaScannerConnection.scanFile(ArtistActivity.this,
                        new String[] { sharedFile.getPath() },
                        new String[] { "image/jpeg", "image/png" },
                        null);

                imageSavedToGalleryListener.onSaved();

            } else {
                mDimViewLayout.setVisibility(View.INVISIBLE);
                showToast(getResources().getString(R.string.something_went_wrong));
            }
        }, 1000);
    }

    /**
     * The array holds one string, so counter % 1 is 0 on every call (counter 0 gives index 0,
     * counter 5 gives index 0) and each text sticker starts with the tap to type text.
     */
    private void addText() {
        String[] tapTexts = new String[]{getResources().getString(R.string.tap_to_type)};
        StickerImage stickerImage = new StickerImage(this, tapTexts[(counter++) % tapTexts.length]);
        mStickerView.addView(stickerImage);
    }

    private void takePhotoFromGallery() {
        try {
            // Asks for any image through an ACTION_GET_CONTENT chooser; an exception while
            // starting it shows a toast instead.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selecting_picture)),
                    GALLERY_CAPTURE_IMAGE_REQUEST_CODE);

        } catch(Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.necessary_app_is_not_available));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle myBundle = new Bundle();
        super.onSaveInstanceState(myBundle);
        // From here on showStickerGridFragment ignores requests that did not come from a click.
        isOnSaveInstanceState = true;
        Log.d(TAG, "isOnSaveInstanceState = true");
    }

    private void openCameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The FileProvider authority is the package name plus ".provider"; the camera writes
            // to ArtistUtils.getCameraOutputFile, which onActivityResult reads back. Any
            // exception, such as having no camera app, shows a toast.
            mOutputFileUri = FileProvider.getUriForFile(
                    ArtistActivity.this,
                    getApplicationContext().getPackageName() + ".provider",
                    ArtistUtils.getCameraOutputFile());

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "External Camera app is not available", e);
            showToast(getString(R.string.necessary_app_is_not_available));
        }
    }

    /**
     * Opens the camera if the camera and storage permissions are granted, otherwise requests them.
     */
    private void takePhotoFromCamera() {
        // Both CAMERA and READ_EXTERNAL_STORAGE must be granted before the camera opens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "CAMERA permission has already been granted. Opening camera intent.");
            openCameraIntent();
        }else{
            //Request Camera Permission
            requestCameraPermission();
        }
    }

    /**
     * Requests the camera and storage permissions, showing a rationale first when needed.
     */
    private void requestCameraPermission() {
        Log.i(TAG, "CAMERA permission has NOT been granted. Requesting permission.");

        // If both rationales apply, a dialog asks for both permissions; if only one, just that
        // permission. If neither applies, both are requested at once with no dialog. Either path
        // uses REQUEST_CAMERA, handled in onRequestPermissionsResult.
        Boolean shouldProvideCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        Boolean shouldProvideStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        String rational;
        final String[] permissionsToRequest;
        if (shouldProvideCameraRationale && shouldProvideStorageRationale) {
            // Provide an additional rationale to the user.
            Log.i(TAG, "Displaying CAMERA & READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
            rational = getString(R.string.camera_read_permissions_rational);
             permissionsToRequest = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else if (shouldProvideCameraRationale) {
            Log.i(TAG, "Displaying CAMERA permission rationale to provide additional context.");
            rational = getString(R.string.camera_permissions_rational);
            permissionsToRequest = new String[]{Manifest.permission.CAMERA};
        } else if (shouldProvideStorageRationale) {
            Log.i(TAG, "Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
            rational = getString(R.string.read_permission_reational);
            permissionsToRequest = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            ActivityCompat.requestPermissions(ArtistActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE} , PermissionUtil.REQUEST_CAMERA);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        PermissionsAlertDialogFragment alertDialogFragment = PermissionsAlertDialogFragment.newInstance(rational);
        alertDialogFragment.setClickListener(new PermissionsAlertDialogFragment.IOnclickListener() {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(ArtistActivity.this, permissionsToRequest, PermissionUtil.REQUEST_CAMERA);
            }

            @Override
            public void onNegativeClick() {
                showToast(getString(R.string.camera_permissions_not_granted));
            }
        });
        alertDialogFragment.show(fm, "fragment_alert");
    }

    /**
     * Fetches the pack list through a WeakReferenceRequestListener bound to this activity; each
     * pack whose getPk equals the key is shown as a grid with isOnClick false. If none matches,
     * nothing opens, but the dim view is hidden either way.
     */
    private void showStickerPack(int publicKey) {
        ContentManager contentManager = ContentManager.getInstance();
        contentManager.getStickerPackList(new WeakReferenceRequestListener(this) {
            @Override
            @SuppressWarnings("unchecked")
            public void onRequestSucceed(Object result) {
                // An answer arriving after the activity became inactive is dropped, leaving the
                // views untouched.
                if (!ArtistActivity.this.isActive()) {
                    return;
                }

                for (StickerPack stickerPack : (ArrayList<StickerPack>) result) {
                    if (stickerPack.getPk() == publicKey) {
                        StickerGridFragment stickerGridFragment = new StickerGridFragment();
                        stickerGridFragment.setStickerPack(stickerPack);
                        showStickerGridFragment(stickerGridFragment, false);
                    }
                }
                mDimViewLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(ServerError error) {
                if (!ArtistActivity.this.isActive()) {
                    return;
                }

                Log.e(TAG, getString(R.string.something_went_wrong) + " : " +error.getMessage());
                showToast(getString(R.string.something_went_wrong));
                mDimViewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests the read and write external storage permissions if they are not granted yet.
     */
    private void handleReadWritePermissions() {
        // Runs from onCreate: storage permissions are requested when either read or write is
        // missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestReadWritePermission();
        }
    }

    /**
     * Requests the read and write external storage permissions, showing a rationale first when needed.
     */
    private void requestReadWritePermission() {
        Log.i(TAG, "WRITE_READ_EXTERNAL_STORAGE permission have NOT been granted. Requesting permissions");
        // A rationale dialog appears if either permission needs one; its positive button requests
        // both under REQUEST_READ_WRITE, its negative button only shows a toast. Without a
        // rationale, both are requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
         || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Displaying READ_WRITE_EXTERNAL_STORAGE permission rationale to provide additional context.");
            FragmentManager fm = getSupportFragmentManager();
            PermissionsAlertDialogFragment alertDialogFragment = PermissionsAlertDialogFragment.newInstance("In order to create and download activities, PlayMaker needs Read & Write to access the device memory ");
            alertDialogFragment.setClickListener(new PermissionsAlertDialogFragment.IOnclickListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions(ArtistActivity.this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , PermissionUtil.REQUEST_READ_WRITE);
                }

                @Override
                public void onNegativeClick() {
                    Toast.makeText(ArtistActivity.this, getString(R.string.read_write_permissions_not_granted), Toast.LENGTH_LONG).show();
                }
            });
            alertDialogFragment.show(fm, "fragment_alert");
        } else {
            ActivityCompat.requestPermissions(ArtistActivity.this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
                    ,Manifest.permission.WRITE_EXTERNAL_STORAGE}
            , PermissionUtil.REQUEST_READ_WRITE);
        }
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Granted only when exactly two results come back and both are granted; for example
        // [GRANTED, DENIED] shows the not granted toast. Neither outcome requests again.
        if (requestCode == PermissionUtil.REQUEST_READ_WRITE) {
            // Check if both read and write storage permissions have been granted
            boolean storageGranted = grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (storageGranted) {
                Log.i(TAG, "READ_WRITE permission has now been granted.");
            } else {
                Log.e(TAG, "READ_WRITE permission was NOT granted. App might have errors.");
                Toast.makeText(ArtistActivity.this, getString(R.string.read_write_permissions_not_granted), Toast.LENGTH_LONG).show();
            }
        }

        // This is a separate if, not an else-if, so a REQUEST_READ_WRITE result also reaches super
        // through the else branch.
        if (requestCode == PermissionUtil.REQUEST_CAMERA) {
            // Received permission result for camera permission.
            Log.i(TAG, "Received response for Camera permission request.");
            // Check if all requested permissions have been granted
            boolean granted = grantResults.length > 0;
            // Granted needs at least one result and every result granted, so an empty array, as
            // from an interrupted request, counts as denied; a grant opens the camera at once.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                Log.i(TAG, "CAMERA permission has now been granted. Opening camera intent");
                openCameraIntent();
            } else {
                Log.i(TAG, "CAMERA permission was NOT granted.");
                showToast(getString(R.string.camera_permissions_not_granted));

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Used by both the discard and the add activity dialogs, which then set its arguments and
     * selection listener.
     */
    protected abstract QuestionDialog getQuestionDialog();

    /**
     * Started with the saved image's file uri as data when mIsNewGame is true.
     */
    protected abstract Class<? extends BaseActivity> getGameCreatorActivityClass();

    @Override
    public void onStartLoading() {
        // No count of pending loads is kept, so the first onFinishLoading hides both the dim view
        // and the progress bar.
        mDimViewLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishLoading() {
        mDimViewLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }
}
