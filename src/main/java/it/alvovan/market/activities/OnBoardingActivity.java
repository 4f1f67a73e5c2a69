/*
 * Hosts the onboarding screens over a blurred background. The OnBoardingController singleton
 * builds the view in onCreate and is told in finish, and setCurrentItem fades in the fragment for
 * a screen index. A picked photo is sent to the cropper, and the cropped image's Uri is broadcast
 * as a CropImageNotification.
 */
package it.alvovan.market.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import java.io.File;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.notifications.core.CropImageNotification;
import com.alvovan.lib.notifications.core.NotificationManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;
import it.alvovan.market.views.onboarding.OnBoardingScreen;

public class OnBoardingActivity extends BaseMonetizationActivity {

    /**
     * Set in onCreate once the layout is installed.
     */
    ImageView background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.onboarding_activity_view);

        background = findViewById(R.id.background);
        File backgroundFile = loadImageFromStorage();
        // Runs after setContentView, since the background view exists only once the layout is
        // installed.
        blurImage(backgroundFile, background);

        OnBoardingController.getInstance().createOnBoardingView(this);

        // Uses a fixed landscape or portrait orientation chosen by the isTablet resource, unlike
        // the sensor-based choice in BaseDialogActivity.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return null;
    }

    @Override
    public ViewGroup parentView() {
        return null;
    }

    @Override
    public void finish() {
        // Every finish of this activity tells the controller first, whether the call comes from
        // the activity or from elsewhere.
        OnBoardingController.getInstance().doOnFinish();
        super.finish();
    }

    /**
     * The photo picked on the registration screen is cropped, then handed to that screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for both the picker and the cropper.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            Uri picked = CropImage.getPickImageResultUri(this, data);
            if (picked != null) {
                // RESIZE_INSIDE keeps the aspect ratio within 500x500, so a 2000x1000 crop comes
                // back as 500x250. The cropper is started from this activity, so its result
                // returns here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(picked).setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE).start(this);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && CropImage.getActivityResult(data) != null) {
            NotificationManager.getInstance().broadcast(new CropImageNotification(CropImage.getActivityResult(data).getUri()));
        }
    }

    public void setCurrentItem(int index) {
        // Uses commitAllowingStateLoss so a switch after the state is saved does not throw; such a
        // switch can be lost if the activity is restored.
        Fragment fragment = OnBoardingScreen.valueOf(index);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fadein_long, R.anim.fadeout_long)
                .replace(R.id.fragment, fragment)
                .commitAllowingStateLoss();
    }
}
