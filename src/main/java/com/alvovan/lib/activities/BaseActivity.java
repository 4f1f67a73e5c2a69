/*
 * Provides the shared base for the library's activities. In onCreate it sets a full-screen
 * immersive window, loads a bold typeface from assets and passes any incoming intent URI to the
 * deep-link manager. Stored offline game results are posted each time the activity starts. While
 * resumed, it listens for a local "connectivity_change" broadcast and shows a no-internet popup
 * when the requests manager reports no connection. mActive follows onStart/onStop and paused
 * follows onResume/onPause; on destroy it walks the subclass-supplied parentView tree to drop
 * drawables and child views.
 */
package com.alvovan.lib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.popups.NoInternetPopup;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public abstract class BaseActivity extends GoogleSignInSupportFragmentActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    // Null until registerEventBus runs; it holds the default EventBus only while this activity is
    // registered with it.
    protected EventBus mEventBus;
    protected boolean mActive = false;
    protected Typeface boldTypeface;
    protected boolean paused = false;

    // Reacts only to lost connectivity; a true value does nothing, so the popup is not dismissed
    // from here.
    final void setInternetConnected(boolean isConnected) {
        if (!isConnected) {
            NoInternetPopup.showPopup(this);
        }
    }

    // Registers lazily, so callers get a registered bus without a separate registerEventBus call.
    protected EventBus getEventBus() {
        registerEventBus();
        return mEventBus;
    }

    public void registerEventBus() {
        // Registration happens only while no bus is held; once mEventBus is set, later calls
        // return at once even if the activity was unregistered elsewhere.
        if (mEventBus == null) {
            mEventBus = EventBus.getDefault();
            if (!mEventBus.isRegistered(this)) {
                mEventBus.register(this);
            }
        }
    }

    // Clearing the field after unregistering lets a later registerEventBus register again.
    protected void releaseEventBus() {
        if (mEventBus != null) {
            if (mEventBus.isRegistered(this)) mEventBus.unregister(this);
            mEventBus = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = newBase;
        // The Calligraphy wrapper is applied only when AppUtils.isThomasApp returns true;
        // otherwise the base context is passed through unchanged.
        if (AppUtils.isThomasApp(context)) {
            context = CalligraphyContextWrapper.wrap(newBase);
        }
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Loaded from the asset named font.ttf on each onCreate, so every activity instance
        // creates its own Typeface.
        boldTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");

        // Runs before setFullScreen; only intents that carry a data URI reach the deep-link
        // manager, and they are handled as EXTERNAL links.
        handleDeepLink(getIntent());

        setFullScreen();
    }

    private void handleDeepLink(Intent receivedIntent) {
        if (receivedIntent == null) {
            return;
        }

        final Uri data = receivedIntent.getData();
        if (data == null) {
            return;
        }

        Log.i(TAG, "intent : " + receivedIntent);
        DeepLinksManager.getInstance().handleLink(this, receivedIntent, data.toString(), DeepLinkType.EXTERNAL);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mActive = true;
        ComplexPreferences prefs = ComplexPreferences.getInstance();
        // When the preferences instance is null, offline results are not posted on this start;
        // otherwise they are posted on every start.
        if (prefs != null) {
            PostGameResultHandler.newInstance(prefs).postOfflineResults();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mActive = false;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // parentView is supplied by the subclass and may be null, which unbindDrawables ignores.
        unbindDrawables(parentView());
        mActive = false;
    }

    // Recursively clears images and backgrounds, then removes children, so the view tree no longer
    // holds drawables after destroy. A StickerImage returns before anything is cleared, including
    // its background.
    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view instanceof ImageView) {
            if (view instanceof StickerImage) return;
            ImageView imgView = ((ImageView) view);
            imgView.setImageDrawable(null);
            imgView.setBackgroundDrawable(null);
        }
        // Detaching the callback before dropping the background stops the drawable from pointing
        // back at this view.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        view.setBackgroundDrawable(null);
        // AdapterView is excluded because its removeAllViews throws UnsupportedOperationException,
        // so its children are neither traversed nor removed; any other ViewGroup that throws is
        // caught below.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected abstract Class<? extends BaseMainActivity> getMainActivityClass();

    protected void launchMainActivity() {
        launchMainActivity(new Bundle());
    }

    // The bundle's extras are copied into the intent; the no-argument overload passes an empty
    // bundle.
    protected void launchMainActivity(Bundle bundle) {
        Intent intent = new Intent(this, getMainActivityClass());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause and registered after super.onResume, so the receiver
        // runs only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkChangeReceiver);
        super.onPause();

        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkChangeReceiver, new IntentFilter("connectivity_change"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean isActive() {
        return mActive;
    }

    public abstract ViewGroup parentView();

    // Applies the flags once, then re-applies them whenever the system reports that the fullscreen
    // bit was cleared, for example after the user swipes the bars back in.
    public void setFullScreen() {
        final int flags = getFlags();

        getWindow().getDecorView().setSystemUiVisibility(flags);
        UiHelper.hideNavigationBarAndEnableFullscreen(this);

        final View decorView = getWindow().getDecorView();
        final BaseActivity activity = this;
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Example: if visibility becomes 0 after a swipe, 0 AND SYSTEM_UI_FLAG_FULLSCREEN
                // is 0, so the flags are restored; if the fullscreen bit is still set, nothing
                // happens.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                    UiHelper.hideNavigationBarAndEnableFullscreen(activity);
                }
            }
        });
    }

    // Builds the flags by API level. From Jelly Bean, the content is laid out behind hidden status
    // and navigation bars; earlier versions only hide the navigation bar. From KitKat, sticky
    // immersive mode is added so the bars hide again on their own.
    private int getFlags() {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        return flags;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a fixed entry into the state before the superclass saves its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    // Created with the activity; it is registered only between onResume and onPause.
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The result is applied on the main thread by posting to a Handler bound to the main
            // looper.
            Handler löper = new Handler(Looper.getMainLooper());

            löper.post(() -> setInternetConnected(RequestsManager.getInstance().isConnectedToInternet()));
        }
    };
}
