/*
 * Robolectric tests of local push notifications. Push.addNotify schedules a JobScheduler job
 * through JobServiceHelper, and the test runs that job by hand through PushJobService. The helper
 * then either posts a notification or stays quiet, depending on whether the game's process is in
 * front. Scheduling is asynchronous, so each test polls the scheduler before acting. One case also
 * checks the permission request and the dropped queue when notifications are disabled.
 */
package com.fast.mixsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fast.mixsdk.permission.PermissionX;
import com.fastsdk.bridge.FastUnityContext;
import com.fastsdk.bridge.Poll;
import com.ixnevio.push.job.JobServiceHelper;
import com.ixnevio.push.job.PushJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<FastUnityContext> controller;
    private FastUnityContext activity;
    private JobScheduler scheduler;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // Both classes keep process-wide singletons. Clearing them lets each test build fresh ones
        // bound to the new activity instead of inheriting state, such as a callback, from an
        // earlier test.
        ReflectionHelpers.setStaticField(Push.class, "push", null);
        ReflectionHelpers.setStaticField(JobServiceHelper.class, "helper", null);
        controller = Robolectric.buildActivity(FastUnityContext.class).setup();
        activity = controller.get();
        scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void gameInFront(boolean front) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = activity.getPackageName();
        // The app's own process is the only one listed, set to foreground or cached importance, so
        // the front check sees just this process.
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private void runJob(int jobId) {
        JobInfo job = scheduler.getPendingJob(jobId);
        PushJobService service = Robolectric.setupService(PushJobService.class);
        // Hands the pending job's id and saved extras, which hold the content, to onStartJob the
        // way the system would.
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
    }

    private void assertPosted(int jobId, String text) {
        // The notification is looked up by the job id, which JobServiceHelper passes as its id;
        // its tap intent is expected to open FastUnityContext.
        Notification notification = shadowOf(notificationManager).getNotification(jobId);
        assertEquals("Fast SDK", shadowOf(notification).getContentTitle());
        assertEquals(text, shadowOf(notification).getContentText());
        assertEquals(FastUnityContext.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduledJobPostsNotificationWhenGameIsInBackground() throws Exception {
        // Text, delay in seconds and job id all arrive as strings.
        Push.getInstance().addNotify("Your energy is full", "60", "7");
        Poll.until(() -> scheduler.getPendingJob(7) != null, 5000);
        // The 60-second delay becomes 60 × 1000 = 60000 ms of minimum latency, since ScheduleJob
        // multiplies by 1000.
        assertEquals(60000, scheduler.getPendingJob(7).getMinLatencyMillis());
        gameInFront(false);
        runJob(7);
        assertPosted(7, "Your energy is full");
    }

    @Test
    public void jobThatRunsAfterTheGameIsClosedStillPostsItsNotification() throws Exception {
        Push.getInstance().addNotify("Your crops are ready", "90", "11");
        Poll.until(() -> scheduler.getPendingJob(11) != null, 5000);
        // The full teardown runs FastUnityContext.onDestroy, which tells the SDK; the job must
        // still post its notification with the game gone.
        controller.pause().stop().destroy();
        gameInFront(false);
        runJob(11);
        assertPosted(11, "Your crops are ready");
    }

    @Test
    public void noNotificationWhileGameIsInFront() throws Exception {
        Push.getInstance().addNotify("hello", "5", "3");
        Poll.until(() -> scheduler.getPendingJob(3) != null, 5000);
        gameInFront(true);
        runJob(3);
        // Zero posted notifications shows that the front check held this one back.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void removeNotifyAndCleanAllNotifyCancelJobs() throws Exception {
        Push.getInstance().addNotify("a", "5", "1");
        Push.getInstance().addNotify("b", "5", "2");
        Push.getInstance().addNotify("c", "5", "3");
        Poll.until(() -> scheduler.getAllPendingJobs().size() == 3, 5000);
        // Only job 2 is cancelled; jobs 1 and 3 stay pending until cleanAllNotify.
        Push.getInstance().removeNotify("2");
        assertNull(scheduler.getPendingJob(2));
        assertNotNull(scheduler.getPendingJob(1));
        Push.getInstance().cleanAllNotify();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void deniedNotificationPermissionDropsTheQueue() throws Exception {
        // With notifications off, the adds are expected to wait in a queue while
        // POST_NOTIFICATIONS is requested.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        Push.getInstance().addNotify("a", "5", "1");
        Push.getInstance().addNotify("b", "5", "2");
        Poll.until(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6125, request.requestCode);
        assertEquals(PermissionX.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(6125, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // notifications is a private field read by reflection; after the denial it must empty
        // without any job being scheduled.
        Collection<?> queue = ReflectionHelpers.getField(Push.getInstance(), "notifications");
        Poll.until(queue::isEmpty, 5000);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
