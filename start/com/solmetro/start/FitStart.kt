package com.solmetro.start

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.SystemClock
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
import com.solmetro.fit.R
import com.solmetro.start.Host.app
import com.solmetro.start.Host.say
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.io.PrintStream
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start: `mvn -q test-compile exec:exec -Dscript=start/example.fit` runs [main], which runs [run]
 * under Robolectric, the host: it creates FitApp from the manifest; the start launches MainActivity
 * (the Flutter stand-in makes the engine, the plugin attaches), Dart listens on fit_event_to_flutter,
 * the script's steps run. [Host] does the part of Android that Robolectric leaves to its caller; the
 * app's classes are instrumented to read the host's clock. After each step it prints what changed:
 * Dart's replies and events, calls into Dart, notifications, windows, alarms, jobs, analytics events
 * (services, activities and push server requests as they come).
 *
 * Script, a step a line, # lines printed. set/server/frames steps at the top run before the app
 * starts; each later step comes a second after the last on the clock; {server} is the push server.
 *   set <property> <value>       a system property (fit.remoteConfigFile, fit.cameraFramesFile, ...)
 *   server                       a push server on 127.0.0.1 for fit.pushServiceUrl: POST gets
 *                                {"code":1}, GET /<path> that file under the working directory
 *   frames pulse <bpm> <path>    40 s of camera frames of a fingertip at bpm, for fit.cameraFramesFile
 *   dart <method> [json]         Dart calls <method> on fit_to_flutter (reply printed when it comes)
 *   answer <method> [json]       Dart's answer to Android's calls of <method> (e.g. obtainQuizInfo)
 *   view <type> <id> [json]      Dart shows a platform view of that type with these creation params
 *   intent <json>                an intent with these extras to MainActivity (a notification tap)
 *   broadcast <action> [reason]  screen_on, user_present, close (reason e.g. homekey), connectivity, ...
 *   push <json> | token          a push message with this data (objects as JSON text) | a new token
 *   grant|revoke <what>          notifications, overlay, camera, exact_alarm or full_screen
 *   clock <ms> | wait <ms>       the clock moves on (alarms, jobs, delayed work) | real time passes
 *   back | home | launch         presses back / home / the app's icon
 *   touch [view id]              touches the top screen, or clicks the shown view (newest window first)
 *   tap <id> [view id]           taps notification <id> (or that button of its custom view)
 *   png screen|window <path>     the top screen / the newest other window (floating, dialog) as PNG
 *   binding all|<name>           inflates each layout's view binding (or one) and tells what it bound
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.solmetro.fit."], qualifiers = "w360dp-h760dp-xhdpi",
    shadows = [HostInstrumentation::class, HostNotificationManager::class]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FitStart {
    private val channel = "fit_to_flutter"
    private var engine: FlutterEngine? = null
    private var stream: DartExecutor.EventStream? = null
    private val seen = IntArray(3)
    private val answers = HashMap<String, Any?>()
    private val replies = ArrayList<Pair<String, DartExecutor.Reply>>()
    private var newReply: DartExecutor.Reply? = null
    private val notifications = HashMap<Int, Notification>()
    private val windows = IdentityHashMap<View, String>()
    private val alarms = HashMap<String, Long>()
    private val jobs = HashSet<Int>()
    private val dart get() = engine!!.dartExecutor
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    @Test
    fun run() {
        step("(Android starts FitApp)") {}
        step("(Android launches MainActivity)") { Host.launchApp() }
        val from = System.getProperty("fit.start.from").toInt()
        for (line in File(System.getProperty("fit.start.script")).readLines().drop(from).map { it.trim() }) {
            if (line.startsWith("#")) println(line) else if (line.isNotEmpty()) step(line) {
                Host.clock(1000)
                perform(line.replace("{server}", System.getProperty("fit.start.server", "")))
            }
        }
    }

    private fun step(title: String, action: () -> Unit) {
        println("> $title")
        try {
            action()
            Host.settle()
        } catch (e: Throwable) {
            say("failed: $e" + (e.cause?.let { ", cause: $it" } ?: ""))
        }
        report()
    }

    private fun json(text: String?): Any? = if (text.isNullOrBlank()) null else DartExecutor.fromJson(text)

    @Suppress("UNCHECKED_CAST")
    private fun perform(line: String) {
        val w = line.split(Regex("\\s+"), 3)
        val arg = w.getOrNull(1)
        val rest = line.substringAfter(' ', "")
        when (w[0]) {
            "set", "server", "frames" -> setup(line)
            "dart" -> dart.invokeMethod(channel, arg, json(w.getOrNull(2))).let { replies.add("$arg" to it); newReply = it }
            "answer" -> answers[arg!!] = json(w.getOrNull(2))
            "view" -> {
                val id = w[2].substringBefore(' ')
                val view = dart.createPlatformView(arg, id.toInt(), json(w[2].substringAfter(' ', "")))
                Host.settle()
                say("platform view $id: ${describe(view.view)}")
            }
            "intent" -> app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                for ((k, v) in json(rest) as Map<String, Any?>) when (v) {
                    is Int -> putExtra(k, v)
                    is Long -> putExtra(k, v)
                    is Boolean -> putExtra(k, v)
                    else -> putExtra(k, v?.toString())
                }
            })
            "broadcast" -> app.sendBroadcast(Intent(when (arg) {
                "screen_on" -> Intent.ACTION_SCREEN_ON
                "user_present" -> Intent.ACTION_USER_PRESENT
                "close" -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS
                "connectivity" -> ConnectivityManager.CONNECTIVITY_ACTION
                else -> arg
            }).apply { w.getOrNull(2)?.let { putExtra("reason", it) } })
            "push" -> FirebaseMessaging.getInstance().deliverMessage(app, (json(rest) as Map<String, Any?>)
                .mapValues { (_, v) -> if (v is Map<*, *> || v is List<*>) JSONObject.wrap(v).toString() else v.toString() })
            "token" -> say("new token ${FirebaseMessaging.getInstance().renewToken(app)}")
            "grant", "revoke" -> grant(arg!!, w[0] == "grant")
            "clock" -> Host.clock(arg!!.toLong())
            "wait" -> Host.settle(arg!!.toLong())
            "back" -> Host.back()
            "home" -> Host.home()
            "launch" -> Host.launchApp()
            "touch" -> if (arg == null) Host.touch() else {
                val id = app.resources.getIdentifier(arg, "id", app.packageName)
                val view = windowViews().asReversed().firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf(View::isShown) }
                say("click ${view?.javaClass?.simpleName ?: error("no view $arg shown")} $arg: ${view.performClick()}")
            }
            "tap" -> tap(arg!!.toInt(), w.getOrNull(2))
            "png" -> png(arg!!, w[2])
            "binding" -> bindings(arg!!)
            else -> error("unknown step")
        }
    }

    private fun grant(what: String, on: Boolean) {
        val permission = when (what) {
            "overlay" -> ShadowSettings.setCanDrawOverlays(on)
            "exact_alarm" -> ShadowAlarmManager.setCanScheduleExactAlarms(on)
            "full_screen" -> HostNotificationManager.fullScreen = on
            "camera" -> Manifest.permission.CAMERA
            else -> Manifest.permission.POST_NOTIFICATIONS.takeIf { what == "notifications" } ?: error("unknown")
        }
        if (permission is String) {
            if (on) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        }
        // Android 13 on: notifications are enabled by their permission.
        if (what == "notifications") shadowOf(notificationManager).setNotificationsEnabled(on)
        say("${if (on) "granted" else "revoked"} $what")
    }

    // ---- views and notifications ----

    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun type(v: View) = (v.layoutParams as? WindowManager.LayoutParams)?.type

    private fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun describe(v: View): String {
        val layout = shadowOf(v).sourceLayoutResId.takeIf { it != 0 }?.let { app.resources.getResourceEntryName(it) }
        return "${layout ?: v.javaClass.simpleName} ${texts(v).joinToString(" | ", "[", "]")}"
    }

    @Suppress("DEPRECATION")
    private fun describe(n: Notification): String {
        val views = listOfNotNull(n.contentView, n.bigContentView).flatMap { rv ->
            runCatching { texts(rv.apply(app, FrameLayout(app))) }.getOrDefault(emptyList())
        }.distinct()
        return listOfNotNull("channel ${n.channelId}",
            n.extras.getCharSequence(Notification.EXTRA_TITLE)?.let { "title \"$it\"" },
            n.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { "text \"$it\"" },
            views.takeIf { it.isNotEmpty() }?.joinToString(" | ", "views [", "]"),
            "ongoing".takeIf { n.flags and Notification.FLAG_ONGOING_EVENT != 0 },
            "full-screen intent".takeIf { n.fullScreenIntent != null },
            n.contentIntent?.let { "opens " + Host.describe(shadowOf(it).savedIntent) }).joinToString(", ")
    }

    /** Sends the notification's content intent, or the one its custom view gives the button. */
    @Suppress("DEPRECATION")
    private fun tap(id: Int, button: String?) {
        val n = notifications[id] ?: error("no notification $id")
        fun field(o: Any?, name: String): Any? {
            var c: Class<*>? = o?.javaClass
            while (c != null) runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(o) }.also { c = c!!.superclass }
            return null
        }
        val viewId = app.resources.getIdentifier(button ?: "", "id", app.packageName)
        val intent = if (button == null) n.contentIntent else listOfNotNull(n.contentView, n.bigContentView)
            .flatMap { field(it, "mActions") as? List<*> ?: emptyList<Any>() }
            .firstOrNull { it?.javaClass?.simpleName == "SetOnClickResponse" && field(it, "mViewId") == viewId }
            ?.let { field(field(it, "mResponse"), "mPendingIntent") as PendingIntent }
        say("tap notification $id" + (button?.let { " $it" } ?: ""))
        (intent ?: error("nothing to open")).send()
        if (button == null && n.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(id)
    }

    private fun png(what: String, path: String) {
        val v = if (what == "screen") Host.top!!.activity.window.decorView
        else windowViews().lastOrNull { type(it) != WindowManager.LayoutParams.TYPE_BASE_APPLICATION } ?: error("no window")
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        File(path).absoluteFile.parentFile.mkdirs()
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("saved $path (${v.width}x${v.height})")
    }

    private fun bindings(which: String) {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_Start))
        for (layout in R.layout::class.java.fields.map { it.name }) {
            val name = layout.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
            val cls = runCatching { Class.forName("com.solmetro.fit.databinding.$name") }.getOrNull()
            if (cls == null || which != "all" && which != name) continue
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            val bound = cls.fields.filter { View::class.java.isAssignableFrom(it.type) && it.get(binding) != null }.map { it.name }
            say("$name: $layout, root ${binding.root.javaClass.simpleName}, ${bound.size} views: ${bound.joinToString()}")
        }
    }

    // ---- what changed ----

    private fun report() {
        FlutterEngine.current()?.takeIf { it !== engine }?.let {
            engine = it
            say("flutter engine ready; Dart listens on fit_event_to_flutter")
            stream = dart.listen("fit_event_to_flutter", null)
            dart.setDartHandler(channel) { call, result ->
                if (call.method in answers) result.success(answers[call.method]) else result.notImplemented()
            }
            seen.fill(0, 0, 2)
            Host.settle()
        }
        replies.removeAll { (method, reply) ->
            if (reply.isAnswered) say("reply to $method: ${reply.state} " + when (reply.state) {
                "success" -> reply.result
                "error" -> "${reply.errorCode} ${reply.errorMessage}"
                else -> ""
            }) else if (newReply === reply) say("no reply yet to $method")
            reply.isAnswered
        }
        newReply = null
        stream?.events?.let { e -> e.drop(seen[0]).forEach { say("event on fit_event_to_flutter: $it") }; seen[0] = e.size }
        engine?.dartExecutor?.received(channel)?.let { calls ->
            calls.drop(seen[1]).forEach { say("Android called Dart: ${it.method} ${it.arguments}" + if (it.method in answers) " (answered)" else "") }
            seen[1] = calls.size
        }
        val active = shadowOf(notificationManager).activeNotifications.associate { it.id to it.notification }
        for ((id, n) in active) if (notifications[id] !== n) say("notification $id posted: ${describe(n)}")
        for (id in notifications.keys - active.keys) say("notification $id removed")
        notifications.clear()
        notifications.putAll(active)
        val views = windowViews().filter { type(it) != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        for (v in windows.keys - views.toSet()) say("${windows.remove(v)} removed")
        for (v in views) if (v !in windows) {
            val floating = type(v) == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            windows[v] = (if (floating) "floating window " else "window ") + describe(v)
            say("${windows[v]} added")
        }
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associateBy {
            listOf("RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME")[it.type] + " " +
                Host.describe(it.operation?.let { pi -> shadowOf(pi).savedIntent })
        }
        for ((d, a) in scheduled) if (alarms[d] != a.triggerAtTime) {
            val wall = a.triggerAtTime + if (a.type <= 1) 0 else ShadowSystem.currentTimeMillis() - SystemClock.elapsedRealtime()
            say("alarm set: at ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(wall))}" +
                (if (a.interval > 0) ", every ${a.interval} ms" else "") + ", $d")
        }
        for (d in alarms.keys - scheduled.keys) say("alarm removed: $d")
        alarms.clear()
        scheduled.forEach { (d, a) -> alarms[d] = a.triggerAtTime }
        val pending = app.getSystemService(JobScheduler::class.java).allPendingJobs
        for (j in pending) if (jobs.add(j.id)) say("job ${j.id} scheduled: ${Host.short(j.service.className)} every ${j.intervalMillis} ms")
        jobs.retainAll(pending.map { it.id }.toSet())
        FirebaseAnalytics.getLoggedEvents().let { e -> e.drop(seen[2]).forEach { say("analytics: $it") }; seen[2] = e.size }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val script = args.firstOrNull()?.takeIf { File(it).isFile }
                ?: run { System.err.println("usage: mvn -q test-compile exec:exec -Dscript=<file>"); exitProcess(2) }
            // Robolectric's notes on skipped SDKs and on each broadcast are left out.
            System.setErr(object : PrintStream(System.err, true) {
                override fun format(format: String, vararg args: Any?): PrintStream =
                    if (format.startsWith("Intent = ") || format.startsWith("[Robolectric] WARN")) this else super.format(format, *args)
            })
            // An empty setting (the pom's default) is an unset one.
            for (s in listOf("pushServiceUrl", "remoteConfigFile", "cameraFramesFile")) {
                if (System.getProperty("fit.$s") == "") System.clearProperty("fit.$s")
            }
            val lines = File(script).readLines().map { it.trim() }
            var from = 0
            while (from < lines.size) {
                val line = lines[from]
                if (line.isEmpty() || line.startsWith("#")) println(line)
                else if (line.substringBefore(' ') in setOf("set", "server", "frames")) println("> $line").also { setup(line) }
                else break
                from++
            }
            System.setProperty("fit.start.script", script)
            System.setProperty("fit.start.from", "$from")
            val result = JUnitCore().run(Request.method(FitStart::class.java, "run"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** The steps that need no app. */
        fun setup(line: String) {
            val w = line.split(Regex("\\s+"), 3)
            when (w[0]) {
                "set" -> System.setProperty(w[1], w.getOrElse(2) { "" })
                "server" -> server()
                "frames" -> frames(w[2].substringBefore(' ').toDouble(), File(w[2].substringAfter(' ')).absoluteFile)
            }
        }

        private fun server() {
            val root = File(".").canonicalFile
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val file = File(root, ex.requestURI.path).canonicalFile
                val answer = if (ex.requestMethod != "GET") """{"code":1}""".toByteArray()
                else file.takeIf { it.isFile && it.path.startsWith(root.path) }?.readBytes()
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

        /** 24 frames a second; Y follows the pulse, U and V are a lit fingertip's (see ProcessCameraProvider). */
        private fun frames(bpm: Double, file: File) {
            file.parentFile.mkdirs()
            file.writeText((0..40 * 24).joinToString("\n", "# a fingertip over the lit lens, $bpm beats a minute\n") { i ->
                val t = i * 1000.0 / 24
                String.format(Locale.ROOT, "%.3f %.2f 100 200", t, 100 + 6 * sin(2 * PI * t * bpm / 60000))
            })
            System.setProperty("fit.cameraFramesFile", file.path)
            println("  wrote ${file.path}")
        }
    }
}
