package com.lorsatec.grouptext;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's job scheduler keeps the work handed to it, so that a test can run it in the job
 * service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    public static final List<Intent> work = new ArrayList<Intent>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }
}
