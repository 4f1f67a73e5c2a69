/*
 * Shows a popover offering three image sources: camera, photo album and a web picker. Each choice
 * launches the matching activity for result with one of the request codes below, so the host's
 * result handler tells the sources apart by code. When the device has no camera, the camera row
 * and its separator are hidden and the popover shrinks to fit. Camera shots go to the fixed file
 * returned by getCameraOutputFile.
 */
package com.alvovan.lib.views.popovers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.ImageFromWebActivity;
import com.alvovan.lib.utils.AppUtils;

import java.io.File;

public class ImportImagePopover {

    public static final int CAMERA_REQUEST = 1888;
    public static final int GALLERY_REQUEST = 1889;
    public static final int WEB_REQUEST = 1890;

    public static PopoverView showPopover(BaseActivity activity, ViewGroup viewGroup, View rect, int animationIn, int animationOut) {
        PackageManager pm = activity.getPackageManager();
        // Remove any previous camera output
        ImportImagePopover.getCameraOutputFile().delete();
        // Either a back or a front camera counts. The height is 208 dp with the camera row and 152
        // dp without it.
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        final PopoverView popoverView = new PopoverView(activity, R.layout.import_image_popover_layout);
        popoverView.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(180, activity.getResources()), (int) AppUtils.convertDpToPixel(hasCamera ? 208 : 152, activity.getResources())));
        popoverView.showPopoverFromRectInViewGroup(viewGroup, PopoverView.getFrameForView(rect, animationIn, animationOut), 15, true,-1,-1);
        //Camera
        if (hasCamera) {
            popoverView.findViewById(R.id.camera_text_view).setOnClickListener(v -> {
                // Each option closes the popover before starting the next activity.
                popoverView.dissmissPopover(false);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // getUriForFile needs a FileProvider declared with the authority packageName +
                // ".provider". The camera app writes the picture to that file, where a result
                // handler can read it through getCameraOutputFile.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", ImportImagePopover.getCameraOutputFile()));
                activity.startActivityForResult(intent, CAMERA_REQUEST);
            });
        } else {
            popoverView.findViewById(R.id.camera_text_view).setVisibility(View.GONE);
            popoverView.findViewById(R.id.camera_separator_view).setVisibility(View.GONE);
        }

        //Album
        popoverView.findViewById(R.id.album_text_view).setOnClickListener(v -> {
            popoverView.dissmissPopover(false);
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            //Searching for images
            galleryIntent.setType("image/*");
            activity.startActivityForResult(galleryIntent, GALLERY_REQUEST);
        });

        //Web
        popoverView.findViewById(R.id.web_text_view).setOnClickListener(v -> {
            popoverView.dissmissPopover(false);
            Intent intent = new Intent(activity, ImageFromWebActivity.class);
            activity.startActivityForResult(intent, WEB_REQUEST);
        });

        return popoverView;
    }

    /**
     * Each call returns a new File with the same fixed name in external storage, so the deletion
     * in showPopover and the camera output refer to one path.
     */
    public static File getCameraOutputFile() {
        return new File(Environment.getExternalStorageDirectory(), "alvovan.jpg");
    }
}
