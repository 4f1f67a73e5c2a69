package com.alvovan.lib.receivers;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alvovan.lib.services.GcmIntentService;

import java.util.Random;

/**
 * Passes off the work of processing the GCM message to {@code GcmIntentService}:
 * on API 26+ it schedules an immediate job, otherwise it starts the service
 * while holding a partial wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final ComponentName comp = new ComponentName(context.getPackageName(),
                                                     GcmIntentService.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each message gets a random job id, and an override deadline of zero lets the job run
            // at once, with no other constraints.
            JobInfo jobInfo = new JobInfo.Builder(new Random().nextInt(), comp).setOverrideDeadline
                    (0).build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            // getSystemService can return null; if it does, nothing is scheduled for this message.
            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfo);
            }
        } else {
            // Explicitly specify that GcmIntentService will handle the intent.
            startWakefulService(context, (intent.setComponent(comp)));
        }
        setResultCode(Activity.RESULT_OK);
    }
}
