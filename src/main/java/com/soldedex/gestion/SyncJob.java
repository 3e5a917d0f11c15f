/*
 * Runs Sync.run on a worker thread for both scheduled jobs. Returning true from onStartJob keeps
 * the job open until jobFinished. Failures other than 401 and 403 request a retry with backoff.
 */
package com.soldedex.gestion;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class SyncJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean retry = false;
            try {
                Sync.run(getApplicationContext());
            } catch (Exception e) {
                retry = !(e instanceof Api.Failure
                        && (((Api.Failure) e).code == 401 || ((Api.Failure) e).code == 403));
            }
            jobFinished(params, retry);
        }, "AYNI-sync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the system to reschedule a job stopped early; the worker thread is not interrupted.
        return true;
    }
}
