/*
 * Reports whether the camera permission is granted: true only when the support library check
 * returns PERMISSION_GRANTED. The class shares its name with that library class, so the call below
 * is fully qualified.
 */
package com.alvovan.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean haveCameraPermission(Context context) {
        return PermissionChecker.checkPermission(Manifest.permission.CAMERA, context);
    }

    private static boolean checkPermission(String permission, Context context) {
        return android.support.v4.content.PermissionChecker.
                checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

}
