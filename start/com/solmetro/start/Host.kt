/*
 * Drives a Robolectric app test the way a phone would: the two shadows send service starts, binds
 * and unbinds to Host and set up the device before Application.onCreate. Host queues service steps
 * and records activity launches without running them. settle then drains the queue, launches the
 * activities Robolectric recorded, removes finished ones and fires due alarms and jobs, until
 * nothing happens for a stretch of real time. clock moves simulated time forward one due item at a
 * time, settling at each. Tests must call settle or clock before queued work takes effect.
 */
package com.solmetro.start

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Instrumentation
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import java.time.Duration
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

/**
 * Robolectric's Instrumentation shadow, with the app's services started and bound for real by
 * [Host] (Robolectric only records them); unbinding a connection not bound throws, as on a phone.
 */
@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {
    /**
     * super records the intent as Robolectric does, then Host queues the real start; the component
     * super returns is passed through.
     */
    override fun startService(intent: Intent): ComponentName? = super.startService(intent).also { Host.start(intent) }

    /**
     * Host handles intents for this app's own services; only when it returns false does
     * Robolectric's recording bind run.
     */
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int) = Host.bind(intent, conn) || super.bindService(intent, conn, flags)

    override fun unbindService(conn: ServiceConnection) {
        // Host.unbind returns false when no known service holds conn, so such an unbind throws.
        if (!Host.unbind(conn)) throw IllegalArgumentException("Service not registered: $conn")
    }

    /** Remembers the activity that asks for a result, to give it the result. */
    @Implementation
    override fun execStartActivity(who: Context?, thread: IBinder?, token: IBinder?, target: Activity?, intent: Intent?,
                                   requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
        // A negative requestCode is a plain start. The key is this exact Intent object, since
        // callers is an identity map that settle looks up with the intent Robolectric recorded.
        if (target != null && intent != null && requestCode >= 0) Host.callers[intent] = target
        return super.execStartActivity(who, thread, token, target, intent, requestCode, options)
    }

    /** The phone before the app starts: the time now, the app just installed, an ANDROID_ID, notifications off. */
    @Implementation
    fun callApplicationOnCreate(app: Application) {
        // Moves the simulated clock forward by the gap to the real wall clock, so both read the
        // same time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            firstInstallTime = ShadowSystem.currentTimeMillis()
            lastUpdateTime = firstInstallTime
        }
        // A fresh 16-character hex id on each run: a random UUID with its dashes removed, cut to
        // 16.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The app's own onCreate runs last, so it sees the clock, install times, ANDROID_ID and
        // notification setting above.
        app.onCreate()
    }
}

/** Robolectric's NotificationManager shadow, with the full-screen intent permission. */
@Implements(NotificationManager::class)
class HostNotificationManager : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = fullScreen

    companion object {
        /**
         * Shared by all instances; tests set it to grant the permission, false by default.
         */
        var fullScreen = false
    }
}

/**
 * The part of Android that Robolectric leaves to its caller: activities the app starts are launched
 * (one task, singleTop, CLEAR_TOP, results), its services created, started and bound, alarms and jobs
 * fire when the clock passes them. [settle] does what is pending; [say] prints under the step.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Deferred service steps, run in order by settle.
     */
    private val queue = ArrayDeque<() -> Unit>()
    /**
     * Non-null only while clock runs; maps each said line to its count.
     */
    private var summary: LinkedHashMap<String, Int>? = null

    /** During `clock`, each line is said once, with how often it came. */
    fun say(text: String) {
        // merge always yields a non-null count, so the elvis prints only when no summary is being
        // collected.
        summary?.merge(text, 1, Int::plus) ?: println("  $text")
    }

    fun short(name: String) = name.substringAfterLast('.')

    /**
     * Example: a component com.a.Foo with extras b=2, a=1 gives "Foo {a=1, b=2}"; a null intent
     * gives "".
     */
    fun describe(intent: Intent?): String {
        val b = intent?.extras
        val what = intent?.component?.let { short(it.className) } ?: listOfNotNull(intent?.action, intent?.dataString).joinToString(" ")
        return what + (b?.keySet()?.sorted()?.joinToString(", ", " {", "}") { "$it=${b.get(it)}" } ?: "")
    }

    // ---- services ----

    private class Svc(val name: String) {
        var controller: ServiceController<out Service>? = null
        var started = false
        /**
         * Counts starts, so the first onStartCommand gets startId 1.
         */
        var startId = 0
        val conns = LinkedHashMap<ServiceConnection, Intent>()
        /**
         * onBind is cached per intent as Intent.filterEquals compares it, so equal intents share
         * one binder.
         */
        val binders = HashMap<Intent.FilterComparison, IBinder?>()
        val service get() = controller!!.get()
    }

    private val services = LinkedHashMap<String, Svc>()

    private fun svc(intent: Intent): Svc? {
        // Implicit intents count only if they resolve to this app's package; anything else returns
        // null and is left to Robolectric.
        val name = intent.component?.className
            ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.takeIf { it.packageName == app.packageName }?.name ?: return null
        return services.getOrPut(name) { Svc(name) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun create(s: Svc, intent: Intent) {
        if (s.controller != null) return
        s.controller = Robolectric.buildService(Class.forName(s.name) as Class<Service>, intent).create()
        // Puts the record back, since destroy removes it while queued steps may still hold it.
        services[s.name] = s
        say("service created: ${short(s.name)}")
    }

    private fun destroy(s: Svc) {
        s.controller?.destroy()
        services.remove(s.name)
        say("service destroyed: ${short(s.name)}")
    }

    fun start(intent: Intent) {
        val s = svc(intent) ?: return
        // Deferred to settle, so the caller returns before onStartCommand, as on a device.
        queue.add {
            create(s, intent)
            s.started = true
            say("service started: ${describe(intent)}")
            s.service.onStartCommand(intent, 0, ++s.startId)
            // On stopSelf the service stays alive while any connection holds it; the last unbind
            // destroys it.
            if (shadowOf(s.service).isStoppedBySelf) {
                s.started = false
                if (s.conns.isEmpty()) destroy(s)
            }
        }
    }

    fun bind(intent: Intent, conn: ServiceConnection): Boolean {
        val s = svc(intent) ?: return false
        // Recorded at once so an unbind before settle cancels this bind; the identity check below
        // skips a bind that was unbound or rebound with another intent.
        s.conns[conn] = intent
        queue.add {
            if (s.conns[conn] === intent) {
                create(s, intent)
                val key = Intent.FilterComparison(intent)
                if (key !in s.binders) s.binders[key] = s.service.onBind(intent)
                val binder = s.binders[key]
                say("service bound: ${short(s.name)} (${binder?.let { "binder " + short(it.javaClass.name) } ?: "null binding"})")
                val component = ComponentName(app, s.name)
                if (binder == null) conn.onNullBinding(component) else conn.onServiceConnected(component, binder)
            }
        }
        return true
    }

    /**
     * The service's onUnbind gets the intent of the last connection removed.
     */
    fun unbind(conn: ServiceConnection): Boolean {
        val s = services.values.find { conn in it.conns } ?: return false
        val intent = s.conns.remove(conn)
        queue.add {
            // Unbinds only when the last connection is gone and something was bound.
            if (s.conns.isEmpty() && s.binders.isNotEmpty()) {
                s.service.onUnbind(intent)
                s.binders.clear()
                say("service unbound: ${short(s.name)}")
                if (!s.started) destroy(s)
            }
        }
        return true
    }

    // ---- activities ----

    class Act(val controller: ActivityController<out Activity>, val intent: Intent, val caller: Activity?) {
        val activity: Activity get() = controller.get()
        val name get() = short(activity.javaClass.name)
        /**
         * States are "resumed", "paused" and "stopped"; a new Act is resumed because setup runs it
         * through resume.
         */
        var state = "resumed"
    }

    /**
     * Ordered bottom to top of the one task.
     */
    val stack = ArrayList<Act>()
    val callers = IdentityHashMap<Intent, Activity>()
    val top get() = stack.lastOrNull()

    private fun pause(a: Act) {
        // Pausing or stopping twice does nothing; stop pauses first and then acts only from
        // "paused".
        if (a.state != "resumed") return
        a.controller.windowFocusChanged(false).pause()
        a.state = "paused"
        say("${a.name} paused")
    }

    private fun stop(a: Act) {
        pause(a)
        if (a.state != "paused") return
        a.controller.stop()
        a.state = "stopped"
        say("${a.name} stopped")
    }

    private fun bringUp(a: Act) {
        if (a.state == "resumed") return
        if (a.state == "stopped") a.controller.restart()
        a.controller.resume().windowFocusChanged(true)
        a.state = "resumed"
        say("${a.name} resumed")
    }

    /**
     * onNewIntent reaches a paused activity, which then resumes, as Android orders it.
     */
    private fun newIntent(a: Act, intent: Intent) {
        pause(a)
        a.controller.newIntent(intent)
        say("${a.name} got a new intent")
        bringUp(a)
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, request: Int, caller: Activity?) {
        val pm = app.packageManager
        // An explicit component that cannot be found stays unresolved instead of falling through
        // to resolveActivity.
        val info = intent.component?.let { runCatching { pm.getActivityInfo(it, 0) }.getOrNull() }
            ?: pm.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName && intent.component == null }
        // Logged even when the target lies outside the app and nothing is launched.
        say("activity started: ${describe(intent)}${if (caller != null) " for result $request" else ""}")
        info ?: return
        val cls = Class.forName(info.name) as Class<Activity>
        val singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        val i = stack.indexOfLast { cls.isInstance(it.activity) }
        // CLEAR_TOP finishes everything above the last instance of the class; singleTop reuses
        // that instance, otherwise it is finished and a new one created. reap removes the finished
        // ones.
        if (i >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            stack.drop(i + 1).forEach { it.activity.finish() }
            if (singleTop) return newIntent(stack[i], intent)
            stack[i].activity.finish()
        } else if (i >= 0 && i == stack.size - 1 && singleTop) {
            return newIntent(stack[i], intent)
        }
        val prev = top
        prev?.let { pause(it) }
        val act = Act(Robolectric.buildActivity(cls, intent).setup(), intent, caller)
        stack.add(act)
        say("${act.name} created and resumed")
        val translucent = act.activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        // Under a translucent activity the previous one stays paused instead of stopped.
        if (prev != null && !translucent.getBoolean(0, false)) stop(prev)
        translucent.recycle()
    }

    /** Finished activities go: the one below gets the result (if asked) and comes up, then they are destroyed. */
    private fun reap(): Boolean {
        val done = stack.filter { it.activity.isFinishing }
        // Top down, so each caller receives its result before it is itself handled.
        for (a in done.asReversed()) {
            val wasTop = a === top
            pause(a)
            stack.remove(a)
            a.caller?.let {
                val shadow = shadowOf(a.activity)
                shadowOf(it).receiveResult(a.intent, shadow.resultCode, shadow.resultIntent)
                say("result ${shadow.resultCode} of ${a.name} to ${short(it.javaClass.name)}")
            }
            // The activity below is resumed before the finished one stops and is destroyed,
            // matching the device's order.
            if (wasTop) stack.lastOrNull { !it.activity.isFinishing }?.let { bringUp(it) }
            stop(a)
            a.controller.destroy()
            say("${a.name} destroyed")
        }
        return done.isNotEmpty()
    }

    /**
     * An existing task comes back up; otherwise the launcher intent starts it, and the !! throws
     * if the app has none.
     */
    fun launchApp() = top?.let { bringUp(it) } ?: launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1, null)

    fun home() {
        top?.controller?.userLeaving()
        // Stops every activity top down but keeps the stack, so launchApp resumes the top.
        stack.asReversed().forEach { stop(it) }
    }

    fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else top?.activity?.onBackPressed()
    }

    /** A tap in the middle of the top screen. */
    fun touch() {
        val activity = top!!.activity
        val v = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one timestamp at the view's centre, e.g. 540,960 on a 1080x1920
            // view.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
        }
    }

    // ---- clock: alarms and jobs ----

    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val jobScheduler get() = app.getSystemService(JobScheduler::class.java)
    /**
     * Uptime at which each job id is due, fixed when due first sees the job.
     */
    private val jobDue = HashMap<Int, Long>()

    /** Uptime at which each alarm and job is due (RTC alarms count on the wall clock). */
    private fun due(): List<Pair<Any, Long>> {
        val now = SystemClock.uptimeMillis()
        val jobs = jobScheduler.allPendingJobs
        // Forgets ids of jobs that were cancelled or have finished.
        jobDue.keys.retainAll(jobs.map { it.id }.toSet())
        return shadowOf(alarmManager).scheduledAlarms.map {
            val rtc = it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP
            // Converts the alarm's trigger time to uptime: an elapsed alarm at 5000 when
            // elapsedRealtime is 2000 and uptime 10000 is due at 13000.
            it to now + it.triggerAtTime - if (rtc) ShadowSystem.currentTimeMillis() else SystemClock.elapsedRealtime()
        } + jobs.map { it to jobDue.getOrPut(it.id) { now + if (it.isPeriodic) it.intervalMillis else it.minLatencyMillis } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fireDue(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Collected before firing, so work scheduled by a firing waits for the next pass.
        val due = due().filter { it.second <= now }.map { it.first }
        for (d in due) {
            if (d is ShadowAlarmManager.ScheduledAlarm) {
                say("alarm fires: ${describe(d.operation?.let { shadowOf(it).savedIntent })}")
                shadowOf(alarmManager).fireAlarm(d)
            } else if (d is android.app.job.JobInfo) {
                say("job ${d.id} runs: ${short(d.service.className)}.onStartJob")
                val c = Robolectric.buildService(Class.forName(d.service.className) as Class<JobService>).create()
                // onStartJob gets null parameters; a job reporting ongoing work keeps its service
                // undestroyed.
                if (!c.get().onStartJob(null)) c.destroy()
                // Periodic jobs come back one interval after this run; one-shot jobs are
                // cancelled.
                if (d.isPeriodic) jobDue[d.id] = now + d.intervalMillis else jobScheduler.cancel(d.id)
            }
        }
        return due.isNotEmpty()
    }

    /** Moves the clock on by ms, stopping at each alarm and job on the way. */
    fun clock(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        summary = LinkedHashMap()
        try {
            do {
                val now = SystemClock.uptimeMillis()
                // The next stop is the earliest due item, not before now and not past end: with
                // now 0, end 10000 and an alarm at 4000 it idles 4000 first; an overdue item gives
                // a zero step.
                val t = minOf(end, maxOf(now, due().minOfOrNull { it.second } ?: end))
                shadowOf(Looper.getMainLooper()).idleFor(t - now, TimeUnit.MILLISECONDS)
                // A short quiet window keeps each step fast.
                settle(30)
            } while (t < end)
        } finally {
            // Cleared before printing so say prints directly; runs even when a step throws.
            val lines = summary!!
            summary = null
            lines.forEach { (text, n) -> say(if (n > 1) "$text (x$n)" else text) }
        }
    }

    /** Runs the main looper, services, activities, due alarms and jobs until quiet for quietMs of real time. */
    fun settle(quietMs: Long = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        var quietSince = System.nanoTime()
        // Any work restarts the real-time quiet window, so settle returns only after quietMs with
        // nothing to do.
        while (System.nanoTime() - quietSince < quietMs * 1_000_000) {
            var busy = !looper.isIdle
            looper.idle()
            while (queue.isNotEmpty()) {
                queue.removeFirst()()
                busy = true
            }
            while (true) {
                // callers.remove gives the activity that asked for a result, or null for a plain
                // start.
                val started = shadowOf(app).nextStartedActivityForResult ?: break
                launch(started.intent, started.requestCode, callers.remove(started.intent))
                busy = true
            }
            shadowOf(app).clearNextStartedActivities()
            // The non-short-circuit or makes reap and fireDue both run on every pass.
            if (reap() or fireDue() or busy) {
                // Publishes the created services so the app's ActivityManager queries see them
                // with their started flag.
                shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.values.filter { it.controller != null }.map {
                    ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it.name); started = it.started }
                })
                quietSince = System.nanoTime()
            } else {
                // Gives background threads time to post work before the next check.
                Thread.sleep(10)
            }
        }
    }
}
