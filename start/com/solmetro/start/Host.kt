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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

/**
 * Robolectric's Instrumentation shadow, with the app's own services started and bound for real
 * (by [Host]) instead of only being recorded. Unbinding a connection that is not bound throws, as
 * on a phone.
 */
@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {
    override fun startService(intent: Intent): ComponentName? = super.startService(intent).also { Host.start(intent) }

    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean =
        Host.bind(intent, conn) || super.bindService(intent, conn, flags)

    override fun unbindService(conn: ServiceConnection) {
        if (!Host.unbind(conn)) throw IllegalArgumentException("Service not registered: $conn")
    }

    /** Remembers which activity asked, so that a result can go back to it. */
    @Implementation
    override fun execStartActivity(who: Context?, thread: IBinder?, token: IBinder?, target: Activity?, intent: Intent?,
                                   requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
        if (target != null && intent != null && requestCode >= 0) Host.callers[intent] = target
        return super.execStartActivity(who, thread, token, target, intent, requestCode, options)
    }

    /**
     * The device as a phone has it before the app is created: the clock shows the time now, the
     * app has just been installed, the device has an ANDROID_ID, notifications are off (Android 13
     * and later) until `grant notifications`.
     */
    @Implementation
    fun callApplicationOnCreate(app: Application) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            firstInstallTime = ShadowSystem.currentTimeMillis()
            lastUpdateTime = firstInstallTime
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ShadowLog.setCaptureLogsEnabled(true)
        app.onCreate()
    }
}

/** Robolectric's NotificationManager shadow, with the full-screen intent permission (`grant full_screen`). */
@Implements(NotificationManager::class)
class HostNotificationManager : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = fullScreen

    companion object {
        var fullScreen = false
    }
}

/**
 * The part of Android that Robolectric leaves to its caller: activities the app starts are launched
 * (one task, singleTop and CLEAR_TOP honoured, results go back to the caller), the app's services
 * are created, started and bound (one instance each), alarms and scheduled jobs fire when the clock
 * passes them. [settle] does all that is pending; [say] prints under the current step.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Lines said during a `clock` step: each once, with how often (long runs repeat). */
    private var summary: LinkedHashMap<String, Int>? = null

    fun say(text: String) {
        summary?.merge(text, 1, Int::plus) ?: println("  $text")
    }

    fun short(name: String) = name.substringAfterLast('.')

    private val queue = ArrayDeque<() -> Unit>()

    // ---- services ----

    private class Svc(val name: String) {
        var controller: ServiceController<out Service>? = null
        var started = false
        var startId = 0
        val conns = LinkedHashMap<ServiceConnection, Intent>()
        val binders = HashMap<Intent.FilterComparison, IBinder?>()
    }

    private val services = LinkedHashMap<String, Svc>()

    private fun serviceName(intent: Intent) = intent.component?.className
        ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.takeIf { it.packageName == app.packageName }?.name

    @Suppress("UNCHECKED_CAST")
    private fun created(s: Svc, intent: Intent): Service {
        if (s.controller == null) {
            s.controller = Robolectric.buildService(Class.forName(s.name) as Class<Service>, intent).create()
            services[s.name] = s
            say("service created: ${short(s.name)}")
        }
        return s.controller!!.get()
    }

    private fun destroy(s: Svc) {
        s.controller?.destroy()
        services.remove(s.name)
        say("service destroyed: ${short(s.name)}")
    }

    fun start(intent: Intent) {
        val name = serviceName(intent) ?: return
        queue.add {
            val s = services.getOrPut(name) { Svc(name) }
            val service = created(s, intent)
            s.started = true
            say("service started: ${describe(intent)}")
            service.onStartCommand(intent, 0, ++s.startId)
            if (shadowOf(service).isStoppedBySelf) {
                s.started = false
                if (s.conns.isEmpty()) destroy(s)
            }
        }
    }

    fun bind(intent: Intent, conn: ServiceConnection): Boolean {
        val name = serviceName(intent) ?: return false
        val s = services.getOrPut(name) { Svc(name) }
        s.conns[conn] = intent
        queue.add {
            if (s.conns[conn] === intent) {
                val service = created(s, intent)
                val key = Intent.FilterComparison(intent)
                if (key !in s.binders) s.binders[key] = service.onBind(intent)
                val binder = s.binders[key]
                say("service bound: ${short(name)} (${if (binder == null) "null binding" else "binder " + short(binder.javaClass.name)})")
                val component = ComponentName(app, name)
                if (binder == null) conn.onNullBinding(component) else conn.onServiceConnected(component, binder)
            }
        }
        return true
    }

    fun unbind(conn: ServiceConnection): Boolean {
        val s = services.values.find { conn in it.conns } ?: return false
        val intent = s.conns.remove(conn)
        queue.add {
            if (s.conns.isEmpty() && s.controller != null && s.binders.isNotEmpty()) {
                s.controller!!.get().onUnbind(intent)
                s.binders.clear()
                say("service unbound: ${short(s.name)}")
                if (!s.started) destroy(s)
            }
        }
        return true
    }

    private fun updateRunningServices() {
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setServices(services.values.filter { it.controller != null }.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it.name); started = it.started }
        })
    }

    // ---- activities ----

    class Act(val controller: ActivityController<out Activity>, val intent: Intent, val caller: Activity?, val request: Int) {
        val activity: Activity get() = controller.get()
        var state = "resumed"
        val name get() = short(activity.javaClass.name)
    }

    val stack = ArrayList<Act>()
    val callers = IdentityHashMap<Intent, Activity>()
    val top get() = stack.lastOrNull()

    private fun pause(a: Act) {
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

    private fun newIntent(a: Act, intent: Intent) {
        pause(a)
        a.controller.newIntent(intent)
        say("${a.name} got a new intent")
        bringUp(a)
    }

    private fun translucent(a: Activity) = a.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        .run { getBoolean(0, false).also { recycle() } }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent, request: Int, caller: Activity?) {
        val pm = app.packageManager
        val info = intent.component?.let { runCatching { pm.getActivityInfo(it, 0) }.getOrNull() }
            ?: pm.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName && intent.component == null }
        say("activity started: ${describe(intent)}${if (caller != null) " for result $request" else ""}")
        if (info == null) return
        val cls = Class.forName(info.name) as Class<Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfLast { cls.isInstance(it.activity) }
            if (i >= 0) {
                stack.drop(i + 1).forEach { it.activity.finish() }
                if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                    return newIntent(stack[i], intent)
                }
                stack[i].activity.finish()
            }
        }
        val prev = stack.lastOrNull { !it.activity.isFinishing }
        if (prev != null && cls.isInstance(prev.activity) && prev === top &&
            (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)) {
            return newIntent(prev, intent)
        }
        top?.let { pause(it) }
        val act = Act(Robolectric.buildActivity(cls, intent).setup(), intent, caller, request)
        stack.add(act)
        say("${act.name} created and resumed")
        if (prev != null && !translucent(act.activity)) stop(prev)
    }

    /** Finished activities go: the one below comes up (with the result, if asked), then they are destroyed. */
    private fun reap(): Boolean {
        val done = stack.filter { it.activity.isFinishing }
        for (a in done.asReversed()) {
            val wasTop = a === top
            pause(a)
            stack.remove(a)
            if (a.caller != null) {
                val shadow = shadowOf(a.activity)
                shadowOf(a.caller).receiveResult(a.intent, shadow.resultCode, shadow.resultIntent)
                say("result ${shadow.resultCode} of ${a.name} to ${short(a.caller.javaClass.name)}")
            }
            if (wasTop) stack.lastOrNull { !it.activity.isFinishing }?.let { bringUp(it) }
            stop(a)
            a.controller.destroy()
            say("${a.name} destroyed")
        }
        return done.isNotEmpty()
    }

    fun launchApp() {
        val a = top
        if (a == null) launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1, null) else bringUp(a)
    }

    fun home() {
        top?.controller?.userLeaving()
        stack.asReversed().forEach { stop(it) }
    }

    fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else top?.activity?.onBackPressed()
    }

    fun touch(activity: Activity) {
        val v = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0)
            activity.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    // ---- alarms and jobs ----

    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val jobScheduler get() = app.getSystemService(JobScheduler::class.java)
    private val jobDue = HashMap<Int, Long>()

    /** Uptime at which an alarm is due (RTC alarms count on the wall clock). */
    private fun dueAt(a: ShadowAlarmManager.ScheduledAlarm): Long {
        val rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP
        return SystemClock.uptimeMillis() + a.triggerAtTime - (if (rtc) ShadowSystem.currentTimeMillis() else SystemClock.elapsedRealtime())
    }

    private fun jobsDue(): Map<Int, Long> {
        val now = SystemClock.uptimeMillis()
        val pending = jobScheduler.allPendingJobs
        jobDue.keys.retainAll(pending.map { it.id }.toSet())
        for (j in pending) jobDue.getOrPut(j.id) { now + if (j.isPeriodic) j.intervalMillis else j.minLatencyMillis }
        return jobDue
    }

    private fun nextDue(): Long? =
        (shadowOf(alarmManager).scheduledAlarms.map { dueAt(it) } + jobsDue().values).minOrNull()

    @Suppress("UNCHECKED_CAST")
    private fun fireDue(): Boolean {
        val now = SystemClock.uptimeMillis()
        val alarms = shadowOf(alarmManager).scheduledAlarms.filter { dueAt(it) <= now }
        for (a in alarms) {
            say("alarm fires: ${a.operation?.let { describe(shadowOf(it).savedIntent) }}")
            shadowOf(alarmManager).fireAlarm(a)
        }
        val jobs = jobScheduler.allPendingJobs.filter { jobsDue()[it.id]!! <= now }
        for (j in jobs) {
            say("job ${j.id} runs: ${short(j.service.className)}.onStartJob")
            val c = Robolectric.buildService(Class.forName(j.service.className) as Class<JobService>).create()
            if (!c.get().onStartJob(null)) c.destroy()
            if (j.isPeriodic) jobDue[j.id] = now + j.intervalMillis else jobScheduler.cancel(j.id)
        }
        return alarms.isNotEmpty() || jobs.isNotEmpty()
    }

    /** Moves the clock on by ms, stopping at each alarm and job on the way to fire it. */
    fun clock(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        summary = LinkedHashMap()
        try {
            while (true) {
                val now = SystemClock.uptimeMillis()
                val t = minOf(end, maxOf(now, nextDue() ?: end))
                if (t > now) shadowOf(Looper.getMainLooper()).idleFor(t - now, java.util.concurrent.TimeUnit.MILLISECONDS)
                settle(30)
                if (t >= end) break
            }
        } finally {
            val lines = summary!!
            summary = null
            lines.forEach { (text, n) -> say(if (n > 1) "$text (x$n)" else text) }
        }
    }

    // ---- everything pending ----

    /** Runs what is pending (main looper, services, activities, due alarms and jobs) until quiet for quietMs of real time. */
    fun settle(quietMs: Long = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        var quietSince = System.nanoTime()
        while ((System.nanoTime() - quietSince) / 1_000_000 < quietMs) {
            var busy = false
            if (!looper.isIdle) {
                looper.idle()
                busy = true
            }
            while (queue.isNotEmpty()) {
                queue.removeFirst()()
                busy = true
            }
            while (true) {
                val started = shadowOf(app).nextStartedActivityForResult ?: break
                launch(started.intent, started.requestCode, callers.remove(started.intent))
                busy = true
            }
            shadowOf(app).clearNextStartedActivities()
            busy = reap() or fireDue() or busy
            if (busy) {
                updateRunningServices()
                quietSince = System.nanoTime()
            } else {
                Thread.sleep(10)
            }
        }
    }

    fun extras(intent: Intent?): String {
        val b = intent?.extras ?: return ""
        return b.keySet().sorted().joinToString(", ", "{", "}") { "$it=${b.get(it)}" }
    }

    fun describe(intent: Intent?): String {
        intent ?: return "none"
        val what = intent.component?.let { short(it.className) } ?: listOfNotNull(intent.action, intent.dataString).joinToString(" ")
        return "$what ${extras(intent)}".trim()
    }
}
