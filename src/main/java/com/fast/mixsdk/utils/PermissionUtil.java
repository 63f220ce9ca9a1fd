package com.fast.mixsdk.utils;

import android.app.Activity;

public class PermissionUtil {

    /**
     * Asks the system for one permission; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        activity.requestPermissions(new String[]{permission}, requestCode);
    }
}
