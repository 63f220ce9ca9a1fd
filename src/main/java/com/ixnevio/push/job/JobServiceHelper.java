package com.ixnevio.push.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.fast.mixsdk.push.util.NotifyUtil;

/**
 * Schedules one JobScheduler job per jobId; when PushJobService runs it, the content and jobId go
 * to the callback, or, with no callback (the game closed), to a notification while the game is
 * not in front.
 */
public class JobServiceHelper {
    static final String KEY_CONTENT = "content";
    private static JobServiceHelper helper;
    private final Context context;
    private CallBack callBack;

    public interface CallBack {
        void onReceive(String msg, int code);
    }

    private JobServiceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JobServiceHelper GetHelper(Context context) {
        if (helper == null) {
            helper = new JobServiceHelper(context);
        }
        return helper;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Runs the job delay seconds from now; a job with the same id replaces the earlier one.
     */
    public void ScheduleJob(String content, int delay, int jobId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(KEY_CONTENT, content);
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, PushJobService.class))
                .setMinimumLatency(delay * 1000L)
                .setOverrideDeadline(delay * 1000L)
                .setExtras(extras)
                .build();
        scheduler().schedule(jobInfo);
    }

    public void CancelJob(int jobId) {
        scheduler().cancel(jobId);
    }

    public void cancelAllJob() {
        scheduler().cancelAll();
    }

    /**
     * The game is gone: the callback, which holds its activity, is dropped, and jobs that run
     * later post their notification themselves.
     */
    public void onDestory() {
        callBack = null;
    }

    void onJobRun(String content, int jobId) {
        if (callBack != null) {
            callBack.onReceive(content, jobId);
        } else if (!NotifyUtil.IsTopActivity(context)) {
            NotifyUtil.SendNotification(context, content, jobId);
        }
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
