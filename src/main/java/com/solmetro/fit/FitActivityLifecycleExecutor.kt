/*
 * Counts started activities to tell foreground from background, and forwards each activity's
 * resume and pause to the Adjust SDK. isAppAlive is true while at least one activity is started.
 * justIsActive is null while the app is started and becomes true on entering background.
 * initLifecycleObserver should run once, since each call registers another callback that counts
 * every transition again.
 */
package com.solmetro.fit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.solmetro.fit.util.NotifyShowExecutor

object FitActivityLifecycleExecutor {
    internal var activityCount = 0
    var justIsActive: Boolean? = null
    var isAppAlive = true
    fun initLifecycleObserver(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
            override fun onActivityStarted(activity: Activity) {
                activityCount++
                if (activityCount > 0) {
                    justIsActive = null
                    isAppAlive = true
                    NotifyShowExecutor.removeFloatingView(null)
                }
            }
            override fun onActivityResumed(activity: Activity) {
                Adjust.onResume()
            }

            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityStopped(activity: Activity) {
                // Example: A starts (1), A opens B (2), A stops (1, still foreground), then B
                // stops (0) and the app counts as backgrounded.
                activityCount--
                if (activityCount <= 0) {
                    // Only a null is replaced, so a value that other code set here is kept.
                    if (justIsActive == null) {
                        justIsActive = true
                    }
                    isAppAlive = false
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
            override fun onActivityDestroyed(activity: Activity) { }
        })
    }
}
