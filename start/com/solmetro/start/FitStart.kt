package com.solmetro.start

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.solmetro.fit.MainActivity
import com.solmetro.start.Host.app
import com.solmetro.start.Host.say
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start: runs the app in its host and lets a script drive it, one step a line.
 *
 *     mvn -q test-compile exec:exec -Dscript=start/example.fit
 *
 * main() runs [run] under Robolectric (the host, sdk from robolectric.properties): Robolectric creates
 * FitApp from the manifest, then the start launches MainActivity (the Flutter stand-in creates the
 * engine and the plugin attaches), listens on fit_event_to_flutter, and steps through the script.
 * [Host] plays the part of Android that Robolectric leaves to its caller. The app's own classes are
 * instrumented, so that they read the host's clock (the one `clock` moves, starting at the epoch).
 * After each step it prints what changed: Dart replies, events on fit_event_to_flutter, calls into
 * Dart, notifications, windows, alarms, jobs, analytics events and the Adjust SDK's log (services,
 * activities and requests to the push server as they come).
 *
 * Script: blank lines are skipped, lines starting with # are printed. Steps before the first other
 * step (set, server, frames) run before Android starts the app. In a step, {server} is the address of
 * the start's push server. JSON is written as Dart would send it.
 *   set <property> <value>       sets a system property (fit.remoteConfigFile, fit.cameraFramesFile, ...)
 *   server                       opens a push server on 127.0.0.1 and points fit.pushServiceUrl at it; it
 *                                answers a POST with {"code":1}, a GET /<path> with that file (under the
 *                                working directory), and prints each request
 *   frames pulse <bpm> <path>    writes a camera frame file of a fingertip at bpm beats a minute (40 s) and
 *                                points fit.cameraFramesFile at it
 *   dart <method> [json]         Dart calls <method> on fit_to_flutter (reply printed when it comes)
 *   answer <method> [json]       Dart's answer to Android's calls of <method> on fit_to_flutter
 *   view <type> <id> [json]      Dart shows a platform view of that type with these creation params
 *   intent <json>                an intent to MainActivity with these extras (as a notification tap)
 *   broadcast <action> [reason]  screen_on, user_present, close (reason e.g. homekey), connectivity, or an action
 *   push <json>                  a push message with this data (object values are sent as JSON text)
 *   token                        messaging renews the token
 *   grant|revoke <what>          notifications, overlay, camera, exact_alarm or full_screen
 *   clock <ms>                   moves the clock on (alarms fire, jobs run, delayed work runs)
 *   wait <ms>                    lets real time pass (background work)
 *   back | home | launch         presses back / presses home / opens the app from the launcher
 *   touch [view id]              touches the top screen, or clicks the view of that id (newest window first)
 *   tap <id> [view id]           taps posted notification <id> (or the button of that id in its custom view)
 *   png screen|window <path>     saves the top screen / the newest other window (floating, dialog) as a PNG
 *   binding all|<name>           inflates the view binding of each layout (or the named one)
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.solmetro.fit."], shadows = [HostInstrumentation::class, HostNotificationManager::class], qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FitStart {
    private val dartChannel = "fit_to_flutter"
    private var engine: FlutterEngine? = null
    private var stream: DartExecutor.EventStream? = null
    private var eventsSeen = 0
    private var callsSeen = 0
    private var analyticsSeen = 0
    private var adjustSeen = 0
    private val answers = HashMap<String, Any?>()
    private val replies = ArrayList<Pair<String, DartExecutor.Reply>>()
    private var newReply: DartExecutor.Reply? = null
    private val notifications = HashMap<Int, Notification>()
    private val windows = IdentityHashMap<View, String>()
    private val alarms = HashMap<String, Long>()
    private val jobs = HashMap<Int, JobInfo>()
    private val dart get() = engine!!.dartExecutor
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    @Test
    fun run() {
        val script = System.getProperty("fit.start.script")
        val from = System.getProperty("fit.start.from").toInt()
        step("(Android starts FitApp)") {}
        step("(Android launches MainActivity)") { Host.launchApp() }
        for (line in File(script).readLines().drop(from).map { it.trim() }) {
            if (line.isEmpty()) continue
            if (line.startsWith("#")) println(line) else step(line) { perform(line.replace("{server}", System.getProperty("fit.start.server", ""))) }
        }
    }

    private fun step(title: String, action: () -> Unit) {
        println("> $title")
        try {
            action()
            Host.settle()
        } catch (e: Throwable) {
            say("failed: $e")
            e.cause?.let { say("  cause: $it") }
        }
        report()
    }

    private fun json(text: String?): Any? = if (text.isNullOrBlank()) null else DartExecutor.fromJson(text)

    @Suppress("UNCHECKED_CAST")
    private fun perform(line: String) {
        val words = line.split(Regex("\\s+"), 3)
        val arg = words.getOrNull(1)
        val rest = line.split(Regex("\\s+"), 2).getOrNull(1)
        when (words[0]) {
            "set", "server", "frames" -> setup(line)
            "dart" -> {
                val reply = dart.invokeMethod(dartChannel, arg, json(words.getOrNull(2)))
                replies.add("$arg" to reply)
                newReply = reply
            }
            "answer" -> answers[arg!!] = json(words.getOrNull(2))
            "view" -> {
                val view = dart.createPlatformView(arg, words[2].substringBefore(' ').toInt(), json(words[2].substringAfter(' ', "")))
                Host.settle()
                say("platform view ${words[2].substringBefore(' ')}: ${describe(view.view)}")
            }
            "intent" -> app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtras(bundle(json(rest) as Map<String, Any?>)))
            "broadcast" -> {
                val action = when (arg) {
                    "screen_on" -> Intent.ACTION_SCREEN_ON
                    "user_present" -> Intent.ACTION_USER_PRESENT
                    "close" -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS
                    "connectivity" -> ConnectivityManager.CONNECTIVITY_ACTION
                    else -> arg
                }
                app.sendBroadcast(Intent(action).apply { words.getOrNull(2)?.let { putExtra("reason", it) } })
            }
            "push" -> FirebaseMessaging.getInstance().deliverMessage(app, (json(rest) as Map<String, Any?>)
                .mapValues { (_, v) -> if (v is Map<*, *> || v is List<*>) JSONObject.wrap(v).toString() else v.toString() })
            "token" -> say("new token ${FirebaseMessaging.getInstance().renewToken(app)}")
            "grant", "revoke" -> grant(arg!!, words[0] == "grant")
            "clock" -> Host.clock(arg!!.toLong())
            "wait" -> Host.settle(arg!!.toLong())
            "back" -> Host.back()
            "home" -> Host.home()
            "launch" -> Host.launchApp()
            "touch" -> if (arg == null) Host.touch(Host.top!!.activity) else {
                val view = viewWithId(arg) ?: error("no view $arg shown")
                say("click ${view.javaClass.simpleName} $arg: ${view.performClick()}")
            }
            "tap" -> tap(arg!!.toInt(), words.getOrNull(2))
            "png" -> png(arg!!, words[2])
            "binding" -> bindings(arg!!)
            else -> error("unknown step")
        }
    }

    private fun bundle(map: Map<String, Any?>) = Bundle().apply {
        for ((k, v) in map) when (v) {
            is Int -> putInt(k, v)
            is Long -> putLong(k, v)
            is Boolean -> putBoolean(k, v)
            is Double -> putDouble(k, v)
            else -> putString(k, v?.toString())
        }
    }

    private fun grant(what: String, on: Boolean) {
        when (what) {
            "notifications" -> {
                if (on) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
                shadowOf(notificationManager).setNotificationsEnabled(on)
            }
            "overlay" -> ShadowSettings.setCanDrawOverlays(on)
            "camera" -> if (on) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            "exact_alarm" -> ShadowAlarmManager.setCanScheduleExactAlarms(on)
            "full_screen" -> HostNotificationManager.fullScreen = on
            else -> error("unknown permission")
        }
        say("${if (on) "granted" else "revoked"} $what")
    }

    // ---- windows, views, notifications ----

    private fun windowViews(): List<View> =
        (org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))).views

    private fun isFloating(v: View) = (v.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    private fun viewWithId(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return windowViews().asReversed().firstNotNullOfOrNull { root -> root.findViewById<View>(id)?.takeIf { it.isShown } }
    }

    private fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun describe(v: View?): String {
        v ?: return "none"
        val layout = shadowOf(v).sourceLayoutResId.takeIf { it != 0 }?.let { app.resources.getResourceEntryName(it) }
        return "${layout ?: v.javaClass.simpleName} ${texts(v).joinToString(" | ", "[", "]")}"
    }

    private fun texts(rv: RemoteViews?): List<String> =
        rv?.let { runCatching { texts(it.apply(app, FrameLayout(app))) }.getOrNull() } ?: emptyList()

    private fun describe(n: Notification): String {
        val parts = mutableListOf("channel ${n.channelId}")
        n.extras.getCharSequence(Notification.EXTRA_TITLE)?.let { parts += "title \"$it\"" }
        n.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { parts += "text \"$it\"" }
        @Suppress("DEPRECATION")
        val views = (texts(n.contentView) + texts(n.bigContentView)).distinct()
        if (views.isNotEmpty()) parts += "views " + views.joinToString(" | ", "[", "]")
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) parts += "ongoing"
        if (n.fullScreenIntent != null) parts += "full-screen intent"
        n.contentIntent?.let { parts += "opens " + Host.describe(shadowOf(it).savedIntent) }
        return parts.joinToString(", ")
    }

    private fun tap(id: Int, button: String?) {
        val n = notifications[id] ?: error("no notification $id")
        val intent = if (button == null) n.contentIntent else clickIntent(n, app.resources.getIdentifier(button, "id", app.packageName))
        intent ?: error("nothing to open")
        say("tap notification $id${button?.let { " $it" } ?: ""}")
        intent.send()
        if (button == null && n.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(id)
    }

    /** The PendingIntent a custom view's button sends (RemoteViews.setOnClickPendingIntent). */
    @Suppress("DEPRECATION")
    private fun clickIntent(n: Notification, viewId: Int): PendingIntent? {
        fun field(o: Any, vararg names: String): Any? {
            var c: Class<*>? = o.javaClass
            while (c != null) {
                for (name in names) runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(o) }
                c = c.superclass
            }
            return null
        }
        for (rv in listOfNotNull(n.contentView, n.bigContentView)) {
            for (action in field(rv, "mActions") as? List<*> ?: emptyList<Any>()) {
                if (action != null && action.javaClass.simpleName == "SetOnClickResponse" && field(action, "mViewId", "viewId") == viewId) {
                    return field(field(action, "mResponse") ?: continue, "mPendingIntent") as? PendingIntent
                }
            }
        }
        return null
    }

    private fun png(what: String, path: String) {
        val v = when (what) {
            "window" -> windowViews().lastOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION } ?: error("no window")
            else -> Host.top!!.activity.window.decorView
        }
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        File(path).absoluteFile.parentFile.mkdirs()
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("saved $path (${v.width}x${v.height})")
    }

    /** Inflates the view binding of each layout (or the one named) and tells what it bound. */
    private fun bindings(which: String) {
        val context = ContextThemeWrapper(app, com.solmetro.fit.R.style.Theme_Start)
        for (layout in com.solmetro.fit.R.layout::class.java.fields.map { it.name }) {
            val name = layout.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
            if (which != "all" && which != name) continue
            val cls = runCatching { Class.forName("com.solmetro.fit.databinding.$name") }.getOrNull() ?: continue
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, LayoutInflater.from(context)) as ViewBinding
            val bound = cls.fields.filter { View::class.java.isAssignableFrom(it.type) && it.get(binding) != null }.map { it.name }
            say("$name: $layout, root ${binding.root.javaClass.simpleName}, ${bound.size} views: ${bound.joinToString()}")
        }
    }

    // ---- what changed ----

    private fun attach() {
        val current = FlutterEngine.current()
        if (current == null || current === engine) return
        engine = current
        say("flutter engine ready; Dart listens on fit_event_to_flutter")
        stream = dart.listen("fit_event_to_flutter", null)
        eventsSeen = 0
        callsSeen = 0
        dart.setDartHandler(dartChannel) { call, result ->
            if (call.method in answers) result.success(answers[call.method]) else result.notImplemented()
        }
        Host.settle()
    }

    private fun time(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(ms))

    private fun report() {
        attach()
        replies.removeAll { (method, reply) ->
            if (reply.isAnswered) say("reply to $method: ${reply.state}" + when (reply.state) {
                "success" -> " ${reply.result}"
                "error" -> " ${reply.errorCode} ${reply.errorMessage}"
                else -> ""
            }) else if (newReply === reply) say("no reply yet to $method")
            reply.isAnswered
        }
        newReply = null
        stream?.events?.drop(eventsSeen)?.forEach { say("event on fit_event_to_flutter: $it") }
        eventsSeen = stream?.events?.size ?: 0
        engine?.let { e ->
            e.dartExecutor.received(dartChannel).drop(callsSeen).forEach { c ->
                say("Android called Dart: ${c.method} ${c.arguments}" + if (c.method in answers) " (answered)" else "")
            }
            callsSeen = e.dartExecutor.received(dartChannel).size
        }
        val active = shadowOf(notificationManager).activeNotifications.associate { it.id to it.notification }
        for ((id, n) in active) if (notifications[id] !== n) say("notification $id posted: ${describe(n)}")
        for (id in notifications.keys - active.keys) say("notification $id removed")
        notifications.clear()
        notifications.putAll(active)
        val views = windowViews().filter { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        for (v in windows.keys - views.toSet()) say("${windows.remove(v)} removed")
        for (v in views) if (v !in windows) {
            windows[v] = (if (isFloating(v)) "floating window " else "window ") + describe(v)
            say("${windows[v]} added")
        }
        val scheduled = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
            .associateBy { listOf("RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME")[it.type] + " " + Host.describe(it.operation?.let { pi -> shadowOf(pi).savedIntent }) }
        for ((d, a) in scheduled) if (alarms[d] != a.triggerAtTime) {
            val wall = if (a.type <= 1) a.triggerAtTime else ShadowSystem.currentTimeMillis() + a.triggerAtTime - android.os.SystemClock.elapsedRealtime()
            say("alarm set: at ${time(wall)}" + (if (a.interval > 0) ", every ${a.interval} ms" else "") + ", $d")
        }
        for (d in alarms.keys - scheduled.keys) say("alarm removed: $d")
        alarms.clear()
        scheduled.forEach { (d, a) -> alarms[d] = a.triggerAtTime }
        val pending = app.getSystemService(JobScheduler::class.java).allPendingJobs.associateBy { it.id }
        for ((id, j) in pending) if (jobs[id] == null) say("job $id scheduled: ${Host.short(j.service.className)}" + if (j.isPeriodic) " every ${j.intervalMillis} ms" else "")
        for (id in jobs.keys - pending.keys) say("job $id removed")
        jobs.clear()
        jobs.putAll(pending)
        FirebaseAnalytics.getLoggedEvents().drop(analyticsSeen).forEach { say("analytics: $it") }
        analyticsSeen = FirebaseAnalytics.getLoggedEvents().size
        ShadowLog.getLogsForTag("Adjust").drop(adjustSeen).forEach { say("Adjust SDK log: ${it.msg}") }
        adjustSeen = ShadowLog.getLogsForTag("Adjust").size
    }

    companion object {
        private val settings = listOf("fit.pushServiceUrl", "fit.remoteConfigFile", "fit.cameraFramesFile")

        @JvmStatic
        fun main(args: Array<String>) {
            val script = args.firstOrNull()?.takeIf { File(it).isFile }
                ?: run { System.err.println("usage: FitStart <script file> (mvn -q test-compile exec:exec -Dscript=start/example.fit)"); exitProcess(2) }
            // Robolectric's notes on the SDKs it skips and on each broadcast's receivers are left out.
            val err = System.err
            System.setErr(object : java.io.PrintStream(err, true) {
                override fun println(x: String?) {
                    if (x?.startsWith("[Robolectric] WARN: Android SDK") != true) super.println(x)
                }

                override fun format(format: String, vararg args: Any?): java.io.PrintStream =
                    if (format.startsWith("Intent = ")) this else super.format(format, *args)
            })
            // An empty setting (the pom's default) is an unset one.
            for (s in settings) if (System.getProperty(s) == "") System.clearProperty(s)
            val lines = File(script).readLines().map { it.trim() }
            var from = 0
            while (from < lines.size) {
                val line = lines[from]
                if (line.isEmpty() || line.startsWith("#")) println(line)
                else if (line.substringBefore(' ') in listOf("set", "server", "frames")) println("> $line").also { setup(line) }
                else break
                from++
            }
            System.setProperty("fit.start.script", script)
            System.setProperty("fit.start.from", "$from")
            val result = JUnitCore().run(Request.method(FitStart::class.java, "run"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** The steps that need no app: set, server, frames. */
        fun setup(line: String) {
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "set" -> System.setProperty(words[1], line.split(Regex("\\s+"), 3).getOrElse(2) { "" })
                "server" -> server()
                "frames" -> frames(words[2].toDouble(), words[3])
            }
        }

        private fun server() {
            val root = File(".").canonicalFile
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val file = File(root, ex.requestURI.path).canonicalFile
                val answer = when {
                    ex.requestMethod != "GET" -> """{"code":1}""".toByteArray()
                    file.isFile && file.path.startsWith(root.path) -> file.readBytes()
                    else -> null
                }
                val headers = listOf("Token", "Tag").mapNotNull { h -> ex.requestHeaders.getFirst(h)?.let { "$h=$it" } }
                println("  push server: ${ex.requestMethod} ${ex.requestURI} $headers ${body.size} bytes -> " +
                    (answer?.let { if (ex.requestMethod == "GET") "${it.size} bytes" else String(it) } ?: "404"))
                ex.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
                ex.responseBody.use { out -> answer?.let { out.write(it) } }
            }
            server.start()
            val address = "http://127.0.0.1:${server.address.port}"
            System.setProperty("fit.start.server", address)
            System.setProperty("fit.pushServiceUrl", "$address/v1/reg")
            println("  push server at $address")
        }

        /** 40 s of 24 frames a second; Y follows the pulse, U and V the lit fingertip (see ProcessCameraProvider). */
        private fun frames(bpm: Double, path: String) {
            val file = File(path).absoluteFile
            file.parentFile.mkdirs()
            file.printWriter().use { w ->
                w.println("# a fingertip over the lit lens, $bpm beats a minute")
                for (i in 0..40 * 24) {
                    val t = i * 1000.0 / 24
                    w.println(String.format(Locale.ROOT, "%.3f %.2f 100 200", t, 100 + 6 * sin(2 * PI * t * bpm / 60000)))
                }
            }
            System.setProperty("fit.cameraFramesFile", file.path)
            println("  wrote ${file.path}")
        }
    }
}
