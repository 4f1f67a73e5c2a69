/*
 * Shows any screen as a dialog over a blurred background, picks an orientation by screen size, and
 * turns a tap outside the dialog into a result that closes it. Each setContentView overload
 * inflates dialog_base_layout and puts the caller's content into its content_container frame. It
 * then installs that wrapper and blurs the stored background image into the background view. The
 * result codes LOGIN_REQUIRED and CLOSE_ALL_DIALOGS, when a child dialog returns them, are passed
 * on as this activity's own result before it finishes, so a stack of dialogs closes one level at a
 * time. openCourse starts a course and toggles the shared progressContainer.
 */
package it.alvovan.market.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import java.io.File;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.repository.model.Course;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.market.R;

public class BaseDialogActivity extends BaseMonetizationActivity {
    /**
     * Request code that subclasses' static launchers pass to startActivityForResult.
     */
    public static final int BLURRING_DIALOG_ACTIVITY = 1743;
    public static final int LOGIN_REQUIRED = 1744;
    /**
     * Result code sent when the user taps outside the dialog; onActivityResult passes it on so
     * every dialog beneath also closes.
     */
    protected static final int CLOSE_ALL_DIALOGS = 1745;
    /**
     * Stays null unless a subclass assigns it, and while null showProgressBar and hideProgressBar
     * do nothing.
     */
    protected View progressContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Tablets are kept in landscape, other devices in portrait
        int screenLayout = getResources().getConfiguration().screenLayout;

        // Large and extra-large screen layouts get sensor-based landscape; every other size gets
        // sensor-based portrait. The orientation is requested before super.onCreate runs the base
        // class setup.
        if (AppUtils.isLargeScreen(screenLayout) || AppUtils.isExtraLargeScreen(screenLayout)) {
            //landscape (sensor based) for tablets
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            //portrait (sensor based) for other devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        //disable close activity when touch outside
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode holds one value, so at most one of these two checks matches; any other result
        // code leaves this dialog open.
        if (resultCode == LOGIN_REQUIRED) {
            closeActivityWithCode(LOGIN_REQUIRED, data);
        }
        if (resultCode == CLOSE_ALL_DIALOGS) {
            closeActivityWithCode(CLOSE_ALL_DIALOGS, data);
        }
    }

    @Override
    protected boolean isBlurrable() {
        return false;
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
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so super.setContentView(View) sizes the wrapper to fill the
        // window.
        ConstraintLayout mainLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.dialog_base_layout, null);
        FrameLayout emptyFrame = mainLayout.findViewById(R.id.content_container);

        // attachToRoot is true, so the caller's layout goes straight into the content frame
        // instead of being returned detached.
        getLayoutInflater().inflate(layoutResID, emptyFrame, true);
        super.setContentView(mainLayout);

        // The background is looked up only after super.setContentView, because findViewById
        // searches the installed content view, which does not hold the wrapper before that call.
        File backgroundFile = loadImageFromStorage();
        ImageView view = findViewById(R.id.background);
        blurImage(backgroundFile, view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ConstraintLayout mainLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.dialog_base_layout, null);
        FrameLayout emptyFrame = mainLayout.findViewById(R.id.content_container);

        // The caller's view sits inside the frame, so the frame's bounds are what
        // dispatchTouchEvent treats as the dialog.
        emptyFrame.addView(view, params);
        // The params are applied only to the caller's view in the frame; the wrapper fills the window.
        super.setContentView(mainLayout);

        File backgroundFile = loadImageFromStorage();
        ImageView imageView = findViewById(R.id.background);
        blurImage(backgroundFile, imageView);
    }

    @Override
    public void setContentView(View view) {
        ConstraintLayout mainLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.dialog_base_layout, null);
        FrameLayout emptyFrame = (FrameLayout) mainLayout.findViewById(R.id.content_container);
        emptyFrame.addView(view);
        super.setContentView(mainLayout);

        File backgroundFile = loadImageFromStorage();
        ImageView imageView = findViewById(R.id.background);
        blurImage(backgroundFile, imageView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Needs a setContentView call first, because content_container exists only inside the
        // wrapper layout.
        Rect dialogBounds = new Rect();
        findViewById(R.id.content_container).getHitRect(dialogBounds);

        // Only a press (ACTION_DOWN) outside the frame's hit rectangle closes the dialog, and the
        // event is consumed. For example, with the frame at (100,200)-(900,1400), a press at
        // (50,300) closes it while a press at (500,800) is dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            closeActivityWithCode(CLOSE_ALL_DIALOGS, null);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The result is set before finish so the caller's onActivityResult receives this code and
     * data. Data is null when an outside tap closes the dialog.
     */
    private void closeActivityWithCode(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void handleOpenPrefCourse(String pref_course) {
        openCourse(pref_course);
    }

    /**
     * initCourse reports back through the listener. onGameStart launches the course player with
     * the chosen game, and onGetPlayNext shows progress and asks the course to play the package
     * from the last played index. onDownloadFinished hides the progress again.
     */
    public void openCourse(String course_id) {
        final Course course = new Course();
        course.initCourse(course_id, new Course.CourseGameListener() {

            @Override
            public void onGameStart(Game game) {
                startPlayCourseActivity(course, game, null);
            }

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadFinished(String package_name) {
                hideProgressBar();
            }

            @Override
            public void onGetPlayNext(String package_name, int lastPlayedIndex) {
                showProgressBar();
                // The index is passed as its decimal text, so 3 becomes "3".
                course.playCourse(package_name, String.valueOf(lastPlayedIndex), course_id);
            }
        });
    }

    protected void hideProgressBar() {
        if (progressContainer != null)
            progressContainer.setVisibility(View.GONE);
    }

    protected void showProgressBar() {
        if (progressContainer != null)
            progressContainer.setVisibility(View.VISIBLE);
    }
}
