/*
 * Shows a user's profile in a dialog-style activity: name, bio, blurred cover, avatar, tabbed
 * lists and one action button that follows, unfollows or logs out. Callers launch it through the
 * static startActivityForResult overloads with either a parcelled User or a profile id, and the
 * intent carries an IS_ME flag checked against the logged-in account. onCreate fills the views at
 * once when a User was passed, while onResume always rebuilds the tab pager and fetches the
 * profile; the fetch fills the views only in the id-only case, then sets follow counts and the
 * button state. The action field holds what the next button click does, and both the fetch and
 * each click update it. On destroy, an edited bio of the current account is stored locally and
 * posted to the server.
 */
package it.alvovan.market.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.listeners.DownloadAccessListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.FallbackImages;
import com.alvovan.lib.utils.FollowButtonUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.StringUtils;
import com.alvovan.lib.views.DirectionalCropImage;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.adapters.ProfileTabsAdapter;
import it.alvovan.market.entities.ShouldToReloadEvent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetailsActivity extends BaseDialogActivity {

    private static final String IS_ME = "IS_ME";
    private static final String PROFILE_ID = "PROFILE_ID";
    private static final String TAG = ProfileDetailsActivity.class.getSimpleName();

    /**
     * Extra key for a parcelled User; when present, onCreate fills the views without waiting for
     * the network.
     */
    public static final String PROFILE_OBJ = "PROFILE_OBJ";

    private Button actionButton;
    private AutoCompleteTextView bioText;
    private TextView userName;
    private User mUser;
    private Uri mCropImageUri;
    private ProfileTabsAdapter mTabsPagerAdapter;
    /**
     * Set in onCreate from isCurrentAccount(profileId); decides the logout button, the editable
     * bio and whether onDestroy saves the bio.
     */
    private boolean mIsCurrentAccount;

    /**
     * Launches for a known User. A null user gives a null id, so IS_ME is false.
     */
    public static void startActivityForResult(Context context, User user) {
        Intent intent = getIntent(context);
        intent.putExtra(PROFILE_OBJ, user);
        intent.putExtra(IS_ME, isMe(user  != null ? String.valueOf(user.getUserPk()) : null));
        startActivityForResult(context, intent);
    }

    /**
     * Compares as strings: the account's pk goes through String.valueOf and is matched to the
     * given id, e.g. pk 42 matches "42" but not "042". Returns false when no account is logged in
     * or the id is null.
     */
    private static boolean isMe(String user_pk) {
        Account currentAccount = LoginManager.getInstance().getCurrentAccount();
        if (currentAccount != null) {
            String currentAccountUserPK = String.valueOf(LoginManager.getInstance().getCurrentAccount().getUser_pk());

            return (currentAccountUserPK != null) && (currentAccountUserPK.equals(user_pk));
        } else {
            return false;
        }
    }

    private String profileId;
    private ButtonAction action;

    /**
     * Only an Activity can receive the result (request code BLURRING_DIALOG_ACTIVITY). Any other
     * context just logs and opens nothing, and a null context does nothing at all.
     */
    private static void startActivityForResult(Context context, Intent intent) {
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, BLURRING_DIALOG_ACTIVITY);
            } else {
                Log.e(TAG, "startActivityForResult: Context is not an activity");
            }
        }
    }

    /**
     * Launches with only an id, so the views stay empty until getProfile's response arrives.
     */
    public static void startActivityForResult(Context context, String profileId) {
        Intent intent = getIntent(context);
        intent.putExtra(PROFILE_ID, profileId);
        intent.putExtra(IS_ME, isMe(profileId));
        startActivityForResult(context, intent);
    }

    @NonNull
    private static Intent getIntent(Context context) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            intent.putExtra(BaseMonetizationActivity.BLUR_REQUEST_INTENT, true);
        }
        return intent;
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MarketMainActivity.class;
    }

    /**
     * Builds a new ProfileTabsAdapter for profileId on each call. It runs from onResume and again
     * from loadViewsOnContentReceived, and getProfile later writes follow counts into whichever
     * adapter is current. IS_ME picks the empty-tab placeholders, and an offscreen limit of 3
     * keeps neighbouring tab fragments alive while swiping.
     */
    private void setPageAdapter() {
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabsPagerAdapter = new ProfileTabsAdapter(getSupportFragmentManager(), profileId);
        mTabsPagerAdapter.setEmptyTabPlaceholders(getIntent().getBooleanExtra(IS_ME, false));
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mTabsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onDestroy() {
        // Only the current account's own profile with a launch User saves the bio. When launched
        // with just an id, mUser stays null and nothing is saved. The text is compared with the
        // launch User's bio, so an unchanged bio sends nothing.
        if (mIsCurrentAccount && mUser != null) {
            // save user.bio changes
            String bio = bioText.getText().toString();

            if ((LoginManager.getInstance().getCurrentAccount() != null) && !bio.equals(mUser.getBio())) {
                // The stored account is updated before the server call, so local state holds the
                // new bio whatever the request returns.
                Account currentAccount = LoginManager.getInstance().getCurrentAccount();
                currentAccount.setBio(bio);
                LoginManager.getInstance().setCurrentAccount(currentAccount);

                RequestsManager.getInstance().postProfileBio(profileId, bio, getRequestListener());
            }
        }

        bioText.setText(null);

        super.onDestroy();
    }

    /**
     * Hidden in onCreate and shown by setViewsOnContentLoaded, which looks up the same view id.
     * The touch handlers switch its movement on and off.
     */
    private MyCoordinatorLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        userName = (TextView) findViewById(R.id.user_name);
        bioText = (AutoCompleteTextView) findViewById(R.id.bio_text);
        actionButton = (Button) findViewById(R.id.action_button);
        progressContainer = findViewById(R.id.market_progress_bar);

        ImageView closeButton = (ImageView) findViewById(R.id.profileCloseBtn);
        layout = (MyCoordinatorLayout) findViewById(R.id.main_content);
        // Kept GONE until the views are filled, so an id-only launch shows no profile content
        // until the fetch returns.
        layout.setVisibility(View.GONE);

        findViewById(R.id.mask_image).setOnTouchListener(getOnTouchListener());

        // A parcelled User takes priority over a plain id. Its pk becomes profileId, so the later
        // fetch and the tab adapter use the same id.
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable(PROFILE_OBJ) != null) {
            mUser = getIntent().getExtras().getParcelable(PROFILE_OBJ);
            profileId = String.valueOf(mUser.getUserPk());
            loadViewsOnContentReceived(mUser, Glide.with(AlvoVanApplication.getAppContext()));
        } else if (getIntent().getExtras() != null && getIntent().hasExtra(PROFILE_ID)) {
            profileId = getIntent().getExtras().getString(PROFILE_ID);
        } else {
            Log.e(TAG, "onCreate: ProfileDetailsActivity received no profileId");
            // finish() does not leave this method, so the rest of onCreate still runs with a null
            // profileId.
            finish();
        }

        // Runs before mIsCurrentAccount is set, so this first call cannot return LOGOUT. The
        // enabled-bio branch repeats the call once the flag is known.
        action = setActionButtonProperties(actionButton, false);

        mIsCurrentAccount = isCurrentAccount(profileId);
        // The bio is editable only on one's own profile while logged in. Other profiles get a
        // placeholder hint and a disabled field, and logged-out users also lose the action button.
        boolean bioTextEnabled = mIsCurrentAccount && LoginManager.getInstance().isLoggedIn();
        if (bioTextEnabled) {
            bioText.setHint(R.string.say_something_about_yourself);
            action = setActionButtonProperties(actionButton, false);
        } else {
            bioText.setHint(R.string.profile_bio_placeholder);
            bioText.setEnabled(false);
            if (!LoginManager.getInstance().isLoggedIn()) {
                actionButton.setVisibility(View.INVISIBLE);
            }
        }
        // The click reads the action field at click time, so it follows the latest fetch or click.
        actionButton.setOnClickListener(v -> handleActionClick(profileId));

        closeButton.setOnClickListener(v -> finish());
    }

    @NonNull
    private View.OnTouchListener getOnTouchListener() {
        // Attached to the mask image. A press stops the coordinator layout's movement and a
        // release restores it. The event is still passed to the view, and false is returned so it
        // is not treated as consumed.
        return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    layout.setMovementEnabled(false); // Disable touch on transparent view
                    break;
                case MotionEvent.ACTION_UP:
                    layout.setMovementEnabled(true); // Enable touch on transparent view
                    break;

                default:
                    break;
            }
            v.onTouchEvent(event);
            return false;
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        setPageAdapter();

        // Runs on each resume, so returning to the screen rebuilds the tabs and refetches.
        // isUserLoaded is true only when a User came with the intent.
        getProfile(mUser != null, Glide.with(AlvoVanApplication.getAppContext()));
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Re-enables movement on every release anywhere in the activity, including releases
        // outside the mask image that its listener never sees.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            layout.setMovementEnabled(true); // Enable touch on transparent view
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(null); // keep the toolbar without a title
    }

    /**
     * Sets the button's look and returns the matching ButtonAction, checked in order: logged out
     * gives a hidden follow button (FOLLOW), own profile gives LOGOUT, followed gives UNFOLLOW,
     * otherwise FOLLOW. Callers store the result in action so clicks match the label, and
     * mIsCurrentAccount must already be set.
     */
    private ButtonAction setActionButtonProperties(TextView textView, boolean isFollowed) {
        if (!LoginManager.getInstance().isLoggedIn()) {
            textView.setVisibility(View.INVISIBLE);

            FollowButtonUtils.setFollowButton(textView);
            return ButtonAction.FOLLOW;
        }
        if (mIsCurrentAccount) {
            FollowButtonUtils.setLogoutButton(textView);
            return ButtonAction.LOGOUT;
        }
        if (isFollowed) {
            FollowButtonUtils.setUnfollowButton(textView);
            return ButtonAction.UNFOLLOW;
        }
        FollowButtonUtils.setFollowButton(textView);
        return ButtonAction.FOLLOW;
    }

    private void getProfile(boolean isUserLoaded, final RequestManager mRequestManager) {
        // GETs the profile API URL for profileId with no params. The response string is parsed as
        // JSON and its "data" field is mapped to Profile with Gson. A missing key throws
        // JSONException, which is only printed, and server errors are only logged.
        String url = ServerApiManager.getProfileApiURL(profileId);
        HashMap<String, String> params = new HashMap<>();
        RequestsManager.getInstance().getRequest(url, false, params, null, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                try {
                    final JSONObject jsonObject = new JSONObject((String) response);
                    String content = jsonObject.getString("data");
                    Gson gson = new Gson();
                    final Profile profile = gson.fromJson(content, Profile.class);

                    if (!isUserLoaded) { // started with a profile id only, so the views are still empty
                        loadViewsOnContentReceived(profile, mRequestManager);
                    }

                    // Relies on the adapter from setPageAdapter, which onResume runs before
                    // starting this request.
                    mTabsPagerAdapter.setFollowTabsTitles(profile.getFollowedCount(), profile.getFollowingCount());

                    // The server's follow state replaces the provisional FOLLOW set in onCreate.
                    action = setActionButtonProperties(actionButton, profile.isFollowed());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ServerError error) {
                Log.e(TAG, getResources().getString(R.string.something_went_wrong) + " " + error.getMessage());
            }
        });
    }

    /**
     * Takes a User, and the fetch passes a Profile here, so Profile is a User. Rebuilds the
     * adapter, then fills name, bio, blurred cover and avatar, and finally reveals the content and
     * hides the progress bar.
     */
    private void loadViewsOnContentReceived(User user, RequestManager mRequestManager) {
        setPageAdapter();
        userName.setText(String.format("%s %s", StringUtils.nameCapInitials(user.getFirstName()), StringUtils.nameCapInitials(user.getLastName())));
        bioText.setText(user.getBio());
        final DirectionalCropImage iv_bg_user = (DirectionalCropImage) findViewById(R.id.bg_user);
        loadAndBlurImage(mRequestManager, iv_bg_user, user.getCoverPhoto());
        iv_bg_user.setOffset(0, 1);
        final ImageView iv_avatar = (ImageView) findViewById(R.id.icon_user);
        mRequestManager.load(user.getPicture()).apply(FallbackImages.getIconFallback()).into(iv_avatar);
        setViewsOnContentLoaded();
    }

    private void loadAndBlurImage(RequestManager mRequestManager, ImageView iv_bg_user, String path) {
        // Blur options take 30 and 10 plus a translucent white overlay (alpha 40 of 255). One
        // color resource serves as placeholder, error and null-path fallback, so the background is
        // never left blank.
        mRequestManager.load(path).apply(FallbackImages.getBlurOptions(30, 10,
                Color.argb(40, 255, 255, 255)).placeholder(R.color.blueAlvoVan).error(R.color.blueAlvoVan).fallback(R.color.blueAlvoVan)).into(iv_bg_user);
    }

    /**
     * FOLLOW and UNFOLLOW flip the button and the action locally without waiting for the server.
     * LOGOUT shows progress, sets result 1745 for the launching activity, fires the internal
     * logout deep link and closes.
     */
    private void handleActionClick(String id) {
        switch (action) {
            case FOLLOW:
                FollowButtonUtils.setUnfollowButton(actionButton);
                action = ButtonAction.UNFOLLOW;
                RequestsManager.getInstance().followRequest(getRequestListener(), id);
                break;
            case UNFOLLOW:
                RequestsManager.getInstance().unFollowRequest(getRequestListener(), id);
                FollowButtonUtils.setFollowButton(actionButton);
                action = ButtonAction.FOLLOW;
                break;
            case LOGOUT:
                showProgressBar();
                setResult(1745);
                DeepLinksManager.getInstance().handleLink(this, "it.alvovan://logout/", DeepLinkType.INTERNAL);
                finish();
                break;
        }
    }


    @NonNull
    private RequestListener getRequestListener() {
        return new RequestListener() {
            @Override
            public void onRequestSucceed(Object result) {
                if (result != null) {
                    Log.d(TAG, "onRequestSucceed: " + result.toString());
                    EventBus.getDefault().post(new ShouldToReloadEvent());
                }
            }

            @Override
            public void onError(ServerError error) {

            }
        };
    }

    private void setViewsOnContentLoaded() {
        final View mainContent = findViewById(R.id.main_content);
        mainContent.setVisibility(View.VISIBLE);
        hideProgressBar();
    }

    /**
     * Logged-out callers get result 1744 and the activity closes. An already downloaded game,
     * looked up by store pk, starts at once. Otherwise the download is requested with progress
     * shown: allowance plays the stored path (empty if the entity is missing), and denial starts
     * the premium subscription for apple_product_id if still logged in.
     */
    public void playGame(final String game_store_pk, final String apple_product_id) {
        if (LoginManager.getInstance().isLoggedIn()) {
            Game downloadedItemByStorePK = Repository.getInstance().getDownloadedItemByStorePK(game_store_pk);
            if (downloadedItemByStorePK == null) {
                showProgressBar();
                PlayForeverManager.getInstance().downloadGameEntity(game_store_pk, new DownloadAccessListener() {
                    @Override
                    public void onAllowed() {
                        hideProgressBar();
                        LogUtils.log("allowed");
                        Game entity = PlayForeverManager.getInstance().getGameByStorePK(game_store_pk);
                        String path = "";
                        if (entity != null) {
                            path = entity.getPath();
                        }

                        goFastPlay(path, game_store_pk);
                    }

                    @Override
                    public void onDenied(String message) {
                        hideProgressBar();

                        if (LoginManager.getInstance().isLoggedIn()) {
                            initiatePremiumGameSubscription(apple_product_id, false); }
                    }
                });
            } else {
                goFastPlay(downloadedItemByStorePK.getPath(), game_store_pk);
            }
        } else {
            setResult(1744);
            finish();
        }
    }

    /**
     * Request code 1 ties the play activity to onActivityResult, which may launch it again.
     */
    private void goFastPlay(String path, String game_store_pk) {
         Intent intent = new Intent(this, MarketPlayGameActivity.class);
         intent.putExtra("GAME_PATH", path);
         intent.putExtra("game_store_pk", game_store_pk);

         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(intent, 1);
    }

    /**
     * Same intent as goFastPlay's but without the store pk extra; onActivityResult uses it for
     * relaunches.
     */
    private Intent buildPlayIntent(String path) {
        Intent intent = new Intent(this, MarketPlayGameActivity.class);
        intent.putExtra("GAME_PATH", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // A play session that returns OK with a non-empty GAME_PATH starts another session for
        // that path under the same request code.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String gamePath = result.getStringExtra("GAME_PATH");

            if (!TextUtils.isEmpty(gamePath)) {
                Intent intent = buildPlayIntent(gamePath);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public ViewGroup parentView() {
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 201:
                // Only request code 201 is handled. Cropping starts when the first permission was
                // granted and an image URI is pending.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
                break;
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // Crops to at most 500x500 and shrinks larger results to fit inside that box. The result
        // comes back to this activity.
        CropImage.activity(imageUri).setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE).start(this);
    }

    private boolean isCurrentAccount(String id) {
        // The profile counts as the user's own when the follow button would not be shown for this
        // id. This is a different test from the static isMe behind IS_ME.
        return !FollowButtonUtils.isFollowButtonVisible(id);
    }

    /**
     * What a click on the action button does next.
     */
    enum ButtonAction {
        LOGOUT, FOLLOW, UNFOLLOW
    }
}
