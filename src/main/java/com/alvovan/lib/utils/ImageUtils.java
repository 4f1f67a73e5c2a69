/*
 * Builds and reshapes Android bitmaps with static, stateless helpers. It composes a book cover
 * from a photo, a cover frame, a shadow strip and a title, and decodes image files at a reduced
 * sample size before turning them upright from their EXIF orientation. It also mirrors bitmaps and
 * draws puzzle pieces over a stroke image. Several helpers catch failures, log them and return
 * null instead of throwing. getRotatedBitmapFromFile reads EXIF, decodes bounds only, picks a
 * sample factor, decodes the pixels and then hands the result to rotateBitmap.
 */
package com.alvovan.lib.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.media.ExifInterface;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImageUtils {

    /**
     * These are the only flipType values flip accepts; any other value makes flip return null.
     */
    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * title must not be null, because it is read before the try block. Returns null when photo is
     * null or its background image can't be produced. If an exception is thrown before the output
     * bitmap is created, the result is null; after that point the partly drawn bitmap is returned.
     */
    public static Bitmap generateCoverFromPhoto(Photo photo, Resources resources, AssetManager assets ,
                                                String title, int coverResId) {
        if (photo == null) {
            return null;
        }

        // Titles longer than 15 characters become their first 12 plus "...", so a 20-character
        // title is drawn as 15 characters.
        if (title.length() > 15) {
            title = title.substring(0, 12) + "...";
        }

        int coverResource = BookCoverType.coverResourceFromInt(coverResId);
        int lineShadowResource = R.drawable.book_line_shadow;

        Bitmap bitmap = null;
        try {
            Bitmap background = BitmapFactory.decodeResource(resources, coverResource);
            Bitmap shadow = BitmapFactory.decodeResource(resources, lineShadowResource);

            // All proportions come from the frame width, the top margin included. For a 1000 px
            // wide frame the photo area is 802 px wide, each side margin is 99 px and the top
            // margin is 65 px.
            int fragmentWidth = (int) (background.getWidth() * 0.802f);
            float marginLeft = background.getWidth() * 0.099f;
            float marginTop = background.getWidth() * 0.065f;

            Pair<Bitmap, ?> photoOnCover = photo.getBackgroundImage(fragmentWidth, background.getHeight());
            if (photoOnCover == null) {
                Crashlytics.log("Pair photoOnCover == null, possible outofmemory");
                return null;
            }

            Bitmap contentBitmap = photoOnCover.first;

            // The output is the frame minus both side margins and 2 dp of height. With a 1000 px
            // frame that is 1000 - 198 = 802 px, matching fragmentWidth.
            int finishedWidth = background.getWidth() - (int) (marginLeft * 2);
            int finishedHeight = background.getHeight() - (int) AppUtils.convertDpToPixel(2, resources);

            bitmap = Bitmap.createBitmap(finishedWidth, finishedHeight, background.getConfig());

            Canvas canvas = new Canvas(bitmap);

            // The photo window ends two top margins above the canvas bottom, which leaves a band
            // for the title.
            float contentBottomMargin = canvas.getHeight() - marginTop * 2;
            // scale is the photo height over the window height, divided by the output-to-fragment
            // width ratio. For example, a 1600 px photo in an 800 px window with a width ratio of
            // 1 gives 2, so under canvas.scale(1/scale) the photo is drawn at half size.
            float scale = (contentBitmap.getHeight() / (contentBottomMargin -  marginTop)) / ((float) bitmap.getWidth() / fragmentWidth);

            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The canvas is narrower than the frame, so the integer x offset is negative and the
            // frame is centred with its side margins cropped. For example, (802 - 1000) / 2 = -99.
            canvas.drawBitmap(background, (canvas.getWidth() - background.getWidth()) / 2, 0, mPaint);

            // save and restore keep the clip and the scale to the photo alone, so the shadow and
            // the title are drawn unclipped in normal canvas units.
            canvas.save();
            canvas.clipRect(0,  marginTop, canvas.getWidth(), contentBottomMargin);
            canvas.scale(1 / scale, 1 / scale);
            // These coordinates are in scaled space, so the canvas width and the top margin are
            // multiplied by scale. This centres the photo horizontally and puts its top edge at
            // marginTop on screen.
            canvas.drawBitmap(contentBitmap,
                    (canvas.getWidth() * scale - contentBitmap.getWidth()) / 2,
                    scale * marginTop, mPaint);
            canvas.restore();

            // The shadow strip starts at 70% of the top margin, above the photo window, and is
            // drawn after the restore so it lies on top.
            canvas.drawBitmap(shadow, 0,  0.7f * marginTop, mPaint);



            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setShadowLayer(0.1f, -1, -1, Color.GRAY);

            AppUtils appUtils = new AppUtils();
            textPaint.setTextSize((int) appUtils.convertDpToPixel(15, resources));
            textPaint.setTypeface(Typeface.createFromAsset(assets, "font-medium.ttf"));

            // The title is centred horizontally, with its baseline marginTop / 1.5 above the
            // bottom edge, inside the band below the photo window.
            canvas.drawText(title, canvas.getWidth() / 2, canvas.getHeight() - marginTop / 1.5f, textPaint);

            //recycle immediately
            background.recycle();
            shadow.recycle();
        } catch (Exception e) {
            // The exception is only logged. The source bitmaps are then not recycled, and the
            // caller still gets whatever output bitmap exists.
            Log.e(TAG, "generateCoverFromPhoto", e);
        }

        return bitmap;
    }

    /**
     * Expects options filled by a bounds-only decode. It takes the smaller of the rounded height
     * and width ratios: a 4000x3000 image with a 1000x1000 request gives ratios 3 and 4, so 3. The
     * Point, with type -1, carries the original width and height.
     */
    public static Pair<Integer, Point> calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return new Pair<>(inSampleSize, new Point(-1, options.outWidth, options.outHeight));
    }


    /**
     * Rotates around the origin. Because a matrix is passed, createBitmap shifts the result so it
     * is fully visible, and 90 or 270 degrees swap width and height. The source is left as is, and
     * only an OutOfMemoryError gives null.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try
        {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError ex)
        {
            Log.e(TAG, "rotateBitmap", ex);
            return null;
        }
    }

    /**
     * Returns null for a null path, a missing file or an out-of-memory decode. An unreadable EXIF
     * block only leaves the rotation at 0.
     */
    public static Bitmap getRotatedBitmapFromFile(String drawableFilePath, int qualityWidth, int qualityHeight) {
        if (drawableFilePath == null) {
            return null;
        }

        Log.d(TAG, drawableFilePath == null ? "null" : drawableFilePath);

        File drawableFile = new File(drawableFilePath);
        if (!drawableFile.exists()) {
            return null;
        }

        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(drawableFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are applied; other orientation values, mirrored ones
            // included, leave rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Log.d(TAG, "EXIF info for file " + drawableFile + ": " + rotate);

        } catch (IOException e) {
            Log.e(TAG, "Could not get EXIF info for file " + drawableFile + ": " + e);

        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        Log.d(TAG, "Bitmap load game image");
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;// First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.decodeFile(drawableFilePath, bmOptions);

        int photoHeight = bmOptions.outHeight;
        int photoWidth = bmOptions.outWidth;

        int scaleFactor = 1;
        // Unlike calculateInSampleSize, this takes the larger ratio so both sides approach the
        // quality box. A 4000x3000 photo against 2048x1536 gives round(1.95) = 2 for both sides,
        // so 2.
        if (photoHeight > qualityHeight || photoWidth > qualityWidth) {// Determine how much to scale down the image
            scaleFactor = Math.max(Math.round((float) photoHeight / qualityHeight), Math.round((float) photoWidth / qualityWidth));
        }

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bmOptions.inInputShareable = true;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(drawableFilePath, bmOptions);
        } catch (OutOfMemoryError e) {
            return null;
        }

        // The unrotated bitmap is not recycled, and a null from rotateBitmap is returned as is.
        if (rotate != 0 && bitmap != null) {
            bitmap = ImageUtils.rotateBitmap(bitmap, rotate);
        }

        return bitmap;
    }

    /**
     * Uses a default quality box of 2048x1536.
     */
    public static Bitmap getRotatedBitmapFromFile(String drawableFilePath) {
        return getRotatedBitmapFromFile(drawableFilePath, 2048, 1536);
    }

    /**
     * Returns the stop icon whenever a speaker image exists; otherwise the play glyph, enabled or
     * disabled according to mIsLinkToPdfEnabled.
     */
    public static int imageResourceForPlayButton(boolean hasSpeakerImage, boolean mIsLinkToPdfEnabled) {

        if (hasSpeakerImage) {
            return R.drawable.stop_blue;
        } else {
            return mIsLinkToPdfEnabled ? R.drawable.play_glyph : R.drawable.play_glyph_disabled;
        }
    }

    /**
     * When disabled, this returns a transparent color resource id instead of a disabled glyph.
     */
    public static int imageResourceForPlayButtonEmpty(boolean hasSpeakerImage, boolean mIsLinkToPdfEnabled) {
        if (hasSpeakerImage) {
            return R.drawable.stop_blue;
        }
        return mIsLinkToPdfEnabled ? R.drawable.play_glyph : android.R.color.transparent;

    }


    /**
     * Decodes at full size with no sampling; the result is null if the file can't be decoded.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Mirrors around the bitmap's own axis; createBitmap moves the mirrored image back into view.
     * Returns null for an unknown flipType or a caught exception.
     */
    public static Bitmap flip(Bitmap src, int flipType) {
        Matrix matrix = new Matrix();
        if (flipType == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (flipType == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }
        try {
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "flip", ex);
            return null;
        }
    }

    /**
     * Copies the stroke into a new bitmap of the same size and config. It then draws every spot
     * before any top, so all tops lie over all spots. With null puzzleItems only the copy is
     * returned, and it returns null if creating the bitmap throws.
     */
    public static Bitmap loadBitmapFrom(Bitmap bmStroke, List<PuzzleItem> puzzleItems, boolean drawLastImage) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bmStroke.getWidth(), bmStroke.getHeight(), bmStroke.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bmStroke, 0, 0, null);
            if (puzzleItems != null) {
                for (PuzzleItem item : puzzleItems) {
                    item.drawSpotOnCanvas(canvas);
                }
                for (PuzzleItem item : puzzleItems) {
                    item.drawTopOnCanvas(canvas, drawLastImage);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "loadBitmapFrom", ex);
        }
        return bitmap;

    }
}
