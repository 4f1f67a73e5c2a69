/*
 * Builds and holds the graphics for one play screen: it scales the answer path and every layer
 * image to the play view's pixel layout size, gives each layer its own ImageView loaded through
 * Glide, and can flatten the non-interactive layers into one bitmap. From the action's ready
 * shapes it then builds a soundboard, a text input or a puzzleboard out of that flat bitmap, or,
 * with no such board, a question drawer for the answer path. The expected order is
 * preSetupGameGraphicsStateFrom, then isLayersLoaded until every load has finished or failed, then
 * swapGraphicsStates (which needs mGifLayer from createTempGifLayer), processShapes and
 * postPrepare, and finally free. mPathScale, mFlatBitmap and mLayers are shared by nearly every
 * step.
 */
package com.alvovan.lib.newdrawing.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.newdrawing.shapes.drawers.ChallengeModePuzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.shapes.drawers.Puzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawerForChallengeMode;
import com.alvovan.lib.newdrawing.shapes.drawers.Soundboard;
import com.alvovan.lib.newdrawing.shapes.drawers.SoundboardItem;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInput;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInputItem;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Layer;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.BlurFlatCache;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.graphics.GraphicsHelper;
import com.alvovan.lib.views.GifLayerFrameLayout;
import com.alvovan.lib.views.InteractiveLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameGraphicsState {

    protected Puzzleboard mPuzzleboard;
    protected Soundboard mSoundboard;
    protected TextInput mTextInput;
    private ImageView backgroundView;
    Bitmap mFlatBitmap;
    /**
     * Factor from path coordinates to layout pixels, including the 1-or-2 multiplier chosen in
     * preSetupGameGraphicsStateFrom; every polygon, path and answer image is built with it.
     */
    private float mPathScale;
    /**
     * Factor from the cover image's pixel size to the layout, taking the larger axis so the image
     * covers the layout; only the 3D puzzle images use it.
     */
    private float mPuzzleImageScale;
    /**
     * Emboss offset for text-input images; the 6 only holds until preSetupGameGraphicsStateFrom
     * replaces it with 4 times mPathScale.
     */
    private int pxOffset = 6;
    private Action mAction;
    private List<Point> currentPath;
    private List<ShapeState> mShapes;
    private String mCoverImagePath;
    private ArrayList<Layer> mLayers;
    protected Pair<Bitmap, Bitmap> transiteImagesPair;
    /**
     * Rebuilt on every updateAnswerPath call and left null when the path is null; postPrepare
     * builds a question drawer only when its first bitmap exists.
     */
    private Pair<Bitmap, Bitmap> answerImagesPair;
    PlayGameView playGameView;
    /**
     * This corner and bottomRightPoint are handed to GraphicsHelper with the answer path and
     * reused by the question drawer, so they must come from the same updateAnswerPath call as
     * polygon.
     */
    private Point topLeftPoint;
    private Point bottomRightPoint;
    private Polygon polygon;
    /**
     * Set from the cover image path in swapGraphicsStates and read back through
     * getDrawableBackground.
     */
    private File backgroundDrawable;
    private static final String TAG = "GameGraphicsState";
    /**
     * Container that receives the layer ImageViews; it is null until createTempGifLayer runs, and
     * addLayerToView needs it.
     */
    public GifLayerFrameLayout mGifLayer;

    GameGraphicsState(PlayGameView playGameView) {
        this.playGameView = playGameView;
    }

    /**
     * dimensions.first must hold the cover image's decoded bounds and dimensions.second the size
     * of the path's coordinate space; both are divided into the layout size, so zero values give
     * infinite scales.
     */
    void preSetupGameGraphicsStateFrom(@NonNull Pair<BitmapFactory.Options, Point> dimensions,
                                       String coverImagePath,
                                       List<Point> path,
                                       PlayGameView playGameView,
                                       Action action,
                                       List<Layer> layers) {

        if (!isActivityAlive(playGameView.getContext()))
            return;

        this.playGameView = playGameView;

        //dimension of the layout, all elements are scaled to these dimension
        ViewGroup.LayoutParams viewLayoutParams = playGameView.getLayoutParams();
        // Layout params are read instead of the measured size, so they must already hold pixel
        // values; MATCH_PARENT or WRAP_CONTENT are negative constants and would give negative
        // scales.
        float layoutWidth = viewLayoutParams.width;
        float layoutHeight = viewLayoutParams.height;
        LogUtils.log("lzs playgameview layout " + layoutWidth + "x" + layoutHeight);

        // Larger of the two ratios wins, e.g. a 1080x1920 layout and a 1024x768 cover give 1.055
        // and 2.5, so mPuzzleImageScale is 2.5.
        float xScale = layoutWidth / dimensions.first.outWidth;
        float yScale = layoutHeight / dimensions.first.outHeight;
        mPuzzleImageScale = xScale > yScale ? xScale : yScale;

        mCoverImagePath = coverImagePath;

        // Same cover-fill choice, now against the path's own coordinate size.
        xScale = layoutWidth / dimensions.second.getIntX();
        yScale = layoutHeight / dimensions.second.getIntY();
        float pathtmpscale = xScale > yScale ? xScale : yScale;
        LogUtils.log("lzs outwidth " + dimensions.first.outWidth + " pair second=" + dimensions.second.getIntX());
        LogUtils.log("lzs pathtmpscale " + pathtmpscale + " " + mPuzzleImageScale);
        // Path scale is doubled when the cover is wider than 1024 px or the path ratio is below
        // 0.7: a 2048-wide cover with ratio 0.9 gives mPathScale 1.8, an 800-wide cover with ratio
        // 0.5 gives 1.0.
        int div = dimensions.first.outWidth <= 1024 && !(pathtmpscale < 0.7) ? (int) 1 : (int) 2;

        mPathScale = pathtmpscale * div;
        // Truncated to whole pixels, so mPathScale 1.8 gives an offset of 7.
        pxOffset = (int) (4 * mPathScale);
        if (layers == null)
            layers = new ArrayList<>(1);
        // With no layers given, a single "bg" layer with the identity matrix is made from the
        // cover image, so the loop below always handles at least one layer.
        if (layers.size() == 0) {
            Matrix transform = new Matrix();
            float coeff[] = {1, 0, 0,
                    0, 1, 0,
                    0, 0, 1};
            transform.setValues(coeff);
            layers.add(new Layer(0, "bg", mCoverImagePath, null, transform, null, -1, -1, false, false, null));
        }
        // The list is new, but the Layer objects are the caller's and get mutated here.
        mLayers = new ArrayList<>(layers.size());
        for (final Layer layer : layers) {
            // Read the file's dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded to learn width and height; no pixels are allocated.
            options.inJustDecodeBounds = true;
            try {
                Rect outPadding = new Rect();
                InputStream is = new FileInputStream(layer.getFilename());
                BitmapFactory.decodeStream(is, outPadding, options);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final int layerHeight = options.outHeight;
            final int layerWidth = options.outWidth;
            // Layer size and layout size go to the layer together so its own affine values can be
            // set before getDstWidthHeight reads its transform.
            layer.extractAffineParams(layerWidth, layerHeight, layoutWidth, layoutHeight);

            final ImageView layerIV = new ImageView(this.playGameView.getContext());
            // Hard link keeps the view on the layer for prepareLayers, setLayersVisible,
            // flattening and free, before and after any load.
            layer.setImageviewHardlink(layerIV);
            // Animated layers are loaded later through the view's message queue, while others
            // start now; loadImage still posts its Glide call to the main thread.
            if (!layer.getType().equals("anim"))
                loadLayerImage(layer, layerHeight, layerWidth, layerIV);
            else
                this.playGameView.post(() -> loadLayerImage(layer, layerHeight, layerWidth, layerIV));
            mLayers.add(layer);
        }
        // Runs last because the answer polygon and images need the mPathScale set above.
        updateAnswerPath(action, path);
    }

    /**
     * Rebuilds the answer polygon and its pair of transparent images from the path; a null path
     * clears the images but keeps the old polygon and corner points.
     */
    public void updateAnswerPath(Action action, List<Point> path) {

        mAction = action;
        currentPath = path;
        answerImagesPair = null;
        if (path == null)
            return;
        currentPath = path;
        // Fresh corner objects for each call, so a drawer built from earlier ones keeps its own
        // values.
        bottomRightPoint = new Point(-1, 0, 0);
        topLeftPoint = new Point(-1, 0, 0);
        polygon = GraphicsHelper.createPolygonFrom(currentPath, topLeftPoint,
                bottomRightPoint, mPathScale);
        mAction = action;
        // Color depends on whether a soundboard exists, which is why postPrepare calls this again
        // after the boards are built.
        int color = GraphicsHelper.getColorByIndex(mSoundboard != null);
        answerImagesPair = GraphicsHelper.createPairTransparentAnswerImage(currentPath, mPathScale,
                topLeftPoint, bottomRightPoint, color);
    }


    /**
     * Clears the loaded and toggled flags so isLayersLoaded waits for this layer again, then picks
     * the GIF or still-image loader by the layer's type.
     */
    private void loadLayerImage(final Layer layer, int layerHeight, int layerWidth, ImageView layerIV) {
        if (!isActivityAlive(layerIV.getContext())) {
            return;
        }

        layer.setImageLoaded(false);
        layer.setToggledOnce(false);
        layer.setImageview(layerIV);
        if (layer.getType().equals("anim"))
            LoadAnimResource(layer, layerHeight, layerWidth, layerIV);
        else
            LoadImageResource(layer, layerHeight, layerWidth, layerIV);
    }

    /**
     * An empty file is marked faulty and loaded at once, so waiting for layers doesn't stall on
     * it; a missing file only logs here and is settled in loadImage.
     */
    private void LoadImageResource(final Layer layer, final int layerHeight, final int layerWidth, final ImageView layerIV) {
        if (layerIV == null || !isActivityAlive(layerIV.getContext()))
            return;
        try {
            FileInputStream fis = new FileInputStream(layer.getFilename());
            if (fis.available() == 0) {
                layer.setFaulty(true);
                layer.setImageLoaded(true);
                fis.close();
                return;
            }
            fis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        loadImage(layer, layerIV, layerWidth, layerHeight);
    }


    /**
     * Every exit that concerns the layer, and both Glide callbacks, set the image-loaded flag,
     * since isLayersLoaded waits for it.
     */
    private void loadImage(final Layer layer, final ImageView layerIV, int layerWidth, int layerHeight) {
        if (playGameView == null) {
            return;
        }

        try {
            if (layerIV == null || !isActivityAlive(layerIV.getContext())) {
                layer.setImageLoaded(true);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            layer.setFaulty(true);
        }

        if (null == playGameView || null == layerIV)
            return;

        // Target size and the view's image matrix are set on the calling thread, before the
        // request is posted.
        final Pair<Integer, Integer> dstWH = getDstWidthHeight(layer, layerIV, layerWidth, layerHeight);
        File imageFile = new File(layer.getFilename());
        if (!imageFile.exists()) {
            layer.setImageLoaded(true);
            return;
        }

        // Glide's into(ImageView) must run on the main thread, so the request goes through a
        // handler on the application's main looper.
        Handler mainHandler = new Handler(AlvoVanApplication.getAppContext().getMainLooper());
        Runnable myRunnable = () -> {
            Glide.with(AlvoVanApplication.getAppContext())
                    .asBitmap()
                    .load(layer.getFilename())
                    .apply(new RequestOptions().override(dstWH.first, dstWH.second))
                    .listener(new RequestListener<Bitmap>() {
                        // Faulty layers still count as loaded; returning false leaves the failure
                        // handling to Glide's default path.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object o,
                                                    Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            layer.setFaulty(true);
                            layer.setImageLoaded(true);
                            return false;
                        }

                        // Returning false lets Glide still put the bitmap into layerIV after the
                        // layer has kept its own copies.
                        @Override
                        public boolean onResourceReady(Bitmap bitmap,
                                                       Object o,
                                                       Target<Bitmap> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            BitmapDrawable imageDrawable = new BitmapDrawable(bitmap);
                            // Drawable is what flattening draws for "bg" layers; the raw bitmap is
                            // what it draws for all others.
                            layer.setImageDrawable(imageDrawable);
                            layer.setImageLoaded(true);
                            layer.setImageBitmap(bitmap);
                            // free may clear playGameView before this callback arrives.
                            if (null == playGameView)
                                return false;
                            playGameView.configureInteractiveLayer(layer);
                            return false;
                        }
                    }).into(layerIV);
        };
        mainHandler.post(myRunnable);
    }

    @NonNull
    private Pair<Integer, Integer> getDstWidthHeight(Layer layer, ImageView layerIV, int layerWidth, int layerHeight) {
        Matrix matrix = layer.getTransform();

        // Matrix.getValues writes nine values; index 0 and 3 form the first column and 4 and 1 the
        // second.
        float[] f = new float[12];
        matrix.getValues(f);
        // scale factors of the transform, independent of its rotation
        float sx = (float) Math.sqrt(f[0] * f[0] + f[3] * f[3]);
        // Column lengths stay the same under rotation: a 90-degree turn with scale 2 has f[0]=0
        // and f[3]=2, so sx is still 2.
        float sy = (float) Math.sqrt(f[4] * f[4] + f[1] * f[1]);

        // Inverse scale cancels the decode size when prescaled into the transform: a 500x300 layer
        // with sx 0.5 is decoded at 250x150, prescaled by 2 and drawn 250 wide, as the transform
        // alone would draw the full image.
        layer.setScaleX(1.0f / sx);
        layer.setScaleY(1.0f / sy);
        layerIV.setImageMatrix(matrix);

        Integer dstWidth = (int) (layerWidth * sx);
        Integer dstHeight = (int) (layerHeight * sy);
        return new Pair<>(dstWidth, dstHeight);
    }


    /**
     * Same empty-file check as LoadImageResource, then a GIF request tied to the play view's
     * context; it isn't posted, since callers reach it through playGameView.post.
     */
    private void LoadAnimResource(final Layer layer, final int layerHeight, final int layerWidth, final ImageView iv) {
        if (iv == null || !isActivityAlive(iv.getContext()))
            return;
        try {
            FileInputStream fis = new FileInputStream(layer.getFilename());
            if (fis.available() == 0) {
                fis.close();
                layer.setFaulty(true);
                layer.setImageLoaded(true);
                return;
            }
            fis.close();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        Pair<Integer, Integer> dstWH = getDstWidthHeight(layer, iv, layerWidth, layerHeight);
        LogUtils.log("loadanires");
        Glide.with(playGameView.getContext())
                .asGif()
                .load(layer.getFilename())
                .apply(new RequestOptions().override(dstWH.first, dstWH.second))
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                                Object o,
                                                Target<GifDrawable> target,
                                                boolean isFirstResource) {
                        layer.setFaulty(true);
                        layer.setImageLoaded(true);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable gifDrawable,
                                                   Object o,
                                                   Target<GifDrawable> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        if (playGameView == null) {
                            return false;
                        }
                        // Glide's memory cache is cleared before the GIF is started and stored.
                        Glide.get(iv.getContext()).clearMemory();
                        gifDrawable.start();
                        // This callback sets neither the image drawable nor the bitmap, so
                        // flatBitmapFromView skips the layer.
                        layer.setGifDrawable(gifDrawable);
                        layer.setGlideGifTarget(target);
                        playGameView.configureInteractiveLayer(layer);
                        // Marked loaded only after configureInteractiveLayer, unlike the
                        // still-image callback.
                        layer.setImageLoaded(true);
                        return false;
                    }
                }).into(iv);


    }

    /**
     * True before any layers exist and when every layer, faulty ones included, has its loaded flag
     * set.
     */
    boolean isLayersLoaded() {
        if (mLayers == null)
            return true;
        for (Layer layer : mLayers) {
            if (!layer.isImageLoaded())
                return false;
        }
        return true;
    }


    /**
     * Reuses a cached flat image for this cover and view size, else draws the layers onto a
     * view-sized canvas and caches the result; a view with zero width or height makes createBitmap
     * throw.
     */
    private Bitmap flatBitmapFromView() {
        Bitmap customFlatBitmap = null;

        customFlatBitmap = BlurFlatCache.readFlatImage(mCoverImagePath, playGameView.getWidth(), playGameView.getHeight());
        if (customFlatBitmap != null) {
            return customFlatBitmap;
        }
        final int width = playGameView.getWidth();
        final int height = playGameView.getHeight();
        customFlatBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(customFlatBitmap);
        // Order values are scanned from 0 to the layer count inclusive, so with orders 0, 1 and 5
        // in a 3-layer list the order-5 layer is never drawn.
        for (int i = 0; i <= mLayers.size(); ++i) {
            for (Layer l : mLayers) {
                if (l.getOrder() == i && !l.isInteractiveLayer() && l.getImageDrawable() != null) {
                    ImageView imageviewHardlink = l.getImageviewHardlink();
                    // Any alpha below 1 leaves the layer out of the flat image.
                    if (imageviewHardlink == null || imageviewHardlink.getAlpha() < 1) {
                        continue;
                    }
                    if (l.getType().equals("bg")) {
                        // Background is stretched over the whole canvas, ignoring its transform.
                        l.getImageDrawable().setBounds(0, 0, width, height);
                        l.getImageDrawable().draw(canvas);
                    } else {
                        Bitmap frame = l.getImageBitmap();
                        if (frame == null) {
                            LogUtils.loge("loadbitmap fail");
                            continue;
                        }
                        // Copy so this drawing doesn't change the layer's matrix; the prescale
                        // undoes the decode size from getDstWidthHeight.
                        Matrix layerTransform = new Matrix(l.getTransform());
                        layerTransform.preScale(l.getScaleX(), l.getScaleY());
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        canvas.drawBitmap(frame, layerTransform, paint);
                    }
                }
            }
        }
        BlurFlatCache.saveFlatImage(mCoverImagePath, customFlatBitmap);

        return customFlatBitmap;
    }


    /**
     * Needs mAction with ready shapes; builds the flat bitmap only when none exists, turns each
     * shape into a ShapeState with a polygon at mPathScale, then builds one board by engine type.
     */
    protected void processShapes() {


        if (mAction == null)
            return;

        if (mAction == null || mAction.getReadyShapes() == null || mAction.getReadyShapes().isEmpty()) {
            return;
        }


        if (mFlatBitmap == null)
            mFlatBitmap = flatBitmapFromView();

        mShapes = new ArrayList<>(mAction.getReadyShapes().size());
        LogUtils.log("lzscale: " + mPuzzleImageScale + "x" + mPathScale);
        for (Shape shape : mAction.getReadyShapes()) {
            ShapeState shapeState = new ShapeState(shape);
            shapeState.setPolygon(GraphicsHelper.createPolygonFrom(shapeState.getPoints(), shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), mPathScale));
            mShapes.add(shapeState);
        }

        switch (mAction.getEngineType()) {
            // Question, reading and soundboard engines all get a soundboard.
            case QUESTION_ENGINE:
            case READING_ENGINE:
            case SOUNDBOARD_ENGINE:
                createSoundboard();
                break;
            case TEXT_INPUT_ENGINE:
                createTextInput();
                // Only the text-input engine writes the built shape states back to the action.
                mAction.setShapesStates(mShapes);
                break;
            case PUZZLE_ENGINE:
                createPuzzleboard();
                break;
            default:
                break;
        }
    }

    /**
     * Each shape gets a color, a transparent answer image and an item; hint highlighting follows
     * the action's setting only when an interactive layer exists.
     */
    private void createSoundboard() {
        ArrayList<SoundboardItem> itsList = new ArrayList<>();
        for (ShapeState shapeState : mShapes) {
            int color = GraphicsHelper.getColorByIndex(true);
            shapeState.setColor(color);
            Bitmap bitmap = GraphicsHelper.createTransparentAnswerImage(shapeState, mPathScale, color);
            shapeState.setShapeBitmap(bitmap);
            itsList.add(new SoundboardItem(playGameView.getContext(),
                    shapeState, mPathScale));
        }

        final Context context = playGameView.getContext();

        mSoundboard = new Soundboard(context, mAction, itsList);
        if (isThereAreInteractiveLayers()) {
            mSoundboard.setHighlightHintsDisabled(mAction.getSoundHideHints());
        }
        playGameView.setILSoundboardControl(mSoundboard);
    }

    /**
     * Each item's image is embossed out of mFlatBitmap with pxOffset, so processShapes must have
     * built the flat bitmap first.
     */
    private void createTextInput() {
        ArrayList<TextInputItem> itsList = new ArrayList<>();
        final Context context = playGameView.getContext();

        for (ShapeState shapeState : mShapes) {
            Bitmap bitmap = GraphicsHelper.createEmbossAnswerImageFromState(shapeState, mPathScale, pxOffset, mFlatBitmap, mSoundboard != null);

            shapeState.setShapeBitmap(bitmap);
            TextInputItem item = new TextInputItem(context, shapeState, mPathScale);
            itsList.add(item);

            // Question drawer is fetched at tap time, not when the listener is set.
            item.setOnConfettiListener((x, y) -> playGameView.getQuestionDrawer().showConfetti(x, y));
        }

        mTextInput = new TextInput(context, itsList, mFlatBitmap, playGameView.getGamePlayer());
    }

    /**
     * Cuts a spot image and a piece image for each shape out of mFlatBitmap; the action is cast to
     * ActivityType, so a puzzle engine needs that type.
     */
    private void createPuzzleboard() {
        LogUtils.loge("pathscale " + mPathScale);
        final Context context = playGameView.getContext();
        ArrayList<PuzzleItem> itsList = new ArrayList<>();

        for (ShapeState shapeState : mShapes) {
            Pair<Bitmap, Bitmap> puzzlePair;
            // 3D style also needs mPuzzleImageScale; the flat style uses only mPathScale.
            if (((ActivityType) mAction).getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_3D)
                puzzlePair = GraphicsHelper
                        .puzzle3DImagesFrom(mFlatBitmap, shapeState.getPoints(), shapeState.getTopLeftPoint(),
                                shapeState.getBottomRightPoint(), mPathScale, mPuzzleImageScale);
            else
                puzzlePair = GraphicsHelper
                        .puzzleImagesFrom(mFlatBitmap, shapeState.getPoints(), shapeState.getTopLeftPoint(),
                                shapeState.getBottomRightPoint(), mPathScale);
            // Pair's first bitmap is the spot left behind, the second the movable piece.
            shapeState.setShapeSpotBitmap(puzzlePair.first);
            shapeState.setShapeBitmap(puzzlePair.second);
            itsList.add(new PuzzleItem(playGameView.getContext(), shapeState, mPathScale));
        }

        if (isChallengeModeActivated())
            mPuzzleboard = new ChallengeModePuzzleboard(context, mAction, itsList, mFlatBitmap);
        else
            mPuzzleboard = new Puzzleboard(context, mAction, itsList, mFlatBitmap);
    }

    /**
     * Layer views are sorted and attached first, animation reset, the layers handed to the play
     * view, and only then made visible.
     */
    void swapGraphicsStates() {

        backgroundDrawable = new File(mCoverImagePath);
        prepareLayers();

        InteractiveLayer.resetAnimation();
        playGameView.updateInteractiveLayer(mLayers);
        setLayersVisible();
    }

    public void setLayersVisible() {

        if (!isActivityAlive(playGameView.getContext())) {
            LogUtils.loge("activity not alive abort " + playGameView.getContext());
            return;
        }

        // Visibility change is posted to the main looper; addLayerToView added each view as GONE.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = () -> {
            if (mLayers == null)
                return;
            for (Layer layer : mLayers) {

                if (null == layer.getImageviewHardlink()) {
                    LogUtils.loge("getimageviewhardlink empty!");
                    continue;
                }
                layer.getImageviewHardlink().setVisibility(View.VISIBLE);
            }
        };
        mainHandler.post(myRunnable);
    }

    private void prepareLayers() {
        // Ascending order; FrameLayout draws later children on top, so a higher order value ends
        // up above lower ones.
        Collections.sort(mLayers,
                new Comparator<Layer>() {
                    @Override
                    public int compare(Layer layer1, Layer layer2) {
                        if (layer1.getOrder() > layer2.getOrder()) {
                            return 1;
                        }
                        if (layer1.getOrder() < layer2.getOrder()) {
                            return -1;
                        }
                        return 0;
                    }
                });

        for (Layer layer : mLayers)
            if (layer.getImageviewHardlink() != null && (layer.getImageviewHardlink().getParent() == null)) {

                addLayerToView(layer, layer.getImageviewHardlink());
            }
    }

    private boolean isThereAreInteractiveLayers() {
        if (mLayers == null || mLayers.isEmpty())
            return false;
        for (Layer layer : mLayers) {
            if (layer.isInteractiveLayer())
                return true;
        }
        return false;

    }

    public void showBackgroundView() {
        if (this.backgroundView == null) {
            LogUtils.loge("backgroundview null abort");
            return;
        }
        LogUtils.log("backgroundview set visibility:visible");
        this.backgroundView.setVisibility(View.VISIBLE);
    }

    /**
     * Non-background views draw with their transform prescaled in place by the layer's inverse
     * scale; the background is centered with adjusted bounds, and every view is added hidden and
     * sized to the play view.
     */
    private void addLayerToView(Layer layer, ImageView layerIV) {
        if (!isActivityAlive(layerIV.getContext()))
            return;
        if (!layer.getType().equals("bg")) {
            layerIV.setScaleType(ImageView.ScaleType.MATRIX);
            Matrix transform = layer.getTransform();

            // This changes the layer's own matrix object.
            transform.preScale(layer.getScaleX(), layer.getScaleY());
            layerIV.setImageMatrix(transform);
            playGameView.configureInteractiveLayer(layer);
        }
        // MATCH_PARENT is replaced right away with the play view's fixed size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = playGameView.getLayoutParams().width;
        lp.height = playGameView.getLayoutParams().height;
        if (layer.getType().equals("bg")) {
            layerIV.setAdjustViewBounds(true);
            lp.gravity = Gravity.CENTER;
        } else {
            layerIV.setPadding(0, 0, 0, 0);
            lp.setMargins(0, 0, 0, 0);
        }
        layerIV.setVisibility(View.GONE);//make them visible on show
        mGifLayer.addView(layerIV, lp);
    }

    private boolean isChallengeModeActivated() {
        return playGameView.isPlayerInChallengeMode();
    }

    /**
     * Rebuilds the answer images so their color reflects any soundboard now present, then hands
     * the play view one drawer in this priority: puzzleboard, soundboard, text input, question
     * drawer.
     */
    public void postPrepare() {
        updateAnswerPath(mAction, currentPath);
        playGameView.removeAllDrawers();
        if (mPuzzleboard != null) {
            playGameView.setPuzzleboard(mPuzzleboard);
        } else if (mSoundboard != null) {
            playGameView.setSoundboard(mSoundboard);
        } else if (mTextInput != null) {
            playGameView.setTextInput(mTextInput);
        } else {
            if (answerImagesPair == null || answerImagesPair.first == null)
                playGameView.removeAllDrawers();
            else {
                // Area scaled by 0.00005, e.g. 1080x1920 gives 103.68.
                float puzzleSquare = playGameView.getWidth() * 0.00005f * playGameView.getHeight();
                QuestionAnswerDrawer questionAnswerDrawer = (isChallengeModeActivated()) ? new QuestionAnswerDrawerForChallengeMode(playGameView.getContext(), answerImagesPair, topLeftPoint, polygon, getPath(), puzzleSquare)
                        : new QuestionAnswerDrawer(playGameView.getContext(), answerImagesPair, topLeftPoint, polygon, getPath(), puzzleSquare);

                playGameView.setQuestionDrawer(questionAnswerDrawer);
            }
        }

        if (mPuzzleboard != null) {
            mPuzzleboard.showPuzzles();
        }
    }

    public void postPrepareAnswers() {

    }

    /**
     * New path from the current answer points at mPathScale with no offset on each call.
     */
    public Path getPath() {
        return GraphicsHelper.generatePathFrom(currentPath, 0, 0, mPathScale);
    }

    public File getDrawableBackground() {
        return backgroundDrawable;
    }

    boolean areThereAnimationLayers() {
        if (mLayers == null || mLayers.isEmpty())
            return false;
        for (Layer layer : mLayers) {
            if (layer.getType().equals("anim"))
                return true;
        }
        return false;
    }

    /**
     * Contexts that aren't a BaseActivity, such as the application context, always count as alive.
     */
    private boolean isActivityAlive(Context context) {
        if (!(context instanceof BaseActivity))
            return true;

        BaseActivity activity = (BaseActivity) context;
        return activity.isActive();
    }

    /**
     * Returns at once without a soundboard; otherwise stops its effects and, when a puzzleboard is
     * also present, its sounds before finalizing it.
     */
    void stopSoundboardEffects() {
        if (mSoundboard == null)
            return;
        mSoundboard.stopAllEffects();
        if (null != mPuzzleboard) {
            mPuzzleboard.stopAllSounds();
            mPuzzleboard.finilize();
        }
    }

    /**
     * Shows the background, hides progress and starts every loaded GIF.
     */
    void transitionFinished() {
        showBackgroundView();
        playGameView.hideProgress();

        for (Layer layer : mLayers) {
            if (layer.getGifDrawable() == null) {
                continue;
            }
            layer.getGifDrawable().start();
        }

        postPrepareAnswers();
    }

    void highlightSoundboardShapes() {
        if (mSoundboard == null)
            return;
        mSoundboard.highlightShapes();
    }


    public String getCoverImagePath() {
        return mCoverImagePath;
    }

    /**
     * Unlike processShapes, this rebuilds the flat bitmap even when one exists, but only for an
     * action with ready shapes.
     */
    void flatBitmap() {
        if (this.mAction == null || mAction.getReadyShapes() == null || mAction.getReadyShapes().isEmpty()) {
            LogUtils.log("No shapes, no needed to flatbitmap");
            return;
        }
        mFlatBitmap = flatBitmapFromView();
    }

    /**
     * Hidden container tagged "gif-layer"; it must exist before swapGraphicsStates adds layer
     * views to it.
     */
    void createTempGifLayer(Context context) {
        mGifLayer = new GifLayerFrameLayout(context);
        mGifLayer.setTag("gif-layer");
        mGifLayer.setVisibility(View.GONE);
    }

    Action getAction() {
        return mAction;
    }

    /**
     * Only layers with a loaded GIF are started or stopped.
     */
    public void controlAnimation(boolean on) {
        if (mLayers == null)
            return;
        for (Layer layer : mLayers) {
            if (layer.getGifDrawable() == null)
                continue;
            if (on)
                layer.getGifDrawable().start();
            else
                layer.getGifDrawable().stop();
        }
    }

    public void setup(PlayGameView playGameView) {
        this.playGameView = playGameView;
    }

    /**
     * Only replaces the action; nothing already built from the old action is rebuilt.
     */
    public void setNewAction(Action action) {
        LogUtils.log("set action = " + action + " prev action=" + mAction);
        mAction = action;
    }

    /**
     * Flat bitmap is recycled first in every case; the rest is released only while the activity is
     * alive, after which playGameView and mAction are null.
     */
    void free() {
        if (mFlatBitmap != null) {
            mFlatBitmap.recycle();
            mFlatBitmap = null;
        }

        if (playGameView == null || !isActivityAlive(playGameView.getContext()))
            return;

        controlAnimation(false);
        if (mSoundboard != null)
            mSoundboard.removeAllViews();
        if (mPuzzleboard != null)
            mPuzzleboard.removeAllViews();

        mSoundboard = null;
        mPuzzleboard = null;
        backgroundDrawable = null;
        playGameView = null;
        mAction = null;
        LogUtils.log("zloadfree 2");

        if (mLayers != null) {
            LogUtils.log("zloadfree 3");
            for (Layer layer : mLayers) {
                // Glide's hold on a layer is cleared only when both its view and its Glide target
                // exist; free is still called on every layer.
                if (layer.getImageviewHardlink() != null && layer.getGlideTarget() != null)
                    Glide.with(layer.getImageviewHardlink()).clear(layer.getGlideTarget());
                layer.free();
            }
            mLayers.clear();
            mLayers = null;
        }
    }
}
