// Stands for CropImageActivity of the Android Image Cropper library: a working replacement that shows
// the image in a CropImageView and, on OK, returns the crop as a PNG file in the cache folder. The
// app's manifest must declare it.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    private static final int MAX_SIDE = 2048;
    private CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = decode((Uri) getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE));
        if (bitmap == null) {
            // An image that can't be read ends the crop as cancelled in this stub, while the
            // library's activity reports a failed load as an error result carrying the exception.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropImageView = new CropImageView(this);
        mCropImageView.setImageBitmap(bitmap);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> crop());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mCropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** Decoded with a sample size that keeps each side within MAX_SIDE; null if it can't be read. */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't read " + uri, e);
            return null;
        }
    }

    private void crop() {
        Intent intent = getIntent();
        Bitmap cropped = mCropImageView.getCroppedImage(intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_WIDTH, 0),
                intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_HEIGHT, 0),
                (CropImageView.RequestSizeOptions) intent.getSerializableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS));
        try {
            // The crop is always written as a PNG in the cache folder, while the library's default
            // output format is JPEG.
            Uri uri = CropImage.writeToCache(this, cropped, "cropped" + System.currentTimeMillis() + ".png");
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, uri));
        } catch (IOException e) {
            Log.e(TAG, "Saving the crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
