/*
 * Adds Google Play in-app billing, web-based offer popups and a blur overlay frame to every
 * activity that extends this class. The billing service is bound in onPostCreate. purchase() runs
 * on executor threads and launches the Play buy flow. The result comes back in onActivityResult,
 * which parses the purchase JSON and hands it to handleSuccessPurchase. That method reports the
 * purchase to the server, stores the returned permissions and posts an EventBus event chosen by
 * the developer payload, which is a ProductType name. An "already owned" answer instead pages
 * through getPurchases and replays every owned purchase through the same path. The setContentView
 * overrides wrap subclass content in a base layout that holds the blur image, and starting an
 * activity with the blur extra saves a screenshot for that image.
 */
package com.alvovan.lib.activities;

import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.enums.SubscriptionType;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.player.ProgressDatabase;
import com.alvovan.lib.player.ScoreDatabase;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PremiumStickerPurchasedEvent;
import com.alvovan.lib.purchase.events.PrivateUploadSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PurchaseErrorEvent;
import com.alvovan.lib.repository.model.Course;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.server.listeners.WeakReferenceRequestListener;
import com.alvovan.lib.utils.FallbackImages;
import com.alvovan.lib.utils.PlayCourseUtilKt;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * unblurActivity dereferences blurImage and subActivityContent, so a subclass must call one of the
 * setContentView overloads before any activity result arrives.
 */
public abstract class BaseMonetizationActivity extends BaseActivity implements IPurchasesUtilsInterface, WebViewDialog.WebviewCloseListener {

    /**
     * Root inflated from activity_base_layout; it is replaced each time setContentView is called.
     */
    protected FrameLayout mFullLayout;
    /**
     * Holds the subclass layout; onActivityResult makes it visible again through unblurActivity.
     */
    private FrameLayout subActivityContent;
    private ImageView blurImage;
    /**
     * Extra key whose presence alone, whatever its value, makes startActivity and
     * startActivityForResult save a screenshot.
     */
    public static String BLUR_REQUEST_INTENT = "BLUR_REQUEST";
    /**
     * Created lazily by getExecutorService and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * Maps a sku to the GameMetaInfo of a premium game purchase so handleSuccessPurchase can
     * attach it to its event; created in onPostCreate and nulled in onDestroy.
     */
    private HashMap<String, Object> mPayloadsContainer;

    private final String TAG = BaseMonetizationActivity.class.getSimpleName();
    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult to pick out billing
     * results.
     */
    public static final int REQUEST_CODE = 123;
    /**
     * Keys read from the Play purchase-data JSON.
     */
    private static final String PRODUCT_ID = "productId";
    private static final String PURCHASE_TOKEN = "purchaseToken";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";
    /**
     * Keys of the parameters sent in the server purchase report.
     */
    private static final String SKU = "sku";
    private static final String TOKEN = "token";
    private static final String ORDER_ID = "orderId";


    /**
     * Only ever decremented, by unblurActivity, which clamps it at zero.
     */
    private int blurRequestCount;
    private Thread subscriptionWaitThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Current runtime activity: " + this.getClass().getSimpleName());
    }

    /**
     * A cached pool adds threads as tasks need them; after releaseExecutorService a later call
     * builds a new pool.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        return mExecutorService;
    }

    private void releaseExecutorService() {
        if (mExecutorService != null) {
            // shutdownNow interrupts running purchase tasks; nulling the field lets a later call
            // create a fresh pool.
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }

    protected void cancelProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Each constant carries the Play item-type string passed to getPurchases, getBuyIntent and
     * isBillingSupported.
     */
    enum PurchaseType {
        IN_APP("inapp"),
        SUBSCRIBE("subs");

        String mPurchaseType;

        PurchaseType(String purchaseType) {

            mPurchaseType = purchaseType;
        }
    }

    /**
     * The name() of a constant is sent as the developer payload and read back with valueOf in
     * handleSuccessPurchase, so renaming a constant changes the payload.
     */
    protected enum ProductType {
        PREMIUM_GAME,
        PREMIUM_STICKER,
        PRIVATE_UPLOAD,
    }

    /**
     * Set in onServiceConnected and cleared on disconnect, so it is non-null only while the Play
     * billing service is bound.
     */
    protected IInAppBillingService mService;
    /**
     * Recorded by purchase so the already-owned branch of onActivityResult knows which item type
     * to query again.
     */
    protected PurchaseType mLastPurchasedType;
    private ProgressDialog mProgressDialog;
    private ServiceConnection mServiceConnection;

    /**
     * Reuses the existing dialog if there is one; cancelProgress drops it so the next call builds
     * a new one.
     */
    protected void showLoadingProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(getResources().getText(R.string.Loading));
        mProgressDialog.show();
    }

    /**
     * Refetches the profile behind a loading dialog; the listener is called only on success, while
     * an error cancels the dialog and shows the purchase_failed toast without notifying the
     * listener.
     */
    public void updatePermissions(final IOnPermissionsFetched listener) {
        showLoadingProgress();
        final UpdateProfileListener updateProfileListener = new UpdateProfileListener() {
            @Override
            public void onProfileFetched(int nestingLevel) {
                cancelProgress();
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void onErrorOccurred(Exception e) {
                cancelProgress();
                AlvoVanApplication.showToast(R.string.purchase_failed);
            }
        };

        ProfileFetchManager.getInstance().fetchProfile(TAG, false, false, updateProfileListener);
    }

    public interface IOnPermissionsFetched {
        void success();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // Setting the Play Store package makes the bind intent explicit, which bindService
        // requires on current Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Created here, after binding starts, so that purchaseGame can store payloads before any
        // result comes back.
        mPayloadsContainer = new HashMap<>();
    }

    /**
     * Pages through the user's owned items of one type and replays each one through
     * handleSuccessPurchase. It returns true if at least one was handled. A page that carries a
     * continuation token starts another round with that token, and an empty or missing token ends
     * the loop. A non-zero response code or any exception, for example a purchase entry without
     * developerPayload, stops paging; the items already handled stay handled.
     */
    private boolean applyToCurrentUserPurchasedItems(final PurchaseType purchaseType) {
        boolean appliedSuccessfully = false;
        String continuationToken = "";
        boolean hasNext = false;
        do {
            try {
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), purchaseType.mPurchaseType, continuationToken);
                int responseCode = ownedItems.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    hasNext = !TextUtils.isEmpty(continuationToken);
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (ownedSkus != null) {
                        for (String purchase : ownedSkus) {
                            JSONObject purchaseData = new JSONObject(purchase);
                            String sku = purchaseData.getString(PRODUCT_ID);
                            // orderId is optional in the purchase data and is sent to the server
                            // only when present.
                            String orderId = purchaseData.has(ORDER_ID) ? purchaseData.getString(ORDER_ID)
                                    : null;
                            String token = purchaseData.getString(PURCHASE_TOKEN);
                            String developerPayload = purchaseData.getString(DEVELOPER_PAYLOAD);
                            handleSuccessPurchase(developerPayload, sku, token, orderId);

                            appliedSuccessfully = true;
                        }
                    } else {
                        Log.e(TAG, "null purchaseDataList");
                    }
                } else {
                    hasNext = false;
                    // Runs on an executor thread, so the toast is posted to the UI thread.
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.could_not_get_purchases) + responseCode, Toast.LENGTH_LONG).show());
                }
            } catch (Exception ex) {
                hasNext = false;
                Log.e(TAG, "Exception during getPurchases:" + ex);
            }
        } while (hasNext);

        return appliedSuccessfully;
    }

    /**
     * Runs on an executor thread. When Play reports the item as already owned, it first tries to
     * restore owned items and returns if any were applied; otherwise it goes on to the support
     * check and the buy intent.
     */
    private void purchase(final String sku, final PurchaseType purchaseType, String developerPayload) throws RemoteException, IntentSender.SendIntentException {
        mLastPurchasedType = purchaseType;
        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku,
                purchaseType.mPurchaseType, developerPayload);
        int purchaseResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
        // 7: item already owned
        if (purchaseResponseCode == 7) {
            Log.d(TAG, "purchase: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED sku=" + sku);
            if (startAlreadyOwnedProcess(purchaseType)) {
                return;
            }
        }

        // A non-zero result means the item type is not supported; listeners get a
        // PurchaseErrorEvent instead of a buy flow.
        if (mService.isBillingSupported(3, getPackageName(), purchaseType.mPurchaseType) != 0) {
            runOnUiThread(() -> Toast.makeText(BaseMonetizationActivity.this, getString(R.string.in_app_billing_unsupported) + purchaseType.mPurchaseType, Toast.LENGTH_LONG).show());
            showFailedPurchaseMessage(getString(R.string.in_app_billing_unsupported));
            EventBus.getDefault().post(new PurchaseErrorEvent());
        } else {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // The outcome arrives in onActivityResult under REQUEST_CODE.
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
                        new Intent(), 0, 0, 0);
            }
        }
    }

    /**
     * Returns true only if at least one owned purchase of the given type was replayed.
     */
    private boolean startAlreadyOwnedProcess(PurchaseType purchaseType) {
        if (applyToCurrentUserPurchasedItems(purchaseType)) {
            return true;
        }
        return false;
    }

    /**
     * The payload is stored under the sku after purchase() returns, and handleSuccessPurchase
     * reads it back under that sku when the result comes in.
     */
    protected void purchaseGame(final String sku, final GameMetaInfo metaInfo) {

        getExecutorService().submit(() -> {
            try {
                purchase(sku, PurchaseType.SUBSCRIBE, ProductType.PREMIUM_GAME.toString());
                mPayloadsContainer.put(sku, metaInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * orderId is added only when non-null. Success is forwarded only while the activity is active,
     * but errors are always forwarded to the listener.
     */
    private void reportPurchaseInfo(String token, final String sku, String orderId,
                                    final RequestListener listener) {
        HashMap<String, String> parametersData = new HashMap<>();
        parametersData.put(TOKEN, token);
        parametersData.put(SKU, sku);
        if (orderId != null) {
            parametersData.put(ORDER_ID, orderId);
        }

        RequestsManager.getInstance().reportPurchaseInfo(ServerApiManager.getPurchaseReportUrl(),
                parametersData,
                TAG, new WeakReferenceRequestListener(this) {
                    @Override
                    public void onRequestSucceed(Object response) {
                        if (!isActive()) return;
                        Log.i(TAG, "Report Purchase Info Succeed");
                        listener.onRequestSucceed(response);
                    }

                    @Override
                    public void onError(ServerError serverError) {
                        Log.e(TAG, "Report Purchase Info failed, network error: " + serverError.getMessage());
                        listener.onError(serverError);
                    }
                });
    }

    /**
     * A sku containing "subscription" or a null sku gives SUBSCRIBE, and any other sku gives
     * IN_APP; for example "pack_subscription" gives SUBSCRIBE and "pack_one" gives IN_APP.
     */
    private PurchaseType buildPurchaseType(String sku) {
        PurchaseType result = PurchaseType.SUBSCRIBE;
        if (sku != null && !sku.contains("subscription")) {
            result = PurchaseType.IN_APP;
        }
        return result;
    }

    @Override
    public void purchaseSticker(final String sku) {
        getExecutorService().submit(() -> {
            try {
                purchase(sku, buildPurchaseType(sku), ProductType.PREMIUM_STICKER.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void purchasePrivateUploadSubscription(String sku) {
        getExecutorService().submit(() -> {
            try {
                purchase(sku, PurchaseType.SUBSCRIBE, ProductType.PRIVATE_UPLOAD.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * productType is the developer payload from Play, and it picks the event posted after the
     * server accepts the purchase.
     */
    private void handleSuccessPurchase(final String productType, final String sku, String token, String orderId) {
        String event = sku;

        if (event != null) {
            Tinalytics.track(new Events.SubscriptionStatus(SubscriptionType.Companion.getFromSku(event)));
        }

        reportPurchaseInfo(token, sku, orderId, new RequestListener() {
            @Override
            public void onRequestSucceed(Object response) {
                if (!isActive()) return;

                try {
                    // The server response is a JSON string whose "data" array holds objects with
                    // product, remaining_quantity and remaining_hours. The full list replaces the
                    // user's permissions.
                    JSONObject jsonObject = new JSONObject((String) response);
                    Log.d(TAG, "productType " + productType);
                    JSONArray array = jsonObject.getJSONArray("data");
                    List<Permission> permission = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tempObj = (JSONObject) array.get(i);
                        String product = tempObj.getString("product");
                        Integer remainingQuantity = tempObj.getInt("remaining_quantity");
                        Integer remainingHours = tempObj.getInt("remaining_hours");
                        permission.add(new Permission(product, remainingQuantity, remainingHours));
                    }
                    LoginManager.getInstance().setUserPermissions(permission);

                    Log.d(TAG, "productType " + productType);
                    // The payload must be one of the three ProductType names that the purchase
                    // methods send.
                    switch (ProductType.valueOf(productType)) {
                        case PREMIUM_GAME:
                            // The GameMetaInfo is null if no entry was stored for this sku, for
                            // example when an owned purchase is replayed.
                            GameMetaInfo gameMetaInfo = (GameMetaInfo) mPayloadsContainer.get(sku);
                            EventBus.getDefault().post(new PremiumGameSubscriptionPurchasedEvent(gameMetaInfo));
                            break;
                        case PREMIUM_STICKER:
                            EventBus.getDefault().post(new PremiumStickerPurchasedEvent(sku));
                            break;
                        case PRIVATE_UPLOAD:
                            EventBus.getDefault().post(new PrivateUploadSubscriptionPurchasedEvent());
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    showFailedPurchaseMessage(e.toString());
                }
            }

            @Override
            public void onError(ServerError serverError) {
                Log.e(TAG, "handleSuccessPurchase response network error: " + serverError.getMessage());
                showFailedPurchaseMessage(serverError.getMessage());
            }
        });
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (intent.hasExtra(BLUR_REQUEST_INTENT)) {
            this.saveToInternalStorage(getScreenshot());
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (intent.hasExtra(BLUR_REQUEST_INTENT)) {
            this.saveToInternalStorage(getScreenshot());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        FrameLayout newView = getFullLayout();
        getLayoutInflater().inflate(layoutResID, subActivityContent, true);
        super.setContentView(newView);
    }

    /**
     * Writes a JPEG at quality 0, the smallest setting, to the private "myImage" file, overwriting
     * any earlier one. A null bitmap or a write failure is caught and only printed.
     */
    private void saveToInternalStorage(final Bitmap scaledBitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOutputStream);
            try (FileOutputStream fileOutputStream = openFileOutput("myImage", Context.MODE_PRIVATE)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the File for "myImage" even if the file has never been written.
     */
    protected File loadImageFromStorage() {
        File image = null;
        try {
            image = new File(getFilesDir(), "myImage");
        } catch (Exception e) {
        }
        return image;
    }

    @Override
    public void setContentView(View view) {
        FrameLayout newView = getFullLayout();
        subActivityContent.addView(view);
        super.setContentView(newView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        FrameLayout newView = getFullLayout();
        subActivityContent.addView(view, params);
        super.setContentView(newView, params);
    }

    @NonNull
    private FrameLayout getFullLayout() {
        FrameLayout newView = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_base_layout, null);
        subActivityContent = (FrameLayout) newView.findViewById(R.id.my_content_frame);
        blurImage = (ImageView) newView.findViewById(R.id.my_blur_image);
        mFullLayout = newView;
        return newView;
    }

    /**
     * Copies the root view's drawing cache so the bitmap stays usable after the cache is disabled
     * again; returns null when no cache could be built.
     */
    protected Bitmap getScreenshot() {
        View view = getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        Bitmap bitmapCopy = null;
        if (bitmap != null) {
            bitmapCopy = Bitmap.createBitmap(bitmap);
        }
        view.setDrawingCacheEnabled(false);
        return bitmapCopy;
    }

    /**
     * Loads the file through Glide with the blur options; on error or a null source it shows a
     * white drawable with alpha 179 of 255 instead.
     */
    protected void blurImage(final File orgBitmap, ImageView imageToBlur) {
        Glide
                .with(this)
                .load(orgBitmap)
                .apply(FallbackImages
                        .getBlurOptions(30, 10, Color.argb(179, 255, 255, 255))
                        .error(new ColorDrawable(Color.argb(179, 255, 255, 255)))
                        .fallback(new ColorDrawable(Color.argb(179, 255, 255, 255)))
                ).into(imageToBlur);
    }

    /**
     * Safe to call from executor threads because the toast is posted to the UI thread.
     */
    private void showFailedPurchaseMessage(final String reason) {
        Log.e(TAG, reason);
        Logger.e(TAG, TAG + " showFailedPurchaseMessage " + reason);
        runOnUiThread(() -> Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        unblurActivity();
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE) {

            // A missing RESPONSE_CODE defaults to 0 and is therefore handled as success.
            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String orderId = null;
            // 7: item already owned, 0: ok
            if (responseCode == 7) {
                Log.i(TAG, "onActivityResult: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                startAlreadyOwnedProcess(mLastPurchasedType);
            } else if (responseCode == 0) {
                Log.i(TAG, "onActivityResult: BILLING_RESPONSE_RESULT_OK");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String purchaseToken = jo.getString(PURCHASE_TOKEN);
                    String sku = jo.getString(PRODUCT_ID);
                    String developerPayload = jo.getString(DEVELOPER_PAYLOAD);
                    if (jo.has(ORDER_ID)) {
                        orderId = jo.getString(ORDER_ID);
                    }

                    if (developerPayload != null && sku != null && purchaseToken != null) {
                        Log.i(TAG, "BILLING_RESPONSE_RESULT_OK sku=" + sku);
                        handleSuccessPurchase(developerPayload, sku, purchaseToken, orderId);
                    } else {
                        showFailedPurchaseMessage("BILLING_RESPONSE_RESULT_OK but purchase failed. payload="
                                + developerPayload
                                + " token="
                                + purchaseToken
                                + " sku="
                                + sku);
                    }
                } catch (Exception e) {
                    // Any parsing failure, including null purchase data, shows the failure toast
                    // and posts a PurchaseErrorEvent.
                    showFailedPurchaseMessage(e.getMessage());
                    getEventBus().post(new PurchaseErrorEvent());
                }
            } else {
                showFailedPurchaseMessage("Google Play purchase error: " + responseCode);
                getEventBus().post(new PurchaseErrorEvent());
            }
        }
    }

    /**
     * Looks up the dialog by the same "webviewDialog" tag that showPurchaseOfferPopup uses.
     */
    protected boolean isPurchaseOfferPopupVisible() {
        Fragment fragment = getFragmentManager().findFragmentByTag("webviewDialog");
        return fragment != null && fragment.isVisible();
    }

    /**
     * Appends with "&", so the given url must already hold a query. For example "offer?x=1"
     * becomes "offer?x=1&locale=US", plus "&noGooglePlayServices" when Play services are
     * unavailable.
     */
    protected String buildPurchaseUrl(String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        builder.append("&");
        builder.append("locale");
        builder.append("=");
        builder.append(Locale.getDefault().getCountry());

        if (!isGooglePlayServiceAvailable()) {
            builder.append("&");
            builder.append("noGooglePlayServices");
        }
        return builder.toString();
    }

    private boolean isGooglePlayServiceAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Locks the orientation by default.
     */
    private void showPurchaseOfferPopup(String url, PremiumGameInvitationWebPageInterface pageInterface) {
        showPurchaseOfferPopup(url, pageInterface, true);
    }

    /**
     * Removes any dialog already shown under the tag before showing a new one. On non-tablets with
     * lockOrientation set, it forces sensor portrait and uses the detach listener to restore the
     * orientation captured before the lock.
     */
    private void showPurchaseOfferPopup(String url, PremiumGameInvitationWebPageInterface pageInterface, boolean lockOrientation) {
        WebViewDialog webviewDialog = (WebViewDialog) getFragmentManager().findFragmentByTag("webviewDialog");

        if (webviewDialog != null) {
            getFragmentManager().beginTransaction().remove(webviewDialog).commitAllowingStateLoss();
        }

        final int requestedOrientation = getRequestedOrientation();
        webviewDialog = new WebViewDialog();
        if (lockOrientation && !getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Bundle args = new Bundle();
        args.putString("urlAddress", buildPurchaseUrl(url));
        webviewDialog.setArguments(args);
        Tinalytics.track(new Events.OfferPresented());
        webviewDialog.show(getFragmentManager(), "webviewDialog");
        webviewDialog.addJavascriptInterface(pageInterface);
        // The JavaScript interface is added and the cache cleared after show, on the new dialog
        // instance.
        webviewDialog.clearCache();

        webviewDialog.setDetachListener(() -> {
            if (lockOrientation && !getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(requestedOrientation);
            }
        });
    }

    @Override
    public void onClose() {
        //Do nothing
    }

    @Override
    public void initiatePremiumGameSubscription(String gameID) {
        initiatePremiumGameSubscription(gameID, true);
    }

    /**
     * When the activity is inactive, the request goes to waitForSubscription, which calls the
     * overload that locks orientation whatever lockOrientation was.
     */
    public void initiatePremiumGameSubscription(String gameID, boolean lockOrientation) {
        if (!isActive()) {
            waitForSubscription(gameID);
        } else {
            showPurchaseOfferPopup(ServerApiManager.getPremiumGameSubscriptionInviteUrl(gameID),
                    new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()), lockOrientation);
        }
    }

    public void initiateAllProductsSubscription() {
        showPurchaseOfferPopup(ServerApiManager.getAllProductsOfferPopupUrl(),
                new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    public void initiateSmartPlayPremiumGameSubscription(String gameID, PremiumGameInvitationWebPageInterface invitationPage) {
        showPurchaseOfferPopup(ServerApiManager.getPremiumSmartPlayGameSubscriptionInviteUrl(gameID), invitationPage);
    }

    /**
     * Interrupts any previous waiting thread before starting a new one for this game.
     */
    protected void waitForSubscription(String gameId) {
        if (subscriptionWaitThread != null) {
            subscriptionWaitThread.interrupt();
        }
        subscriptionWaitThread = new Thread(() -> waitForSubscriptionImpl(gameId));
        subscriptionWaitThread.start();
    }

    /**
     * Polls isActive every 150 ms for up to 2000 ms, which is about 14 checks. If the activity is
     * still inactive after that, it gives up silently; otherwise it shows the offer popup.
     */
    private void waitForSubscriptionImpl(String gameId) {
        long startWaitTime = System.currentTimeMillis();
        final long TIMEOUT = 2000;
        while (System.currentTimeMillis() - startWaitTime < TIMEOUT && !isActive()) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!isActive()) {
            return;
        }

        showPurchaseOfferPopup(ServerApiManager.getPremiumGameSubscriptionInviteUrl(gameId),
                new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    public void initiatePremiumStickerPurchase(String stickerID) {
        showPurchaseOfferPopup(ServerApiManager.getPremiumStickerInviteUrl(stickerID),
                new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    public void initiatePrivateUploadPurchase() {
        showPurchaseOfferPopup(ServerApiManager.getPrivateUploadInviteUrl("it.alvovan.share.private"),
                new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    public void unregisterPurchasesEventListener() {
        // Off while a dialog takes the purchase events; the dialog's release registers again.
        releaseEventBus();
    }

    public void initiatePremiumImageSearchPurchase() {
        showPurchaseOfferPopup(ServerApiManager.getPremiumProductPurchaseUrl("it.alvovan.imagesearch"),
                new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseEventBus();
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        releaseExecutorService();
        ProgressDatabase.destroyInstance();
        ScoreDatabase.destroyInstance();
        if (mPayloadsContainer != null) {
            mPayloadsContainer.clear();
        }
        mPayloadsContainer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventBus();
    }

    /**
     * A subclass returns false to leave the blur state untouched in unblurActivity.
     */
    protected boolean isBlurrable() {
        return true;
    }

    /**
     * Lowers the count of blur requests and reveals the content once it reaches zero. For example,
     * a count of 1 becomes 0 and hides the blur image, while a count of 0 becomes -1 and is
     * clamped back to 0.
     */
    protected void unblurActivity() {
        if (!isBlurrable()) {
            return;
        }
        blurRequestCount--;
        if (blurRequestCount <= 0) {
            blurRequestCount = 0;
            blurImage.setVisibility(View.INVISIBLE);
            subActivityContent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Delegates to the shared helper with this activity as the context.
     */
    public void startPlayCourseActivity(@NonNull Course course, @Nullable Game game, @Nullable String courseUnitType) {

        PlayCourseUtilKt.startPlayCourseActivity(this, course, game, courseUnitType);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Catch-all EventBus handler so the class has a subscriber method for any event type;
     * subclasses override it to react.
     */
    public void onEvent(Object event) {
        // NOP
    }

    public void handleOpenPrefCourse(String courseID) {
        // NOP
    }
}
