/*
 * Static helpers for Android permission state: init wraps an Activity in a PermissionMediator,
 * isGranted compares checkSelfPermission with PERMISSION_GRANTED, and areNotificationsEnabled asks
 * the system NotificationManager.
 */
package com.fast.mixsdk.permission;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class PermissionX {
    public static PermissionMediator init(Activity activity){
        return new PermissionMediator(activity);
    }

    public static final class permission {
        /**
         * Runtime permission added in API 33 (Android 13); Push requests it only on devices at
         * that level or higher.
         */
        public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    }

    public static boolean isGranted(@NonNull Context context, @NonNull String permission){
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

}
