/*
 * Accepts local notification requests from the SDK, queues them, and hands them one at a time to
 * JobServiceHelper for scheduling once notifications are allowed. The singleton's constructor
 * starts a background PushTask thread. That thread takes each queued item, posts the permission
 * check to the UI thread, and blocks on a CountDownLatch until the UI side releases it, so items
 * are handled strictly in order. If notifications are off, the first item triggers a single
 * permission request; its result either schedules that item or clears the queue. Scheduled jobs
 * report back through a callback that shows a system notification via NotifyUtil unless the app is
 * in the foreground.
 */
package com.fast.mixsdk.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.adapter.FastActivityCallbackAdapter;
import com.fast.mixsdk.interfaces.IYKPush;
import com.fast.mixsdk.permission.PermissionX;
import com.fast.mixsdk.push.util.NotifyUtil;
import com.fast.mixsdk.utils.Logger;
import com.fast.mixsdk.utils.PermissionUtil;
import com.ixnevio.android.service.OnlineService;
import com.ixnevio.push.job.JobServiceHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class Push implements IYKPush {
    /**
     * Used both when requesting the notification permission and when matching the result in
     * onRequestPermissionsResult, so the two values must stay equal.
     */
    public final int Permission_Push_Request_Code = 6125;
    private static final String TAG = "Push";
    private final BlockingQueue<NotificationData> notifications;
    /**
     * Written on the UI thread and never reset, so the permission dialog is shown at most once for
     * the lifetime of this instance.
     */
    private volatile boolean permissionRequested;

    private final Activity activity;
    Thread pushThread;

    private static volatile Push push;


    /**
     * Double-checked locking on the volatile field: only the first caller constructs the instance,
     * which also starts the worker thread.
     */
    public static Push getInstance() {
        if (push == null) {
            synchronized (Push.class) {
                if (push == null) {
                    Log.i(TAG, "2.0.1");
                    push = new Push();
                }
            }
        }
        return push;
    }

    private Push() {
        // The SDK context must already be an Activity here; it is kept for UI-thread posting, job
        // scheduling and starting OnlineService.
        activity = FastMixSDK.getInstance().getContext();
        // Notification taps reopen this activity class, and UDPPush passes the same value on to
        // OnlineService.
        NotifyUtil.PATH_ACTIVITY = activity.getClass().getCanonicalName();
        notifications = new LinkedBlockingQueue<>();
        permissionRequested = false;
        Logger.d(TAG, "permissionRequested : " + System.identityHashCode(permissionRequested));
        // Start the single consumer of the queue; addNotify only produces items.
        pushThread = new Thread(new PushTask());
        pushThread.start();

        // Lets JobServiceHelper release its resources when the host activity is destroyed.
        FastMixSDK.getInstance().setActivityCallback(new FastActivityCallbackAdapter() {
            @Override
            public void onDestroy() {
                Logger.d("Push", "onDestroy");
                JobServiceHelper.GetHelper(Push.this.activity).onDestory();
            }
        });
        push = this;
    }

    @Override
    public boolean hasMethod(String method) {
        return false;
    }

    @Override
    public void addNotify(String content, String delay, String jobId) {
        Logger.d(TAG, "Basic pushNotification: content:" + content + " delay:" + delay + "  jobId:" + jobId);
        // The queue is unbounded, so offer never blocks or fails; PushTask picks the item up
        // later. For example, addNotify("hi", "60", "7") is eventually scheduled as
        // ScheduleJob("hi", 60, 7).
        notifications.offer(new NotificationData(content, delay, jobId));
        Logger.d(TAG, "addNotify 队列数量: " + notifications.size());
    }

    @Override
    public void cleanAllNotify() {
        JobServiceHelper.GetHelper(activity).cancelAllJob();
    }

    @Override
    public void removeNotify(String jobId) {
        // jobId must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException.
        JobServiceHelper.GetHelper(activity).CancelJob(Integer.parseInt(jobId));
    }

    @Override
    public void UDPPush(String serviceIp,String servicePort,String userName) {

        // Starts OnlineService with the server address, user name and activity path as extras,
        // with CMD set to START.
        Intent intent=new Intent(activity, OnlineService.class);
        //携带上需要数据
        intent.putExtra("serverIp", serviceIp);
        intent.putExtra("serverPort", servicePort);
        intent.putExtra("userName", userName);
        intent.putExtra("path_activity", NotifyUtil.PATH_ACTIVITY);
        intent.putExtra("CMD", "START");
        activity.startService(intent);
    }


    /**
     * Consumer loop that serialises notification handling: each item must release the latch before
     * the next take.
     */
    private class PushTask implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Logger.d(TAG, "当前线程名字：" + pushThread.getName() + " ID:" + pushThread.getId());

                    // Blocks until addNotify supplies an item.
                    final NotificationData notificationData = notifications.take();
                    Logger.d(TAG, "队列通知数量： " + notifications.size());

                    // Counted down exactly once on every UI path: immediately when notifications
                    // are enabled or permission was already asked, or later when the permission
                    // result arrives.
                    final CountDownLatch latch = new CountDownLatch(1);

                    activity.runOnUiThread(() -> {
                        String permission = null;
                        // Below API 33 the permission stays null, because no runtime notification
                        // permission exists there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//13.0特性
                            permission = PermissionX.permission.POST_NOTIFICATIONS;
                        }
                        //检测通知权限
                        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                            //有通知权限
                            latch.countDown();
                            Logger.d(TAG, "NotificationsEnabled latch.countDown()");
                            Logger.d(TAG, "areNotificationsEnabled 有权限");
                            // The latch is already released, but the next item's runnable is
                            // queued behind this one on the UI thread, so scheduling order is
                            // preserved. Job results with code -1 are ignored, and nothing is
                            // shown while the app is in the foreground; otherwise the code becomes
                            // the notification id.
                            JobServiceHelper.GetHelper(activity).setCallBack((msg, code) -> {
                                Logger.d(TAG, "Basic onRecieve message:" + msg + " CODE=" + code);
                                if (code == -1) {
                                    return;
                                }
                                if (NotifyUtil.IsTopActivity(activity)) {//是否在前台展示
                                    Logger.d("JobInfo", "Basic top activity....不推送");
                                    return;
                                }
                                NotifyUtil.SendNotification(activity, msg, code);
                            });
                            //使用通知存储推送
                            JobServiceHelper.GetHelper(activity)
                                    .ScheduleJob(notificationData.getContent(), Integer.parseInt(notificationData.getDelay()), Integer.parseInt(notificationData.getJobId()));
                        } else {
                            Logger.d(TAG, "else 无权限");
                            //没有通知权限
                            if (!permissionRequested) {
                                permissionRequested = true;
                                // Registered before the request so the result callback is in place
                                // when the dialog returns.
                                FastMixSDK.getInstance().setActivityCallback(new FastActivityCallbackAdapter() {
                                    @Override
                                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                        // Results for other request codes leave the latch
                                        // untouched, so the worker keeps waiting.
                                        if (requestCode == Permission_Push_Request_Code) {
                                            latch.countDown();
                                            Logger.d(TAG, "onRequestPermissionsResult latch.countDown()");
                                            //检查申请结果
                                            if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                                                // If the user granted permission, the item that
                                                // triggered the request is scheduled the same way as
                                                // on the enabled path.
                                                if (notificationData != null) {
                                                    JobServiceHelper.GetHelper(activity).setCallBack((msg, code) -> {
                                                        Logger.d(TAG, "Basic onRecieve message:" + msg + " CODE=" + code);
                                                        if (code == -1) {
                                                            return;
                                                        }
                                                        if (NotifyUtil.IsTopActivity(activity)) {//是否在前台展示
                                                            Logger.d(TAG, "Basic top activity....不推送");
                                                            return;
                                                        }
                                                        NotifyUtil.SendNotification(activity, msg, code);
                                                    });
                                                    JobServiceHelper.GetHelper(activity)
                                                            .ScheduleJob(notificationData.getContent(), Integer.parseInt(notificationData.getDelay()), Integer.parseInt(notificationData.getJobId()));

                                                }
                                            } else {
                                                Logger.d(TAG, "无权限 不推送 拒绝权限 清空队列");
                                                // On denial every item still queued is dropped, not
                                                // just the current one; later addNotify calls queue
                                                // again but skip the dialog.
                                                notifications.clear();
                                            }
                                        }
                                    }
                                });

                                // Uses the SDK context again rather than the field, and passes the
                                // shared request code so the callback above matches.
                                PermissionUtil.requestPermission(FastMixSDK.getInstance().getContext(), permission, Permission_Push_Request_Code);
                            } else {
                                // the permission has already been requested,so release the latch and continue
                                latch.countDown();
                                // On this path the current item is discarded without scheduling,
                                // because permission was already asked and notifications are still
                                // off.
                                Logger.d(TAG, "permissionRequested true latch.countDown()");
                            }
                        }
                    });
                    Logger.d(TAG, "latch.await()");
                    //下一个通知必须等待上一个处理完毕
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Push thread interrupted");
                    // Restores the interrupt flag so the while condition ends the loop instead of
                    // blocking on take again.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Immutable holder for one request; delay and jobId stay strings until they are parsed at
     * scheduling time.
     */
    private static class NotificationData {
        private final String content;
        private final String delay;
        private final String jobId;

        public NotificationData(String content, String delay, String jobId) {
            this.content = content;
            this.delay = delay;
            this.jobId = jobId;
        }

        public String getContent() {
            return content;
        }

        public String getDelay() {
            return delay;
        }

        public String getJobId() {
            return jobId;
        }
    }

}
