/*
 * Shows a notification that reopens the app's activity named by PATH_ACTIVITY, and tells whether
 * the app's main process is currently in the foreground. Push sets PATH_ACTIVITY and checks
 * IsTopActivity before calling SendNotification, so notifications appear only while the app is in
 * the background.
 */
package com.fast.mixsdk.push.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fast.mixsdk.utils.Logger;
import com.ixnevio.popview.ResourceUtil;

import java.util.List;

public class NotifyUtil {

    /**
     * Default target activity; Push overwrites it with the SDK activity's canonical class name
     * when it is constructed.
     */
    public static String PATH_ACTIVITY = "com.fastsdk.bridge.FastUnityContext";

    public static void SendNotification(Context context, String message, int code) {
        Logger.d("JobInfo", "NotificationUtl sendNotification........................");
        //启动app
        Intent intent = new Intent();
        String packageName = context.getPackageName();

        // The component uses this app's package with PATH_ACTIVITY, so that class must be an
        // activity declared in the app.
        ComponentName componentName = new ComponentName(packageName, PATH_ACTIVITY);
        intent.setComponent(componentName);

        // The flags bring an existing task and activity to the front rather than stacking a new
        // copy when one is already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and the same intent are reused for every notification, so all
        // notifications share one PendingIntent; FLAG_IMMUTABLE is required from API 31.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One channel per app, keyed by the package name; recreating it on each send is
            // allowed, and existing user settings for the channel are kept.
            String channelId = context.getPackageName();
            String name = context.getResources().getString(ResourceUtil.getStringId(context, "app_name"));
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("game notification");
            notificationChannel.setBypassDnd(true);
            notificationChannel.enableVibration(true);

            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(context, channelId)
                    .setSmallIcon(ResourceUtil.getMipmapId(context, "push_icon"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceUtil.getMipmapId(context, "app_icon")))
                    .setContentTitle(context.getString(ResourceUtil.getStringId(context, "app_name")))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .build();
            // The job code is used as the notification id, so a later notification with the same
            // code replaces the earlier one.
            notificationManager.notify(code, notification);
        } else {
            Notification notification = new NotificationCompat.Builder(context).setSmallIcon(ResourceUtil.getMipmapId(context, "push_icon"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceUtil.getMipmapId(context, "app_icon")))
                    .setContentTitle(context.getString(ResourceUtil.getStringId(context, "app_name")))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{100, 200, 300, 400})
                    .setContentIntent(pIntent)
                    .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(code, notification);
        }
        Logger.d("JobInfo", "NotificationUtl sendNotification ");

    }

    public static boolean IsTopActivity(Context activity) {
        String packageName = activity.getApplicationContext().getPackageName();

        ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList =
                am.getRunningAppProcesses();
        // A null process list is treated as background, so the caller goes on to show the
        // notification.
        if (procList == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            // Only a process whose name equals the package name matches, so secondary processes
            // with a suffix such as ":remote" are never counted as foreground.
            if (info.processName.equals(packageName) &&
                    info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Logger.d("JobInfo", "--" + packageName + "-------------top activity package-----------" + info.processName);
                return true;
            }
        }
        return false;
    }

}
