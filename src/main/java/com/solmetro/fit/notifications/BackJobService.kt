/*
 * A periodic job that binds to HelperService each time it runs, so that service's onBind schedules
 * this job again if the scheduler no longer holds it. onStartJob returns false, so the job counts
 * as finished once the bind is requested.
 */
package com.solmetro.fit.notifications

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

class BackJobService : JobService() {
    private fun bindHelperService() {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

            }

            override fun onServiceDisconnected(name: ComponentName?) {

            }
        }
        val intent = Intent(this, HelperService::class.java)
        // BIND_AUTO_CREATE creates HelperService if it is not running. The callbacks are empty
        // because the bind is made only for the onBind side effect.
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        bindHelperService()
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
