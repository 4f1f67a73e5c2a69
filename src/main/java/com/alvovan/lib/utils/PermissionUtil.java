/*
 * Checks and requests the record-audio runtime permission, and checks the grant arrays delivered
 * by permission callbacks. isRecordAudioPermission returns true only when the permission is
 * already held. Otherwise it starts a request and returns false, and the answer arrives later
 * through the activity's permission-result callback with code REQUEST_AUDIO. When the platform
 * says a rationale is due, a dialog is shown first and the request is sent only after the positive
 * button. The context passed in must be a FragmentActivity, because the code casts it to Activity
 * and FragmentActivity.
 */
package com.alvovan.lib.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.PermissionsAlertDialogFragment;

public abstract class PermissionUtil {

    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_CONTACTS = 1;
    public static final int REQUEST_ACCOUNTS = 2;
    public static final int REQUEST_READ_WRITE = 3;
    public static final int REQUEST_AUDIO = 4;

    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * Returns true only if the array is non-empty and every entry is PERMISSION_GRANTED. An empty
     * array, as from an interrupted request, counts as denied.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Never returns null here, even though the return type is boxed.
     */
    public static Boolean isRecordAudioPermission(final Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "RECORD_AUDIO permission has already been granted. Opening MP3 Recorder.");

            return true;
        } else {
            requestRecordAudioPermission(context);
        }
        return false;

    }

    /**
     * The rationale branch needs a FragmentActivity for the dialog; the direct branch needs only
     * an Activity.
     */
    private static void requestRecordAudioPermission(final Context context) {

        Log.i(TAG, "RECORD_AUDIO permission have NOT been granted. Requesting permissions");


        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                Manifest.permission.RECORD_AUDIO)) {

            Log.i(TAG, "Displaying RECORD_AUDIO permission rationale to provide additional context.");

            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            PermissionsAlertDialogFragment alertDialog = PermissionsAlertDialogFragment.newInstance(context.getString(R.string.record_audio_permission_rational));
            // The positive button sends the system request, while the negative button only shows a
            // toast and sends no request.
            alertDialog.setClickListener(new PermissionsAlertDialogFragment.IOnclickListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);

                }

                @Override
                public void onNegativeClick() {
                    Toast.makeText(context, context.getString(R.string.record_audio_permissions_not_granted), Toast.LENGTH_LONG).show();
                }
            });
            alertDialog.show(fm, "fragment_alert");

        } else {

            // Record audio permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        }

    }


}
