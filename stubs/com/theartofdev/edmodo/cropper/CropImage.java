// Stands for CropImage of the Android Image Cropper library: a working replacement with the members
// this project uses: picking an image (gallery or camera) and cropping it in CropImageActivity.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class CropImage {
    private static final String TAG = "CropImage";
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
    static final String CROP_IMAGE_EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
    static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * True when the app declares the camera permission without holding it: the camera can then not
     * be offered until the permission is granted.
     */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens a chooser of the gallery and, where it may be used, the camera. */
    public static void startPickImageActivity(Activity activity) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, null);
        if (!isExplicitCameraPermissionRequired(activity)) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The picked image: the gallery's Uri, or the camera's picture (which comes back as a bitmap)
     * saved to a cache file. Null when nothing came back.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        Bitmap picture = data.getParcelableExtra("data");
        if (picture == null) {
            return null;
        }
        try {
            return writeToCache(context, picture, "pickImageResult.png");
        } catch (IOException e) {
            Log.e(TAG, "Saving the camera picture failed", e);
            return null;
        }
    }

    /** The result that CropImageActivity sent back with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
    }

    static Uri writeToCache(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static final class ActivityBuilder {
        private final Uri mSource;
        private int mRequestedWidth;
        private int mRequestedHeight;
        private CropImageView.RequestSizeOptions mOptions;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            mRequestedWidth = width;
            mRequestedHeight = height;
            mOptions = options;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource)
                    .putExtra(CROP_IMAGE_EXTRA_WIDTH, mRequestedWidth)
                    .putExtra(CROP_IMAGE_EXTRA_HEIGHT, mRequestedHeight)
                    .putExtra(CROP_IMAGE_EXTRA_OPTIONS, mOptions);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What CropImageActivity sends back: the cropped image's file Uri. */
    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
