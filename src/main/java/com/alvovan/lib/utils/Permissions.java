/*
 * Routes runtime-permission results to callbacks registered by permission name. requestPermission
 * sends a system request with the fixed code 112 and queues a (permission, callback) pair.
 * handlePermissionsResults must then be given the result arrays; it calls every queued callback
 * whose name matches and removes those entries. The copy-on-write list lets callers add entries
 * while the handler is iterating.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;

import com.alvovan.lib.application.AlvoVanApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Permissions {

    private static int REQUEST_PERMISSION_CODE = 112;
    private static CopyOnWriteArrayList<Pair<String, OnPermissionResult>> callbacks = new CopyOnWriteArrayList<>();

    public interface OnPermissionResult {
        void OnPermissionResult(boolean isGranted, Exception ex);
    }

    public static void requestPermission(String permission, OnPermissionResult callback, Activity ac) {

        // Without an application instance no request is sent, and the callback gets false at once
        // with an exception.
        if (AlvoVanApplication.getApplicationInstance() == null) {
            callback.OnPermissionResult(false, new IllegalStateException("MainActivity is null"));
            return;
        }

        ActivityCompat.requestPermissions(ac, new String[]{permission}, REQUEST_PERMISSION_CODE);
        // Several callbacks for the same permission all fire on one result, and each is then
        // removed.
        callbacks.add(new Pair<>(permission, callback));
    }

    public static void handlePermissionsResults(String[] permissions, int[] grantResults) {

        int index = 0;
        List<Pair<String, OnPermissionResult>> removeList = new ArrayList<>();
        // grantResults must be parallel to permissions and at least as long. The request code is
        // not checked, so any result with a matching name triggers the callbacks.
        for (String permission : permissions) {
            int grantResult = grantResults[index++];
            for (Pair<String, OnPermissionResult> pair : callbacks) {
                String permissionFiledKey = pair.first;
                if (permissionFiledKey.equals(permission)) {
                    pair.second.OnPermissionResult(grantResult == PackageManager.PERMISSION_GRANTED, null);
                    removeList.add(pair);
                }
            }
        }
        // android.util.Pair equality compares both members, so each remove drops the first equal
        // entry.
        for (Pair<String, OnPermissionResult> pair : removeList) {
            callbacks.remove(pair);
        }
    }
}
