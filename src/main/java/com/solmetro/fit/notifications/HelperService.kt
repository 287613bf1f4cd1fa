/*
 * Keeps the periodic BackJobService job registered. Whenever a client binds, onBind schedules the
 * job unless one with the same id is already pending, then returns a plain Binder with no methods.
 * BackJobService binds here on every run, so the job and this service each start the other in a
 * loop.
 */
package com.solmetro.fit.notifications

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class HelperService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        scheduleJobService(this)
        return Binder()
    }

    /**
     * Scans every pending job of this app for the id and returns false when the list is empty or
     * has no match.
     */
    fun isJobAlive(context: Context, jobId: Int): Boolean {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val allPendingJobs = jobScheduler.allPendingJobs
        for (jobInfo in allPendingJobs) {
            if (jobInfo.id == jobId) {
                return true
            }
        }
        return false
    }

    fun scheduleJobService(context: Context) {
        // Returning early keeps schedule from replacing a pending job with the same id, which
        // would reset its timing.
        if (isJobAlive(context, BACK_JOB_SERVICE_ID)) {
            return
        }
        val builder = JobInfo.Builder(BACK_JOB_SERVICE_ID, ComponentName(context, BackJobService::class.java))
        // Uses the shortest period and flex window the platform allows, both read at run time.
        builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis())
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(builder.build())
    }

    companion object {
        val TAG = "HelperService"
        val BACK_JOB_SERVICE_ID = 13
    }
}
