package com.ixnevio.push.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs a job that JobServiceHelper scheduled and hands its content and id to the helper.
 */
public class PushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        JobServiceHelper.GetHelper(this).onJobRun(params.getExtras().getString(JobServiceHelper.KEY_CONTENT), params.getJobId());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
