package it.alvovan.market.activities;

import android.content.pm.ActivityInfo;
import java.io.File;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.BaseMonetizationActivity;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;
import it.alvovan.market.views.onboarding.OnBoardingScreen;

public class OnBoardingActivity extends BaseMonetizationActivity {

    ImageView background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Background is the stored image, blurred like the dialog activities' background.
        this.setContentView(R.layout.onboarding_activity_view);

        background = findViewById(R.id.background);
        File bitmap = loadImageFromStorage();
        blurImage(bitmap, background);

        OnBoardingController.getInstance().createOnBoardingView(this);

        // Orientation is set after the content, from the isTablet resource. It is fixed landscape
        // or portrait, not sensor-based.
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
        // Runs before super.finish, so the controller is notified whatever path calls finish.
        OnBoardingController.getInstance().doOnFinish();
        super.finish();
    }

    public void setCurrentItem(int index) {
        // The page index maps to a fragment through OnBoardingScreen.valueOf.
        Fragment frament = OnBoardingScreen.valueOf(index);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fadein_long, R.anim.fadeout_long)
                .replace(R.id.fragment, frament)
                .commitAllowingStateLoss();
    }
}
