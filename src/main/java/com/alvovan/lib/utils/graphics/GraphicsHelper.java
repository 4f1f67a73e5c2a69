/*
 * Turns shape outlines, given as lists of Point with move, line, quadratic and cubic types, into
 * Android bitmaps: answer images with shadows and borders, embossed shape tiles, thumbnails, and
 * puzzle pieces cut out of a background image. Each shape renderer first calls generatePathFrom to
 * build a closed Path shifted so the shape's top-left bound sits at the bitmap origin. It then
 * sizes the bitmap from the top-left and bottom-right bounds and combines clipping, PorterDuff
 * CLEAR or SRC_OUT modes, blur mask filters and strokes. calculatePointsFrom and createPolygonFrom
 * update those bound points in the scaled pixel space the renderers expect, while addShadow and
 * add3DEffect post-process a finished bitmap. The only mutable shared state is the color rotation
 * index read by getColorByIndex; most renderers catch drawing failures, log them to Logcat and
 * Crashlytics, and return null or a partly drawn bitmap.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.Polygon;

import java.util.Iterator;
import java.util.List;

public class GraphicsHelper {
    private static final String TAG = "GraphicsHelper";

    public static final int DESIRED_WIDTH = 2048;
    public static final int DESIRED_HEIGHT = 1536;

    /**
     * Margin in pixels that the puzzle methods put around the bounds: offsets subtract it and
     * widths add it back plus the margin again. With 0 the bitmap is exactly the bounds; with 8
     * and bounds (100,50)-(300,200) the path would start at (8,8) in a 216 x 166 bitmap.
     */
    public static final int PUZZLE_ADDITIONAL_SIZE = 0;

    /**
     * Shapes Colors.
     */
    public static int[] COLOR_SHAPES = {
            Color.rgb(0x0F, 0x9B, 0xDB),
            Color.rgb(0xD7, 0x41, 0x43),
            Color.rgb(0xFF, 0xB7, 0x00),
            Color.rgb(0x79, 0xC8, 0x43),
            Color.rgb(0xC3, 0x72, 0xD6)
    };
    /**
     * Puzzle Color.
     */
    public static int COLOR_PUZZLE = Color.rgb(0x32, 0x32, 0x32);

    /**
     * Static index to run over shapes color.
     */
    private static int staticIndex = 0;




    /**
     * Base paint for shape paths, with anti-aliasing, bitmap filtering, dithering, and rounded
     * joins and caps. No style is set, so it fills by default; callers then give it a PorterDuff
     * mode, usually CLEAR, or turn it into a stroke.
     */
    public static Paint createPathPaint() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);

        return paint;
    }

    // create Answer Images

    /**
     * Creates Pair, first the transparent answer image, second is always null
     *
     * @param currentPath      points path colection represented single shape
     * @param pathScale        scale
     * @param topLeftPoint     top left point
     * @param botRightPoint    bottom right point
     * @param blackShadowColor border color of shape
     * @return Pair<transparent answer image, null>
     */
    public static Pair<Bitmap, Bitmap> createPairTransparentAnswerImage(final List<Point> currentPath,
                                                                        final float pathScale, final Point topLeftPoint,
                                                                        final Point botRightPoint, final int blackShadowColor) {
        // The bound lookups and path building that createTransparentAnswerImage does before its
        // own try block also run inside this try, so a null bound point or a null list entry ends
        // up here and the method returns null instead of a pair.
        try {
            final Bitmap correctTransparentAnswer = createTransparentAnswerImage(currentPath, pathScale,
                    topLeftPoint, botRightPoint, blackShadowColor);
            // The second slot of the pair is always null; only the first image is produced here.
            final Bitmap incorrectTransparentAnswer = null;

            return new Pair<Bitmap, Bitmap>(correctTransparentAnswer, incorrectTransparentAnswer);
        } catch (Exception e) {
            Log.e(TAG, "Error creating Pair Transparent Answer Images", e);
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Overload that reads the outline and both bounds from the ShapeState and passes strokeColor
     * on as the border color.
     */
    public static Bitmap createTransparentAnswerImage(ShapeState shapeState, float pathScale, int strokeColor) {
        return createTransparentAnswerImage(shapeState.getPoints(), pathScale, shapeState.getTopLeftPoint(), shapeState.getBottomRightPoint(), strokeColor);
    }

    /**
     * Get shadow width of 10dp in pixels
     *
     * @return float value
     */
    public static float getShadowWidth() {
        // The same value sets the margin of the answer image and the blur radius of its shadow
        // layer, so changing it changes both together.
        return DisplayUitls.dp2Px(10);
    }

    /**
     * Gets Resource Transparent Answer Image From Current Path.
     *
     * @param currentPath   points path colection represented single shape
     * @param pathScale     scale
     * @param topLeftPoint  top left point
     * @param botRightPoint bottom right point
     * @param borderColor   border color of shape
     * @return bitmap image of shape
     */
    public static Bitmap createTransparentAnswerImage(final List<Point> currentPath, final float pathScale,
                                                      final Point topLeftPoint, final Point botRightPoint, final int borderColor) {
        // The top-left bound becomes the path origin: generatePathFrom subtracts these offsets
        // from every scaled point, so the shape starts at (0,0) before the canvas translation
        // below.
        final int pathOffsetX = topLeftPoint.getIntX();
        final int pathOffsetY = topLeftPoint.getIntY();

        final Path fillPath = generatePathFrom(currentPath, pathOffsetX, pathOffsetY, pathScale);
        // The bounds are used as they are, already in scaled pixels, and are not multiplied by
        // pathScale here; bounds computed by calculatePointsFrom with the same pathScale match the
        // path.
        final int pathWidth = botRightPoint.getIntX() - pathOffsetX;
        final int pathHeight = botRightPoint.getIntY() - pathOffsetY;
        Bitmap resultingImage = null;

        try {

            // create shadow width
            final float shadowWidth = getShadowWidth();
            // The bitmap gets one shadow width of margin on every side so the blurred shadow
            // around the outline is not cut off. Example: bounds of 100 x 80 px and dp2Px(10)
            // returning 20 give a 140 x 120 bitmap.
            final float shadowWidth2 = shadowWidth * 2;

            resultingImage = Bitmap.createBitmap((int) (pathWidth + shadowWidth2), (int) (pathHeight + shadowWidth2),
                    Config.ARGB_8888);
            if (null == resultingImage) {
                Log.e(TAG, "createTransparentAnswerImage resultingImage is null");
                return null;
            }

            resultingImage.eraseColor(Color.TRANSPARENT);
            final Canvas pathCanvas = new Canvas(resultingImage);

            final Paint shadowPaint = new Paint();
            shadowPaint.setStyle(Style.FILL);
            shadowPaint.setStrokeJoin(Join.ROUND);
            shadowPaint.setStrokeCap(Cap.ROUND);
            // shadow color
            shadowPaint.setColor(Color.argb(38, 255, 255, 255));

            // draw answer background shadow
            pathCanvas.translate(shadowWidth, shadowWidth);

            // The canvas was moved by shadowWidth, so the path, which starts at (0,0), sits inside
            // the margin; this first pass lays a translucent alpha-38 white fill.
            pathCanvas.drawPath(fillPath, shadowPaint);

            // Alpha-150 black, used both as the paint color and as its shadow-layer color.
            final int shadowColor = Color.argb(150, 0, 0, 0);

            // Paint for shadow layer
            final Paint shadowLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowLayerPaint.setColor(shadowColor);
            shadowLayerPaint.setStrokeCap(Cap.ROUND);
            shadowLayerPaint.setStrokeJoin(Join.ROUND);
            // setShadowLayer adds a copy of the shape blurred by shadowWidth with zero offset, so
            // the darkness spreads evenly on all sides into the margin.
            shadowLayerPaint.setShadowLayer(shadowWidth, 0, 0, shadowColor);

            // Paint for making shape hole
            final Paint shadowHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowHolePaint.setColor(Color.TRANSPARENT);
            // CLEAR erases every pixel it covers, so drawing the shape with it removes the dark
            // fill and the part of the shadow inside the outline, leaving only the halo outside.
            shadowHolePaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            shadowHolePaint.setStyle(Style.FILL_AND_STROKE);

            // Paint for border
            final float adjustBorderStroke = DisplayUitls.dp2Px(2);
            // Border width is 2 dp in pixels and does not depend on pathScale.
            final Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(adjustBorderStroke);
            strokePaint.setStyle(Style.STROKE);
            strokePaint.setStrokeJoin(Join.ROUND);
            strokePaint.setStrokeCap(Cap.ROUND);
            strokePaint.setColor(borderColor);

            // Apply to canvas
            pathCanvas.drawPath(fillPath, shadowLayerPaint);
            // The order matters: the dark shadow first, then the hole punched with CLEAR, then the
            // translucent fill back into the hole, and the border last so nothing covers it.
            // Punching the hole before drawing the shadow would leave the dark fill inside the
            // shape.
            pathCanvas.drawPath(fillPath, shadowHolePaint);
            // The first translucent fill was erased by the CLEAR pass, so the same fill is drawn
            // again; inside the outline the result is a single alpha-38 white layer.
            pathCanvas.drawPath(fillPath, shadowPaint);
            pathCanvas.drawPath(fillPath, strokePaint);

        } catch (Exception e) {
            Log.e(TAG, "createTransparentAnswerImage", e);
            Crashlytics.logException(e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "createTransparentAnswerImage", e);
            Crashlytics.logException(e);
        }
        // After a caught failure this is null when allocation failed, or a bitmap holding only the
        // layers drawn before the failure.
        return resultingImage;
    }

    // ************************************************************************************ //

    /**
     * Create Shape Image From state. Creates final image of single shape. Inc shadows, border and etc
     *
     * @param shape         {@link ShapeState} representation on shape
     * @param pathScale     float value of scale to apply
     * @param pxOffset      pixels offset
     * @param soundImage    resource of background Image to paste on pathCanvas
     * @param isForcedColor identifier should Color be applied in rotation or not
     */
    public static Bitmap createEmbossAnswerImageFromState(ShapeState shape, final float pathScale, final float pxOffset,
                                                          final Bitmap soundImage, final boolean isForcedColor) {

        // soundImage is dereferenced here, outside the try, so a null background throws to the
        // caller instead of being logged.
        Log.d(TAG, ">>> ImageFromState pathScale=" + pathScale + " BG size = " + soundImage.getWidth() + "," + soundImage.getHeight() + " pxOffset=" + pxOffset);

        // select color of path
        shape.setColor(getColorByIndex(isForcedColor));
        // The setColor call above changes the caller's ShapeState and, when isForcedColor is true,
        // advances the shared color rotation, so rendering the same shape twice in forced mode
        // gives it two different colors.
        final List<Point> currentPath = shape.getPoints();
        final Point topLeftPoint = shape.getTopLeftPoint();
        final Point botRightPoint = shape.getBottomRightPoint();
        final int currentOffsetX = topLeftPoint.getIntX();
        final int currentOffsetY = topLeftPoint.getIntY();
        // The path is shifted by the top-left bound so the shape's bounding box begins at (0,0) in
        // bitmap coordinates.
        final Path fillPath = GraphicsHelper.generatePathFrom(currentPath, currentOffsetX, currentOffsetY, pathScale);

        Bitmap resultingImage = null;

        // Negated top-left bound, used when drawing the full background so that the region under
        // the shape's bounds lands at the origin, where the shifted path is.
        final int translatedX = -topLeftPoint.getIntX();
        final int translatedY = -topLeftPoint.getIntY();

        // Example: bounds (50,40)-(250,190) with pxOffset 10 give a 200 x 160 bitmap; the extra
        // pxOffset rows at the bottom hold the shape once it is drawn lower.
        final int bitmapW = botRightPoint.getIntX() + translatedX;
        final int bitmapH = (int) (botRightPoint.getIntY() + translatedY + pxOffset);
        try {

            resultingImage = Bitmap.createBitmap(bitmapW, bitmapH,
                    Config.ARGB_8888);
            resultingImage.eraseColor(Color.TRANSPARENT);
            final Canvas pathCanvas = new Canvas(resultingImage);

            // pre-filling path with translucent black (alpha = 30)
            pathCanvas.save();
            // This clip and fill happen before the translate and scale below, so the faint
            // alpha-30 black silhouette sits at the unshifted position, while the background drawn
            // next is moved down by pxOffset; the two overlap only partly when pxOffset is not
            // zero.
            pathCanvas.clipPath(fillPath);

            // main pre-filling color for the path with masking shapes
            pathCanvas.drawColor(Color.argb(30, 0, 0, 0));

            // canceling clip
            pathCanvas.restore();

            // Translating before scaling keeps pxOffset in bitmap pixels, while the path and
            // background drawn below are multiplied by pathScale.
            pathCanvas.translate(0f, pxOffset);
            pathCanvas.scale(pathScale, pathScale);
            final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

            // drawing path with pasting bgImage inside
            pathCanvas.clipPath(fillPath);
            // This clip is never restored, so the background, the stroke and the inner-shadow
            // overlay are all confined to the shape. Drawing the whole background at the negated
            // top-left puts the pixels that were under the shape in the full scene inside the
            // shape, scaled by pathScale along with it.
            pathCanvas.drawBitmap(soundImage, translatedX, translatedY, fillPaint);

            // A thin outline of width 2 in alpha-13 black; its width is also multiplied by
            // pathScale because the canvas is scaled.
            final Paint strokePaint2 = new Paint();
            strokePaint2.setStrokeWidth(2f);
            final int strokeColor = Color.argb(13, 0, 0, 0);
            strokePaint2.setColor(strokeColor);
            strokePaint2.setAntiAlias(true);
            // set Style to Stroke
            strokePaint2.setStyle(Style.STROKE);
            pathCanvas.drawPath(fillPath, strokePaint2);

            // The overlay has the result's size; drawInnerShadowOn paints it on its own unscaled
            // canvas, and drawing it here passes it through the current translation, scale and
            // clip.
            final Bitmap bmOverlay = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
            bmOverlay.eraseColor(Color.TRANSPARENT);

            drawInnerShadowOn(bmOverlay, fillPath);
            pathCanvas.drawBitmap(bmOverlay, 0, 0, null);

            // Apply overlay on top of grey-scaled image on canvas, saving shape in resultingImage

        } catch (Exception e) {
            // Only Exceptions are caught; after one the method still returns whatever of the
            // bitmap was drawn, or null if allocation failed.
            Log.e(TAG, "createEmbossAnswerImageFromState", e);
            Crashlytics.logException(e);
        }

        return resultingImage;
    }

    /**
     * Default inner-shadow settings: no offset, stroke width 5, blur radius 12 and an alpha-120
     * black shade.
     */
    private static void drawInnerShadowOn(Bitmap drawingBitmap, Path fillPath) {
        int x = 0, y = 0;
        int width = 5, blurForce = 12;
        final int shadeColor = Color.argb(120, 0, 0, 0);
        drawInnerShadowOn(drawingBitmap, fillPath, x, y, width, blurForce, shadeColor);
    }

    /**
     * Produces an edge shade for a shape: the blurred interior is drawn first, then the shade
     * color is laid with SRC_OUT, which keeps the shade in proportion to how transparent each
     * pixel was. Pixels deep inside the path, near alpha 225, get almost no shade, pixels near its
     * edge where the INNER blur fades get more, and pixels outside get the full shade, so callers
     * clip to the path to keep just the inner rim.
     */
    private static Canvas drawInnerShadowOn(Bitmap drawingBitmap, Path fillPath, final int x, final int y,
                                            final int width, int blurForce, final int shadeColor) {
        final Canvas pathCanvas = new Canvas(drawingBitmap);
        // blurForce is the blur radius; INNER keeps the blur inside the shape's outline.
        final BlurMaskFilter blurFilter = new BlurMaskFilter(blurForce, BlurMaskFilter.Blur.INNER);
        final Paint strokePaint = new Paint();
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(Color.argb(225, 0, 0, 0));
        strokePaint.setStyle(Style.FILL_AND_STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setMaskFilter(blurFilter);

        // save, translate and restore move only the blurred fill by (x,y); the shade pass below is
        // not moved, so a positive y leaves a band along the top edge of the unmoved shape with no
        // fill under it, which then gets the full shade.
        pathCanvas.save();
        pathCanvas.translate(x, y);
        pathCanvas.drawPath(fillPath, strokePaint);
        pathCanvas.restore();

        // drawColor covers the whole bitmap, so it has to come after the blurred fill; in the
        // other order the fill would be drawn over a uniform shade.
        pathCanvas.drawColor(shadeColor, PorterDuff.Mode.SRC_OUT);

        return pathCanvas;
    }

    /**
     * Draws a blurred shadow under the given bitmap
     *
     * @param originalBitmap source bitmap
     * @param offsetY        height of the resulting bitmap
     * @param offsetX        width of the resulting bitmap
     * @param color          shadow color
     * @param radius         blur radius of the shadow
     * @return bitmap with shadow
     */
    public static Bitmap addShadow(final Bitmap originalBitmap, final int offsetY, final int offsetX, final int color,
                                   final int radius) {
        // Extract the alpha from the original bitmap and store it, create and initialize the paint for finally
        // drawing the original bitmap

        float shadowDepth = 0.01f;
        // Builds a drop shadow: the original is fitted into a slightly smaller centered box, the
        // sliver where a copy moved right and down sticks out from the first copy is kept, that
        // sliver is blurred in the given color, and the original is drawn on top. offsetX and
        // offsetY are the output width and height; a 400 x 300 output gives a 4 px and 6 px depth,
        // a 396 x 294 box and a sliver moved by (4,6).
        float shadowDepthWidth = offsetX * shadowDepth;

        float shadowDepthHeight = offsetY * 0.02f;

        // ALPHA_8 keeps only coverage; when such a bitmap is drawn with a paint, the paint color
        // fills its coverage, which is how the shadow color gets applied later.
        final Bitmap alpha = Bitmap.createBitmap(offsetX, offsetY, Config.ALPHA_8);
        final RectF rectF = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

        final RectF rectDst = new RectF(0, 0, offsetX - shadowDepthWidth, offsetY - shadowDepthHeight);

        final Matrix m = new Matrix();
        // CENTER keeps the aspect ratio, so a source whose proportions differ from the box is
        // fitted and centered with empty bands on two sides.
        m.setRectToRect(rectF, rectDst, Matrix.ScaleToFit.CENTER);

        final Matrix shadowOffset = new Matrix(m);
        // A copy of the fitting matrix moved by the depths, placing the same scaled image further
        // right and down.
        shadowOffset.postTranslate(shadowDepthWidth, shadowDepthHeight);

        final Canvas c = new Canvas(alpha);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With the default mode this draw puts the coverage of the fitted original into the mask.
        c.drawBitmap(originalBitmap, m, p);

        // SRC_OUT keeps the moved copy only where the mask is still empty and sets the covered
        // pixels to zero, so the mask ends up holding just the crescent that sticks out to the
        // right and below.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawBitmap(originalBitmap, shadowOffset, p);

        // The paint is reset below to drop SRC_OUT, then given the shadow color and this NORMAL
        // blur, which softens the crescent on both sides of its edges.
        final BlurMaskFilter blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        p.reset();
        p.setAntiAlias(true);
        p.setColor(color);

        p.setMaskFilter(blurFilter);
        p.setFilterBitmap(true);

        // Place the original bitmap, now embossed, on the canvas
        final Bitmap embossedBitmap = Bitmap.createBitmap(offsetX, offsetY, Config.ARGB_8888);
        final Canvas canvasBitmap = new Canvas(embossedBitmap);
        // The blurred crescent goes down first and the original second, so the image covers any
        // blur that spreads back under it.
        canvasBitmap.drawBitmap(alpha, 0, 0, p);
        canvasBitmap.drawBitmap(originalBitmap, m, null);
        // The temporary mask is recycled straight away; the original bitmap is left to the caller.
        alpha.recycle();
        return embossedBitmap;
    }

    /**
     * Returns the first palette color unless forced; forced calls walk the palette through the
     * shared staticIndex, so successive forced calls from any caller return entries
     * 0,1,2,3,4,0,... of the five-color palette.
     */
    public static int getColorByIndex(boolean forced) {

        if (!forced) {
            return COLOR_SHAPES[0];
        }

        // Reads, then increments; the wrap check after it keeps staticIndex within the array for
        // the next call.
        final int curClr = COLOR_SHAPES[staticIndex++];
        if (staticIndex >= COLOR_SHAPES.length)
            staticIndex = 0;
        return curClr;
    }

    /**
     * 3D the given source bitmap based on lightColor
     *
     * @param src        source bitmap
     * @param lightColor color multiplied into the offset edge
     * @param offsetY    height of the resulting bitmap
     * @param offsetX    width of the resulting bitmap
     * @return bitmap with 3D effect
     */
    public static Bitmap add3DEffect(final Bitmap src, final int lightColor, final int offsetY, final int offsetX) {
        // Same sliver technique as addShadow, with a deeper offset of 2% of the width and 5% of
        // the height and no blur, so the tinted sliver stays a hard band along the right and
        // bottom edges under the image. offsetX and offsetY are the output width and height; 200 x
        // 100 gives a 4 x 5 px depth and a 196 x 95 box.
        float shadowDepth = 0.02f;
        float shadowDepthWidth = offsetX * shadowDepth;
        float shadowDepthHeight = offsetY * 0.05f;

        // Extract the alpha from the original bitmap and store it, create and initialize the paint for finally
        // drawing the original bitmap
        final Bitmap alpha = Bitmap.createBitmap(offsetX, offsetY, Config.ARGB_8888);
        // ARGB_8888 here, unlike addShadow, so the sliver keeps the source colors and the color
        // filter below can darken them.
        alpha.eraseColor(Color.TRANSPARENT);
        final RectF rectF = new RectF(0, 0, src.getWidth(), src.getHeight());

        final RectF rectDst = new RectF(0, 0, offsetX - shadowDepthWidth, offsetY - shadowDepthHeight);

        final Matrix m = new Matrix();
        m.setRectToRect(rectF, rectDst, Matrix.ScaleToFit.CENTER);

        final Matrix shadowOffset = new Matrix(m);
        shadowOffset.postTranslate(shadowDepthWidth, shadowDepthHeight);

        final Canvas c = new Canvas(alpha);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The same two draws as in addShadow: the fitted image, then the moved copy with SRC_OUT,
        // leaving the colored crescent that sticks out right and below.
        c.drawBitmap(src, m, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawBitmap(src, shadowOffset, p);

        // LightingColorFilter multiplies each RGB channel by the matching channel of lightColor
        // over 255 and adds nothing; puzzle3DImagesFrom passes rgb(100,100,100), scaling each
        // channel to about 39 percent, so a red value of 200 becomes about 78.
        p.setColorFilter(new LightingColorFilter(lightColor, 0));

        // Place the original bitmap, now embossed, on the canvas
        final Bitmap embossedBitmap = Bitmap.createBitmap(offsetX, offsetY, Config.ARGB_8888);
        final Canvas canvas = new Canvas(embossedBitmap);
        // The tinted sliver layer goes first and the original on top, so only the part sticking
        // out right and below stays visible.
        canvas.drawBitmap(alpha, 0, 0, p);
        canvas.drawBitmap(src, m, null);
        alpha.recycle();
        return embossedBitmap;
    }

    /**
     * Builds integer vertex arrays from the points whose type is 0, 1 or 3, each coordinate
     * multiplied by pathScale and rounded. The arrays are sized to the whole list, so slots past
     * the kept points stay zero when some points are skipped; a null list returns null.
     */
    public static Polygon createPolygonFrom(List<Point> currentPath, Point topLeftPoint, Point botRightPoint,
                                            float pathScale) {
        if (currentPath == null) {
            return null;
        }

        final int arrayLen = currentPath.size();

        final int[] xArr = new int[arrayLen];
        final int[] yArr = new int[arrayLen];

        Iterator<?> iter = currentPath.iterator();

        int count = 0;
        while (iter.hasNext()) {
            final Point point = (Point) iter.next();
            final int pointType = point.getType();

            if (pointType == 0 || pointType == 1 || pointType == 3) {
                final int scaledX = Math.round(point.getX() * pathScale);
                final int scaledY = Math.round(point.getY() * pathScale);

                xArr[count] = scaledX;
                yArr[count] = scaledY;

                // The caller's bound points are updated once per kept vertex with its scaled
                // position, so they end up in the same scaled pixel space as the arrays.
                topLeftPoint.recalculateAsTopLeftPoint(scaledX, scaledY);
                botRightPoint.recalculateAsBottomRightPoint(scaledX, scaledY);

                count++;
            }
        }

        return new Polygon(xArr, yArr, count - 1);
    }

    /**
     * Calculates points bounds for the given set of points and their scaled factor. The resulting points bound will
     * be placed inside <code>topLeftPoint</code> and <code>botRightPoint</code>
     *
     * @param currentPath   points of the path
     * @param topLeftPoint  receives the top left bound
     * @param botRightPoint receives the bottom right bound
     * @param pathScale     scale factor for the points
     */
    public static void calculatePointsFrom(List<Point> currentPath, Point topLeftPoint, Point botRightPoint,
                                           float pathScale) {
        // A null list is logged and leaves both bounds untouched; null entries and points of other
        // types are skipped.
        if (currentPath == null) {
            Log.e(TAG, "calculatePointsFrom null currentPath");
            return;
        }

        Iterator<?> iter = currentPath.iterator();

        while (iter.hasNext()) {
            final Point point = (Point) iter.next();
            if (null == point) {
                continue;
            }
            final int pointType = point.getType();

            if (pointType == Point.POINT_MOVE_TO || pointType == Point.POINT_LINE_TO
                    || pointType == Point.POINT_CUBE_TO || pointType == Point.POINT_QUAD_TO) {

                // Rounding after scaling is the same as generatePathFrom does for move and line
                // points, so bounds and path line up: x 10.3 at scale 2 becomes 21 in both. Only a
                // point's own position counts; curve control points do not widen the bounds.
                final int scaledX = Math.round(point.getX() * pathScale);
                final int scaledY = Math.round(point.getY() * pathScale);
                topLeftPoint.recalculateAsTopLeftPoint(scaledX, scaledY);
                botRightPoint.recalculateAsBottomRightPoint(scaledX, scaledY);

            }
        }
    }

    /**
     * Converts the point list into a Path in pixel space: each coordinate is multiplied by
     * pathScale and then reduced by (deltaX, deltaY), which callers set to the top-left bound so
     * the shape starts at the origin. Example: a move point (60,40) with scale 2 and delta
     * (100,50) becomes moveTo(20,30). A null list returns an empty Path, and points of unknown
     * type are logged and skipped.
     */
    public static Path generatePathFrom(List<Point> currentPath, int deltaX, int deltaY, float pathScale) {
        final Path resultingPath = new Path();
        if (currentPath == null) {
            return resultingPath;
        }

        // With an empty list this bound is -1 and the loop does not run, so the result is an empty
        // path.
        final int arrayLen = currentPath.size() - 1;

        for (int pointIndex = 0; pointIndex < arrayLen; pointIndex++) {

            final Point point = currentPath.get(pointIndex);
            final Point nextPoint = currentPath.get(pointIndex);

            final int pointType = point.getType();

            if (pointType == Point.POINT_MOVE_TO || pointType == Point.POINT_LINE_TO
                    || pointType == Point.POINT_CUBE_TO || pointType == Point.POINT_QUAD_TO) {
                final int scaledX = Math.round(point.getX() * pathScale);
                final int scaledY = Math.round(point.getY() * pathScale);

                // Move and line coordinates are rounded to whole pixels before the shift; the
                // curve coordinates below stay as floats.
                final int translatedX = scaledX - deltaX;
                final int translatedY = scaledY - deltaY;

                if (pointType == Point.POINT_MOVE_TO) {
                    resultingPath.moveTo(translatedX, translatedY);

                } else if (pointType == Point.POINT_LINE_TO) {

                    if (nextPoint.getType() == Point.POINT_LINE_TO) {
                        final int scaledX2 = Math.round(nextPoint.getX() * pathScale);
                        final int scaledY2 = Math.round(nextPoint.getY() * pathScale);

                        final int translatedX2 = scaledX2 - deltaX;
                        final int translatedY2 = scaledY2 - deltaY;

                        resultingPath.quadTo(translatedX, translatedY, translatedX2, translatedY2);

                    } else {
                        resultingPath.lineTo(translatedX, translatedY);
                    }

                } else if (pointType == Point.POINT_CUBE_TO) {
                    // The point's own scaled position is passed as the first cubicTo pair, CP1 as
                    // the second and CP2 as the last, which cubicTo treats as the end of the
                    // segment; all three are shifted by the same delta.
                    final float scaledX2 = point.getX() * pathScale;
                    final float scaledY2 = point.getY() * pathScale;
                    final float scaledCP1X = point.getCP1X() * pathScale;
                    final float scaledCP1Y = point.getCP1Y() * pathScale;
                    final float scaledCP2X = point.getCP2X() * pathScale;
                    final float scaledCP2Y = point.getCP2Y() * pathScale;

                    final float cp1X = scaledX2 - deltaX;
                    final float cp1Y = scaledY2 - deltaY;
                    final float cp2X = scaledCP1X - deltaX;
                    final float cp2Y = scaledCP1Y - deltaY;
                    final float cp3X = scaledCP2X - deltaX;
                    final float cp3Y = scaledCP2Y - deltaY;

                    resultingPath.cubicTo(cp1X, cp1Y, cp2X, cp2Y, cp3X, cp3Y);

                } else if (pointType == Point.POINT_QUAD_TO) {
                    // For a quadratic point its own position is the quadTo control and CP1 is the
                    // end point.
                    final float scaledX2 = point.getX() * pathScale;
                    final float scaledY2 = point.getY() * pathScale;
                    final float scaledCP1X = point.getCP1X() * pathScale;
                    final float scaledCP1Y = point.getCP1Y() * pathScale;

                    final float p1X = scaledX2 - deltaX;
                    final float p1Y = scaledY2 - deltaY;
                    final float p2X = scaledCP1X - deltaX;
                    final float p2Y = scaledCP1Y - deltaY;

                    resultingPath.quadTo(p1X, p1Y, p2X, p2Y);

                }
            } else {
                Log.e(TAG, "generatePathFrom point.getType() " + point.getType());
            }
        }

        // close() joins the last point back to the start of the current contour, so every outline
        // produced here is closed for the fills and clips in the renderers.
        resultingPath.close();

        return resultingPath;
    }

    /**
     * Crops current path as small image with a constant width of 204 pixels
     *
     * @param originalImage full size background image to crop from
     * @param pathPoints    points calculated for provided path
     * @param topLeftPoint  parameter calculated for path
     * @param botRightPoint parameter calculated for path
     * @param pathScale     scale parameter for path
     * @param bgScale       scale parameter for background image
     * @return cropped image
     */
    public static Bitmap thumbImageFrom(Bitmap originalImage, List<Point> pathPoints, Point topLeftPoint,
                                        Point botRightPoint, float pathScale, float bgScale) {
        // The thumbnail path is shifted by the top-left bound like the others, so it starts at the
        // origin before the thumbnail scale.
        final Path thumbPath = generatePathFrom(pathPoints, topLeftPoint.getIntX(),
                topLeftPoint.getIntY(), pathScale);

        final float translatedX = topLeftPoint.getX();
        final int translatedY = topLeftPoint.getIntY();

        // Factor that maps the bounds' width to 204 px; a width of 408 and a height of 300 give
        // 0.5 and a 204 x 150 thumbnail.
        final float dpAdjuster = 204f / (botRightPoint.getX() - translatedX);
        int thumbWidth = (int) ((botRightPoint.getIntX() - translatedX) * dpAdjuster);
        int thumbHeight = (int) ((botRightPoint.getIntY() - translatedY) * dpAdjuster);

        Bitmap resultingImage = null;

        try {
            resultingImage = Bitmap.createBitmap(thumbWidth, thumbHeight, Config.ARGB_8888);

            resultingImage.eraseColor(Color.TRANSPARENT);
            final Canvas pathCanvas = new Canvas(resultingImage);
            final Paint sliced = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // SRC replaces the destination pixels with the background's, including its alpha.
            sliced.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            final Paint pathPainter = createPathPaint();
            // CLEAR paint, used with the inverse-filled path to erase everything outside the
            // shape.
            pathPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // Applied before save, so it stays in effect after the restore below: both the
            // background and the path are drawn at thumbnail scale.
            pathCanvas.scale(dpAdjuster, dpAdjuster);

            pathCanvas.save();

            // Within the saved state a background pixel at x lands at x * bgScale minus the left
            // bound, and likewise for y, before the thumbnail scale is applied.
            pathCanvas.translate(-translatedX, -translatedY);
            pathCanvas.scale(bgScale, bgScale);

            pathCanvas.drawBitmap(originalImage, 0, 0, sliced);

            // INVERSE_WINDING makes the fill cover everything outside the outline, so the CLEAR
            // draw erases the background around the shape and keeps the shape's pixels; the fill
            // type belongs to the path, so setting it before the restore changes nothing about the
            // canvas state.
            thumbPath.setFillType(Path.FillType.INVERSE_WINDING);

            // The restore drops the background translation and bgScale and keeps only the
            // thumbnail scale, which suits the path because generatePathFrom has already moved it
            // to the origin.
            pathCanvas.restore();

            // Apply overlay on top of grey-scaled image on canvas, saving shape in resultingImage
            pathCanvas.drawPath(thumbPath, pathPainter);
        } catch (Exception e) {
            // On failure the result is null if allocation failed, otherwise the bitmap as far as
            // it was drawn.
            Log.e(TAG, "thumbImageFrom", e);
            Crashlytics.logException(e);
        }

        return resultingImage;
    }

    /**
     * Creates puzzle image and puzzle painter
     *
     * @param currentPath   points path colection represented single shape
     * @param pathScale     scale
     * @param topLeftPoint  top left point as Point object
     * @param botRightPoint bottom right point as Point object
     * @return {@link Pair}<Bitmap, Bitmap> puzzle image and puzzle background painter
     */
    public static Pair<Bitmap, Bitmap> puzzleImagesFrom(final Bitmap bgImage, final List<Point> currentPath,
                                                        final Point topLeftPoint, final Point botRightPoint, final float pathScale) {
        // With PUZZLE_ADDITIONAL_SIZE at 0 these offsets equal the top-left bound.
        final int pathOffsetX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
        final int pathOffsetY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;
        final Path fillPath = generatePathFrom(currentPath, pathOffsetX, pathOffsetY, pathScale);
        final int pathWidth = botRightPoint.getIntX() - pathOffsetX + PUZZLE_ADDITIONAL_SIZE;
        final int pathHeight = botRightPoint.getIntY() - pathOffsetY + PUZZLE_ADDITIONAL_SIZE;

        Bitmap resultingImage = null, paintImage = null;

        try {
            // Two bitmaps of the bounds' size: resultingImage becomes the piece cut from the
            // background and paintImage a flat COLOR_PUZZLE silhouette of the same shape.
            resultingImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            paintImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            // transparent color for the painter of current path
            resultingImage.eraseColor(Color.TRANSPARENT);
            paintImage.eraseColor(COLOR_PUZZLE);
            final Canvas pathCanvas = new Canvas(resultingImage);
            final Canvas paintCanvas = new Canvas(paintImage);
            final Paint sliced = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            sliced.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            final Paint pathPainter = createPathPaint();
            pathPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            pathCanvas.save();

            // The background is moved by the negated offsets only; scale(1.0f, 1.0f) leaves it at
            // its own pixel size, unlike the creator methods that apply bgScale.
            pathCanvas.translate(-pathOffsetX, -pathOffsetY);
            pathCanvas.scale(1.0f, 1.0f);

            pathCanvas.drawBitmap(bgImage, 0, 0, sliced);

            // Inverse fill so the CLEAR draws below erase the outside of the shape, as in
            // thumbImageFrom.
            fillPath.setFillType(Path.FillType.INVERSE_WINDING);

            pathCanvas.restore();

            // Apply overlay on top of grey-scaled image on canvas, saving shape in resultingImage
            pathCanvas.drawPath(fillPath, pathPainter);
            // The same CLEAR pass on the COLOR_PUZZLE fill leaves a dark silhouette with
            // transparent surroundings.
            paintCanvas.drawPath(fillPath, pathPainter);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            Crashlytics.logException(e);
            // Any drawing failure returns null rather than a partial pair; on success the pair
            // holds the silhouette first and the cut piece second.
            return null;
        }

        // This Pair contains puzzle answer background image and Image for painting [second]
        return new Pair<Bitmap, Bitmap>(paintImage, resultingImage);
    }

    /**
     * Starts as puzzleImagesFrom does, with a cut piece and a COLOR_PUZZLE silhouette, then frames
     * the silhouette with a translucent white border and turns the piece into a raised tile by
     * running add3DEffect and then addShadow on it.
     */
    public static Pair<Bitmap, Bitmap> puzzle3DImagesFrom(final Bitmap bgImage, final List<Point> currentPath,
                                                          final Point topLeftPoint, final Point botRightPoint, final float pathScale, final float bgScale) {
        final int pathOffsetX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
        final int pathOffsetY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;

        final Path fillPath = generatePathFrom(currentPath, pathOffsetX, pathOffsetY, pathScale);
        final int pathWidth = botRightPoint.getIntX() - pathOffsetX + PUZZLE_ADDITIONAL_SIZE;
        final int pathHeight = botRightPoint.getIntY() - pathOffsetY + PUZZLE_ADDITIONAL_SIZE;

        Bitmap resultingImage = null, paintImage = null, finalImage = null;

        try {

            resultingImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            paintImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            // transparent color for the painter of current path
            resultingImage.eraseColor(Color.TRANSPARENT);
            paintImage.eraseColor(COLOR_PUZZLE);

            final Canvas pathCanvas = new Canvas(resultingImage);
            final Canvas paintCanvas = new Canvas(paintImage);
            final Paint sliced = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            sliced.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            final Paint pathPainter = createPathPaint();
            pathPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            pathPainter.setStrokeWidth(0);

            pathCanvas.save();

            pathCanvas.translate(-pathOffsetX, -pathOffsetY);
            pathCanvas.scale(1.0f, 1.0f);

            pathCanvas.drawBitmap(bgImage, 0, 0, sliced);

            fillPath.setFillType(Path.FillType.INVERSE_WINDING);

            pathCanvas.restore();

            // Apply overlay on top of grey-scaled image on canvas, saving shape in resultingImage

            pathCanvas.drawPath(fillPath, pathPainter);

            paintCanvas.drawPath(fillPath, pathPainter);

            // The fill type goes back to WINDING so the clips and the border stroke below work on
            // the inside of the shape rather than its outside.
            fillPath.setFillType(Path.FillType.WINDING);

            final Bitmap grey3DImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            grey3DImage.eraseColor(Color.TRANSPARENT);

            pathCanvas.save();

            pathCanvas.clipPath(fillPath);

            pathCanvas.drawBitmap(grey3DImage, 0, 0, null);

            // canceling clip
            pathCanvas.restore();

            final Bitmap blackWhiteImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            blackWhiteImage.eraseColor(Color.TRANSPARENT);

            paintCanvas.save();

            paintCanvas.clipPath(fillPath);

            paintCanvas.drawBitmap(blackWhiteImage, 0, 0, null);

            // canceling clip
            paintCanvas.restore();

            // The border reuses pathPainter: alpha-75 white, width 4, no Xfermode so it blends
            // normally, and STROKE style; it is drawn only on paintImage, framing the silhouette.
            final int strokeColor = Color.argb(75, 255, 255, 255);
            pathPainter.setColor(strokeColor);
            pathPainter.setStrokeWidth(4);
            pathPainter.setXfermode(null);
            pathPainter.setStyle(Paint.Style.STROKE);
            paintCanvas.drawPath(fillPath, pathPainter);

            // Both calls get height then width in their parameter order, so each output keeps the
            // piece's size. Example: a 300 x 200 piece gets a 6 x 10 px tinted band and then a 3 x
            // 4 px shadow crescent, all inside the same 300 x 200 frame, so the piece itself is
            // scaled down to fit.
            final Bitmap borderedImage = add3DEffect(resultingImage, Color.rgb(100, 100, 100), resultingImage.getHeight(),
                    resultingImage.getWidth());
            finalImage = addShadow(borderedImage, borderedImage.getHeight(), borderedImage.getWidth(),
                    Color.BLACK, 10);

        } catch (Exception e) {
            Log.e(TAG, "puzzle3DImagesFrom", e);
            Crashlytics.logException(e);
            // null on failure; on success the pair holds the bordered silhouette first and the
            // raised, shadowed piece second.
            return null;
        }

        // This Pair contains puzzle answer background image and Image for painting [second]
        return new Pair<Bitmap, Bitmap>(paintImage, finalImage);
    }

    // Creates puzzle image and puzzle painter
    public static Pair<Bitmap, Bitmap> puzzleCreatorImagesFrom(final Bitmap bgImage, final List<Point> currentPath,
                                                               final Point topLeftPoint, final Point botRightPoint, final float pathScale, final float bgScale,
                                                               Context context) {

        // Builds the same cut piece and silhouette as puzzleImagesFrom, but draws the background
        // at bgScale, outlines the piece with two dashed strokes styled from resources, and gives
        // the silhouette an inner shade and a light border. strokePaint serves first as the CLEAR
        // fill and later as the border paint.
        final Paint strokePaint = createPathPaint();

        final int pathOffsetX = topLeftPoint.getIntX() - PUZZLE_ADDITIONAL_SIZE;
        final int pathOffsetY = topLeftPoint.getIntY() - PUZZLE_ADDITIONAL_SIZE;

        final Path fillPath = generatePathFrom(currentPath, pathOffsetX, pathOffsetY, pathScale);
        final int pathWidth = botRightPoint.getIntX() - pathOffsetX + PUZZLE_ADDITIONAL_SIZE;
        final int pathHeight = botRightPoint.getIntY() - pathOffsetY + PUZZLE_ADDITIONAL_SIZE;

        Bitmap resultingImage = null;
        Bitmap paintImage = null;

        try {
            resultingImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            paintImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            // transparent color for the painter of current path
            resultingImage.eraseColor(Color.TRANSPARENT);
            paintImage.eraseColor(COLOR_PUZZLE);

            final Canvas pathCanvas = new Canvas(resultingImage);
            final Canvas paintCanvas = new Canvas(paintImage);
            final Paint sliced = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            sliced.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            strokePaint.setStrokeWidth(0);

            pathCanvas.save();

            pathCanvas.translate(-pathOffsetX, -pathOffsetY);
            // Unlike puzzleImagesFrom, the background is scaled by bgScale after the shift, so a
            // background pixel at x lands at x * bgScale minus the offset.
            pathCanvas.scale(bgScale, bgScale);

            pathCanvas.drawBitmap(bgImage, 0, 0, sliced);

            fillPath.setFillType(Path.FillType.INVERSE_WINDING);

            pathCanvas.restore();

            // dashPaint2 is the wider shadow dash and dashPaint1 the main dash; both use the same
            // length and gap with zero phase, so their dashes line up.
            final Paint dashPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            final Paint dashPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            dashPaint1.setColor(context.getResources().getColor(R.color.dash_color));
            dashPaint2.setColor(context.getResources().getColor(R.color.dash_shadow_color));

            dashPaint1.setStyle(Style.STROKE);
            dashPaint2.setStyle(Style.STROKE);

            // getDimension returns pixels, already converted from the resource's units.
            final float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
            final float dashLen = context.getResources().getDimension(R.dimen.dash_length);
            final float dashThik1 = context.getResources().getDimension(R.dimen.dash_width_thik);
            final float dashThik2 = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

            dashPaint1.setPathEffect(new DashPathEffect(new float[]{dashLen, dashGap}, 0));
            dashPaint2.setPathEffect(new DashPathEffect(new float[]{dashLen, dashGap}, 0));
            dashPaint1.setStrokeWidth(dashThik1);
            dashPaint2.setStrokeWidth(dashThik2);

            // The outside is cleared first; the path then switches to WINDING for the outlines,
            // and the wider shadow dash is drawn before the main one so the main dash sits on top
            // of it.
            pathCanvas.drawPath(fillPath, strokePaint);
            fillPath.setFillType(Path.FillType.WINDING);
            pathCanvas.drawPath(fillPath, dashPaint2);
            pathCanvas.drawPath(fillPath, dashPaint1);

            // Back to INVERSE_WINDING so the CLEAR pass on paintImage erases the outside of the
            // shape, as in puzzleImagesFrom.
            fillPath.setFillType(Path.FillType.INVERSE_WINDING);

            {
                // just shape back
                paintCanvas.drawPath(fillPath, strokePaint);
            }

            // == draw inner shade
            {
                // WINDING again, because the clip below must keep the inside of the shape.
                fillPath.setFillType(Path.FillType.WINDING);
                final Bitmap shadowImg = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
                shadowImg.eraseColor(Color.TRANSPARENT);
                // The blurred fill is moved down 30 px and the shade is alpha-90 black, so after
                // the clip the silhouette gets a darker band along its top edge and the soft rim
                // of the INNER blur elsewhere.
                final int y = 30;
                drawInnerShadowOn(shadowImg, fillPath, 0, y, 5, 12, Color.argb(90, 0, 0, 0));
                paintCanvas.save();
                paintCanvas.clipPath(fillPath);
                paintCanvas.drawBitmap(shadowImg, 0, 0, null);
                paintCanvas.restore();
            }
            // == draw border for shape
            final int strokeColor = Color.argb(75, 255, 255, 255);
            // Same alpha-75 white border of width 4 as in puzzle3DImagesFrom, drawn normally on
            // the silhouette after the inner shade.
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(4);
            strokePaint.setXfermode(null);
            strokePaint.setStyle(Paint.Style.STROKE);
            paintCanvas.drawPath(fillPath, strokePaint);

        } catch (Exception e) {
            Log.e(TAG, "puzzleCreatorImagesFrom", e);
            Crashlytics.logException(e);
            // Any failure returns null; on success the pair holds the shaded silhouette first and
            // the dashed piece second.
            return null;
        }

        // This Pair contains puzzle answer background image and Image for painting [second]
        return new Pair<Bitmap, Bitmap>(paintImage, resultingImage);
    }

    /**
     * Gets soundboard image creator dashed shape
     *
     * @param bgImage       source image of background for applying to a shape
     * @param currentPath   current points' path for building a shape
     * @param topLeftPoint  parameter top left point for shape
     * @param botRightPoint parameter bottom right point for shape
     * @param pathScale     float scale factor for shape
     * @param bgScale       scale display factor for shape
     * @param context       application context
     * @return bitmap for soundboard border shape
     */
    public static Bitmap soundboardCreatorImagesFrom(final Bitmap bgImage, final List<Point> currentPath,
                                                     final Point topLeftPoint, final Point botRightPoint, final float pathScale, final float bgScale,
                                                     Context context) {
        // Performs the same cut-and-dash steps as the piece in puzzleCreatorImagesFrom and returns
        // only that piece, with offsets taken straight from the top-left bound and no silhouette.
        final int pathOffsetX = topLeftPoint.getIntX();
        final int pathOffsetY = topLeftPoint.getIntY();
        final Path fillPath = generatePathFrom(currentPath, pathOffsetX, pathOffsetY, pathScale);
        final int pathWidth = botRightPoint.getIntX() - pathOffsetX;
        final int pathHeight = botRightPoint.getIntY() - pathOffsetY;
        Bitmap resultingImage = null;

        // check if can create a bitmap
        if (pathWidth <= 0 || pathHeight <= 0) {
            // Bitmap.createBitmap rejects zero or negative sizes, so empty or inverted bounds
            // return null before any allocation; bounds (100,100)-(100,150) give a width of 0.
            Log.e(TAG, "soundboardCreatorImagesFrom bitmapW=" + pathWidth + " bitmapH=" + pathHeight);
            return null;
        }

        try {
            resultingImage = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);

            // transparent color for the painter of current path
            resultingImage.eraseColor(Color.TRANSPARENT);

            final Canvas pathCanvas = new Canvas(resultingImage);
            final Paint sliced = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            sliced.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            final Paint strokePaint = createPathPaint();
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            strokePaint.setStrokeWidth(0);

            pathCanvas.save();

            pathCanvas.translate(-pathOffsetX, -pathOffsetY);
            pathCanvas.scale(bgScale, bgScale);

            pathCanvas.drawBitmap(bgImage, 0, 0, sliced);

            fillPath.setFillType(Path.FillType.INVERSE_WINDING);

            pathCanvas.restore();

            final Paint dashPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            final Paint dashPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            dashPaint1.setColor(context.getResources().getColor(R.color.dash_color));
            dashPaint2.setColor(context.getResources().getColor(R.color.dash_shadow_color));

            dashPaint1.setStyle(Style.STROKE);
            dashPaint2.setStyle(Style.STROKE);

            final float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
            final float dashLen = context.getResources().getDimension(R.dimen.dash_length);
            final float dashThik1 = context.getResources().getDimension(R.dimen.dash_width_thik);
            final float dashThik2 = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

            dashPaint1.setPathEffect(new DashPathEffect(new float[]{dashLen, dashGap}, 0));
            dashPaint2.setPathEffect(new DashPathEffect(new float[]{dashLen, dashGap}, 0));
            dashPaint1.setStrokeWidth(dashThik1);
            dashPaint2.setStrokeWidth(dashThik2);

            pathCanvas.drawPath(fillPath, strokePaint);
            fillPath.setFillType(Path.FillType.WINDING);
            pathCanvas.drawPath(fillPath, dashPaint2);
            pathCanvas.drawPath(fillPath, dashPaint1);
        } catch (Exception e) {
            Log.e(TAG, "soundboardCreatorImagesFrom", e);
            Crashlytics.logException(e);
        }

        // null when the size check or the allocation failed; otherwise the bitmap, drawn only as
        // far as any caught failure allowed.
        return resultingImage;
    }
}
