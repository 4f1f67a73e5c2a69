/*
 * Obtains a GCM registration id for the device, reusing a cached one from SharedPrefManager when
 * it was saved under the same app version code, and otherwise registering on a background thread
 * and reporting the id to the backend through RequestsManager. The id and the current version code
 * are written to preferences only after the backend answers with success, so a failed report
 * leaves the cached pair as it was and the next gcmRegistration call registers again. The
 * singleton keeps the context it was created with. mGcmRegistrationId is written from the worker
 * thread and read by getGcmRegistrationId, so callers may see null before gcmRegistration runs, or
 * an old value until registration ends.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.responses.StandardResponse;

public class PushManager {

    private static PushManager msInstance;
    private static final String LOG_TAG = PushManager.class.getSimpleName();
    private String mGcmRegistrationId;
    private GoogleCloudMessaging mGcm;
    private Context mContext;

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private PushManager(Context appContext) {
        mContext = appContext;
    }

    /**
     * Synchronized, so concurrent first calls create one instance; later calls ignore their
     * argument and return the existing instance.
     */
    public static synchronized PushManager init(Context appContext) {
        if (msInstance == null) {
            msInstance = new PushManager(appContext);
        }

        return msInstance;
    }

    /**
     * Creates the singleton from the application context if init was never called; this null check
     * is unlocked, but init checks again under the lock.
     */
    public static PushManager getInstance() {
        if (msInstance == null) {
            PushManager.init(AlvoVanApplication.getAppContext());
        }

        return msInstance;
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable code is logged and shown as a toast, and
     * any other code finishes the given activity; both of these paths return false.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e(LOG_TAG, "Error: " + mContext.getResources().getString(R.string.googlePlayServicesError) + "Result Code: " + resultCode);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.googlePlayServicesError), Toast.LENGTH_SHORT).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers only when no usable cached id exists; otherwise the field keeps the cached id.
     * Registration is asynchronous, so this returns before any new id is known.
     */
    public void gcmRegistration(final String userId) {
        mGcm = GoogleCloudMessaging.getInstance(mContext);
        mGcmRegistrationId = getGcmRegistrationIdFromGcmServer();
        if (mGcmRegistrationId.isEmpty()) {
            registerInBackground(userId);
        }
    }

    /**
     * Reads only local preferences: returns "" when no id is stored or when the stored version
     * code differs from the installed one. For example, stored 12 and installed 13 give "", which
     * forces a fresh registration after an app update.
     */
    private String getGcmRegistrationIdFromGcmServer() {
        String registrationId = SharedPrefManager.getInstance().getString(sharedPrefKey.GCM_REGISTRATION_ID.getValue());
        if (registrationId.isEmpty()) {
            Log.e(LOG_TAG, mContext.getResources().getString(R.string.gcmRegistrationIdNotFoundError));
            return "";
        }
        int registeredVersion = SharedPrefManager.getInstance().getInt(sharedPrefKey.APP_VERSION.getValue());
        int currentVersion = getAppVersion();

        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; the checked lookup failure is rethrown as a
     * RuntimeException, so callers need no handler.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Each call starts a new thread for the blocking register call. Any exception from registering
     * or reporting is logged and swallowed, and the field keeps its old value if register itself
     * threw.
     */
    private void registerInBackground(final String userId) {
        Thread thrdInstallPush = new Thread(() -> {

            try {
                if (mGcm == null) {
                    mGcm = GoogleCloudMessaging.getInstance(mContext);
                }
                mGcmRegistrationId = mGcm.register("YOUR_GCM_SENDER_ID");

                String msg = mContext.getString(R.string.device_registered_gcm_registration_id_) + mGcmRegistrationId;
                Log.d(LOG_TAG, msg);

                // The report runs on this same worker thread and reads the id just assigned to the
                // field.
                sendRegistrationIdToBackend(userId);//send the GCM registration id to my server

            } catch (Exception ex) {
                String msg = "Error :" + ex.getMessage();
                Log.e(LOG_TAG, "Error getting Registered ID from Google: " + msg);
            }
        });
        thrdInstallPush.start();
    }

    /**
     * Takes the id from the field, not a parameter, so it must run after the assignment in
     * registerInBackground.
     */
    private void sendRegistrationIdToBackend(String userId) {
        RequestsManager.getInstance().registerGcmRequest(userId, mGcmRegistrationId, new RequestListener() {
            @Override
            public void onRequestSucceed(Object object) {
                Log.d(LOG_TAG, ((StandardResponse) object).getResult());
                // Stored only once the backend has the id, so a failed call is tried again.
                storeRegistrationId();
            }

            @Override
            public void onError(ServerError error) {
                Log.e(LOG_TAG, error.getMessage());
            }
        });
    }

    /**
     * The id and the version code are stored together because the cache check later requires both
     * to match.
     */
    private void storeRegistrationId() {
        int appVersion = getAppVersion();
        SharedPrefManager.getInstance().putString(sharedPrefKey.GCM_REGISTRATION_ID.getValue(), mGcmRegistrationId);
        SharedPrefManager.getInstance().putInt(sharedPrefKey.APP_VERSION.getValue(), appVersion);
    }

    public String getGcmRegistrationId() {
        return mGcmRegistrationId;
    }
}
