/*
 * Singleton helper for images. It loads URLs into ImageViews through Glide, with optional fallback
 * and progress bar handling, and saves or reads bitmaps named by ImageType. init must run first to
 * keep the Context used for the app-private folder, and getInstance returns null before that.
 * saveBitmapToFile and getBitmapFromAlvoVanInternalLibrary share one private directory and file
 * name, so a saved image can be read back by type, while getBitmapFromAlvoVanLibrary looks in
 * external storage. getCircleBitmap masks a bitmap into a circle.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.ImageExtensionsEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageManager {

    //	region private members
    private static final String TAG = ImageManager.class.getSimpleName();
    /**
     * Set once by init and never replaced.
     */
    private static ImageManager msInstance;
    private Context mContext;
    //	endregion


    //	region constructor and singleton
    private ImageManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; later contexts are ignored and the existing instance
     * is returned.
     */
    public static ImageManager init(Context context) {
        if (msInstance == null) {
            msInstance = new ImageManager(context);
        }
        return msInstance;
    }

    public static ImageManager getInstance() {
        return msInstance;
    }
    //	endregion


    //	region Load image to view with different support

    /**
     * This function loads the image from the url into the image view
     */
    public void loadImage(String url, ImageView imageView) {
        Glide.with(imageView.getContext())
             .load(url)
             .into(imageView);
    }

    /**
     * Builds the same Glide request as loadImage, so caching is whatever Glide does by default.
     */
    public void loadImageWithMemoryCache(String url, ImageView imageView) {
        Glide.with(imageView.getContext())
             .load(url)
             .into(imageView);
    }

    public void loadImageWithMemoryCacheAndImageForEmptyUri(String url, ImageView imageView,
                                                            int dummyImage) {
        // An empty string is turned into null because Glide shows the fallback drawable only for a
        // null model. So "" shows dummyImage, while a non-empty URL is loaded as usual.
        Glide.with(imageView.getContext())
             .load(TextUtils.isEmpty(url) ? null : url)
             .apply(new RequestOptions().fallback(dummyImage))
             .into(imageView);
    }

//	endregion

    public void loadImageWithProgressbar(String url, ImageView imageView,
                                         final ProgressBar progressBar) {
        Glide.with(imageView.getContext())
             .load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide still apply its normal failure handling to the view;
                // the bar is hidden on either outcome.
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target, DataSource dataSource,
                                           boolean isFirstResource) {
                // Returning false lets Glide set the drawable on the view itself.
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }

    /**
     * Uses the same listener logic as loadImageWithProgressbar, with Glide's default caching.
     */
    public void loadImageWithMemoryCacheAndProgressbar(String url, ImageView imageView,
                                                       final ProgressBar progressBar) {
        Glide.with(imageView.getContext())
             .load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target, DataSource dataSource,
                                           boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);

    }
//	region Download to file library and functions

    /**
     * This function save the bitmap file to the alvovan internal library
     */
    public File saveBitmapToFile(Bitmap bmp, ImageType imageType) {

        try {
            // getDir creates the folder in app-private storage when needed, so mkdirs usually has
            // nothing left to do.
            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir(AlvoVanApplication.ALVOVAN_FOLDER_NAME, Context.MODE_PRIVATE);
            directory.mkdirs();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The image is compressed in memory at JPEG quality 80 first and then written to the
            // file in one call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
            File f = new File(directory.getPath() + File.separator + imageType.getImageFullName());
            // If the file already exists this returns false and the stream below overwrites it, so
            // saving the same type twice replaces the earlier image.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                // Closed in finally so the handle is released even when write throws; the outer
                // catch then logs and null is returned.
                fo.close();
            }
            return f;
        } catch (Exception e) {
            Log.e(TAG, "Error while saving bitmap to file: " + e.toString());
        }
        // null signals a failure in any step: folder, compress or write.
        return null;
    }

    public Bitmap getBitmapFromAlvoVanLibrary(ImageType imageType) {
        // Reads from the external storage root, not the private folder that saveBitmapToFile
        // writes to. decodeFile returns null when the file is absent or cannot be decoded.
        String thumbnailsPath = Environment.getExternalStorageDirectory() + File.separator +
                                AlvoVanApplication.ALVOVAN_FOLDER_NAME + File.separator +
                                imageType.getImageFullName();
        return BitmapFactory.decodeFile(thumbnailsPath);
    }

    public Bitmap getBitmapFromAlvoVanInternalLibrary(ImageType imageType) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory =
                cw.getDir(AlvoVanApplication.ALVOVAN_FOLDER_NAME, Context.MODE_PRIVATE);
        // Uses the same directory and name as saveBitmapToFile, so this reads back what it wrote
        // for that type.
        String picturePath = directory + File.separator + imageType.getImageFullName();
        return BitmapFactory.decodeFile(picturePath);
    }

    public Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap cbitmap = null;
        try {
            // Draws an opaque circle, then the source bitmap with SRC_IN, which keeps bitmap
            // pixels only where the circle was painted and leaves the rest transparent.
            cbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                          Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cbitmap);

            // This colour only acts as a mask; with SRC_IN the bitmap's own pixels replace it.
            final int paintColor = 0xFF424242;

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(paintColor);
            // Centre and radius come from the size: a 100 by 100 bitmap gives centre 50,50 and
            // radius 50. For a taller bitmap the radius is still half the width.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2,
                              paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (Exception e) {
            Log.e(TAG, "getCircleBitmap", e);
        }
        // null when any step throws, for example with a null input bitmap.
        return cbitmap;
    }

//	endregion


    //	region images
    public enum ImageType {
        PROFILE_IMAGE("profileImage", ImageExtensionsEnum.JPG),
        ;

        private ImageType(String imageName,
                          ImageExtensionsEnum imageExtension) {
            mImageName = imageName;
            mImageExtension = imageExtension;
        }

        private String mImageName;
        private ImageExtensionsEnum mImageExtension;

        /**
         * Joins the name and the extension value with a dot, so PROFILE_IMAGE gives
         * "profileImage." followed by the JPG value.
         */
        public String getImageFullName() {
            return mImageName + "." + mImageExtension.getValue();
        }
    }


//	endregion
}
