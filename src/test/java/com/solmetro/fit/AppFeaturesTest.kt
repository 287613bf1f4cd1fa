/*
 * Robolectric tests that drive the app through FitHarness: they launch the main activity, send
 * method calls by name with FitHarness.call and read their replies, and check the started
 * activities and services, notifications and logged analytics events. Remote config is read from
 * the JSON file named by the fit.remoteConfigFile system property, so tests that change it reset
 * it to an empty object in finally. Tests that depend on polling advance main-looper time with
 * idleFor. Two helpers at the top filter logged events and started services.
 */
package com.solmetro.fit

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.solmetro.fit.notifications.BackJobService
import com.solmetro.fit.notifications.HelperService
import com.solmetro.fit.notifications.NotificationRecordUtils
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.DS_PERSISTENT_NOTIFICATION
import com.solmetro.fit.tools.FIT_ADJUST_SECOND_DAY_OPEN
import com.solmetro.fit.tools.FIT_CL_ID
import com.solmetro.fit.tools.readBooleanDS
import com.solmetro.fit.tools.readLongDS
import com.solmetro.fit.tools.readStringDS
import com.solmetro.fit.tools.saveBoolean2DS
import com.solmetro.fit.tools.saveLong2DS
import com.solmetro.fit.topon.AdUnitId
import com.solmetro.fit.topon.FitAdExecutor
import com.solmetro.fit.topon.TopInterPoolHelper
import com.solmetro.fit.topon.native_ad.ATAndroidNativeView
import com.solmetro.fit.util.ScreenOnReceiver
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Random
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

/**
 * Each logged event with this name becomes a map of its params read as strings, in log order. An
 * event without params gives an empty map.
 */
fun logged(name: String): List<Map<String, String?>> = FirebaseAnalytics.getLoggedEvents()
    .filter { it.name == name }.map { e -> e.params.keySet().associateWith { e.params.getString(it) } }

/**
 * Intents of the services the application started whose component is the given class.
 * clearStartedServices empties the list, so a later count sees only new starts.
 */
fun startedServices(of: Class<*>): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
    .filter { it.component?.className == of.name }

/** Points remote config at this JSON (null: a missing file); the stand-in's last fetch outlives tests, so it is dropped. */
fun remoteConfig(json: String?, fetch: Boolean = true) {
    // Uses a fresh temp directory on each call. When json is null the file is never written, so it
    // does not exist.
    val file = File(Files.createTempDirectory("rc").toFile(), "rc.json").apply { json?.let { writeText(it) } }
    // The property is set before the fetch below, so that fetch reads this file's path.
    System.setProperty("fit.remoteConfigFile", file.path)
    FirebaseRemoteConfig::class.java.getDeclaredField("fetched").apply { isAccessible = true }
        .set(FirebaseRemoteConfig.getInstance(), null)
    // With fetch=false nothing is fetched here, so the test can call fetchRemoteConfig itself, as
    // remoteConfigFetchesFromFileElseDefaults does with a missing file.
    if (fetch) FirebaseRemoteConfig.getInstance().fetchAndActivate()
    FitHarness.idle()
}

/**
 * Runs on the JVM under Robolectric, whose shadows expose the started activities, services,
 * receivers, jobs and notifications checked below.
 */
@RunWith(RobolectricTestRunner::class)
class AppFeaturesTest {
    /**
     * Read again on each access, because Robolectric gives every test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * LazyApplication ON delays creating the application until it is first asked for. This lets
     * remoteConfig point at its file before FitApp's startup runs.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    fun appStartsItsServicesReceiversAndAdPools() {
        // Each unit gets <unit>_allow=1 and <unit>_t=p_<unit>, and top_on_enable=1 is added. With
        // these settings all three interstitial pools must report ready after startup.
        val units = listOf(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP, AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH,
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_MEDIUM)
        remoteConfig(JSONObject(units.flatMap { listOf("${it}_allow" to 1, "${it}_t" to "p_$it") }.toMap()
            + ("top_on_enable" to 1)).toString())
        // finally resets remote config to an empty object and clears the property, so later tests
        // start without these ad settings.
        try {
            val app = app as FitApp
            FitHarness.idle()
            // Startup must register the screen-on receiver, add a network callback, bind
            // helperServiceConnection and start HelperService exactly once.
            assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is ScreenOnReceiver })
            assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
            assertTrue(app.helperServiceConnection in shadowOf(app).boundServiceConnections)
            assertEquals(1, startedServices(HelperService::class.java).size)
            assertTrue(TopInterPoolHelper.interManagerA.isReady() && TopInterPoolHelper.interManagerB.isReady()
                && TopInterPoolHelper.interManagerC.isReady())

            // single() fails unless startup started NotificationService exactly once. The service
            // is then built from that same intent.
            val start = startedServices(NotificationService::class.java).single()
            val created = Robolectric.buildService(NotificationService::class.java, start).create()
            Thread.sleep(5) // each build takes request codes from the clock: a rebuild 1 ms later reuses them
            val service = created.startCommand(0, 1).get()
            // The service must go to the foreground with the permanent notification, flagged as
            // ongoing.
            assertEquals(NotificationService.PERMANENT_NOTIFICATION, shadowOf(service).lastForegroundNotificationId)
            val n = shadowOf(service).lastForegroundNotification
            assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            // The notification's RemoteViews are inflated into a throwaway parent so their click
            // handlers can be fired.
            val view = n.contentView.apply(app, FrameLayout(app))
            // Each icon must open MainActivity with notifyFrom naming its kind: bp_iv gives bp,
            // bs_iv gives bs and hr_iv gives hr.
            for ((id, from) in listOf(R.id.bp_iv to "bp", R.id.bs_iv to "bs", R.id.hr_iv to "hr")) {
                view.findViewById<View>(id).performClick()
                val open = shadowOf(app).nextStartedActivity
                assertEquals(MainActivity::class.java.name, open.component?.className)
                assertEquals(from, open.getStringExtra("notifyFrom"))
            }
        } finally {
            remoteConfig("{}")
            System.clearProperty("fit.remoteConfigFile")
        }
    }

    /**
     * The engine FitHarness starts must be the activity's. An ad callback must reach Dart as a
     * unitId/status map, and the native ad view type must be backed by ATAndroidNativeView.
     */
    @Test
    fun mainScreenWiresEngineChannelsAndNativeAdView() {
        val activity = FitHarness.launch().get()
        val engine = FlutterEngine.current()!!
        assertEquals(engine, activity.flutterEngine)
        assertEquals("success", FitHarness.call("getOSVersion").state)
        // The stream is listened to, and work is settled, before callbackEvent runs, so the single
        // event sent is caught in stream.events.
        val stream = FitHarness.dart.listen("fit_event_to_flutter", null)
        FitHarness.idle()
        FitAdExecutor.callbackEvent("some_inter", 1)
        assertEquals(mapOf("unitId" to "some_inter", "status" to 1), stream.events.single().value)
        // 3 is the view id. The creation map carries unitId, as the registered factory reads it.
        val view = FitHarness.dart.createPlatformView("fit_native_ad_view", 3, mapOf("unitId" to "unit_under_native"))
        assertTrue(view is ATAndroidNativeView)
    }

    /**
     * Two taps are checked: a launch from the permanent notification's bp icon, then a push tap
     * delivered by newIntent. Each must reach Dart on fit_to_flutter and log one click event.
     */
    @Test
    fun notificationAndPushTapsOpenDartPages() {
        FirebaseAnalytics.clearLoggedEvents()
        // Resetting the stored time to 0 lets the range check below prove that the launch wrote a
        // new time between tapped and now.
        saveLong2DS(app, "notify_click_type_bp", 0L)
        val tapped = System.currentTimeMillis()
        val controller = FitHarness.launch(Intent(app, MainActivity::class.java)
            .putExtra("notifyFrom", "bp").putExtra("notifyEntrance", "permanent"))
        val alarm = FitHarness.dart.received("fit_to_flutter").single { it.method == "openAlarm" }
        // The arguments must match exactly, including the clock type and mental type expected for
        // a bp tap from the permanent entrance.
        assertEquals(mapOf("clockType" to 1000, "notifyFrom" to "bp", "notifyMentalType" to -1,
            "notifyEntrance" to "permanent"), alarm.arguments)
        // param1 is the entrance and param2 the kind, with bp logged as pressure.
        assertEquals(listOf(mapOf("param1" to "permanent", "param2" to "pressure")), logged("app_notify_click"))
        assertTrue(readLongDS(app, "notify_click_type_bp", 0L) in tapped..System.currentTimeMillis())

        // newIntent reuses the running activity. jumpTo becomes openPush's argument, and push_id
        // and show_type become the push_click params.
        controller.newIntent(Intent(app, MainActivity::class.java)
            .putExtra("jumpTo", "news/7").putExtra("push_id", "p9").putExtra("show_type", "big"))
        FitHarness.idle()
        assertEquals("news/7", FitHarness.dart.received("fit_to_flutter").single { it.method == "openPush" }.arguments)
        assertEquals(listOf(mapOf("param1" to "p9", "param2" to "big")), logged("push_click"))
    }

    @Test
    fun deviceAndAppInfo() {
        FitHarness.launch()
        assertEquals(Build.VERSION.SDK_INT, FitHarness.call("getOSVersion").result)
        // The Android id must come back unchanged, both here and in baseInfo.
        assertEquals("a1b2c3d4e5f60718", FitHarness.call("obtainAndroidId").result)
        val clientId = FitHarness.call("obtainClientId").result as String
        assertTrue(clientId.isNotEmpty())
        // The client id is made once: a second call returns the same value, and it is stored under
        // FIT_CL_ID.
        assertEquals(clientId, FitHarness.call("obtainClientId").result)
        assertEquals(clientId, readStringDS(app, FIT_CL_ID))
        val zone = TimeZone.getDefault()
        // The default zone is swapped only around the baseInfo call and restored in finally, so
        // other tests keep theirs. 330 matches Kolkata's offset of five and a half hours, counted
        // in minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val base = try { FitHarness.call("baseInfo").result as Map<*, *> } finally { TimeZone.setDefault(zone) }
        assertEquals("330", base["localZone"])
        assertEquals(app.packageName, base["packageName"])
        assertEquals(clientId, base["clientId"])
        assertEquals("a1b2c3d4e5f60718", base["androidId"])
        assertEquals(Build.MODEL, base["deviceModel"])
        assertEquals("", base["sigHash"])
        assertTrue(base["locale"].toString().isNotEmpty() && base["localZone"] != null)
        val version = FitHarness.call("getVersionInfo").result as Map<*, *>
        assertEquals(base["versionCode"], version["versionCode"])
        assertEquals(base["versionName"], version["versionName"])
        assertEquals("com.solmetro.fit", FitHarness.call("getPackageName").result)
    }

    @Test
    fun analyticsEventsAndAttribution() {
        FitHarness.launch()
        FirebaseAnalytics.clearLoggedEvents()
        // entryHomePage replies with an empty string and logs show_main with action=main.
        assertEquals("", FitHarness.call("entryHomePage").result)
        FitHarness.call("trackShowEvent", mapOf("name" to "show_x", "from" to "home", "n" to 3))
        FitHarness.call("trackClickEvent", mapOf("name" to "click_x", "v" to null))
        FitHarness.call("trackOperationEvent", mapOf("name" to "op_x"))
        // A call without a name logs nothing and still replies with an empty string.
        assertEquals("", FitHarness.call("trackShowEvent", mapOf("from" to "nameless")).result)
        // Apart from bind_push, the logged events must be exactly these, in call order.
        assertEquals(listOf("show_main", "show_x", "click_x", "op_x"),
            FirebaseAnalytics.getLoggedEvents().map { it.name }.filter { it != "bind_push" })
        assertEquals(listOf(mapOf("action" to "main")), logged("show_main"))
        assertEquals(listOf(mapOf("from" to "home", "n" to "3")), logged("show_x"))
        // Param values are logged as text: n=3 becomes "3" and a null value becomes "null".
        assertEquals(listOf(mapOf("v" to "null")), logged("click_x"))

        // adjustEvent sends no reply, so the reply's state stays null.
        assertNull(FitHarness.call("adjustEvent", mapOf("token" to "abc123")).state)
        // With the install time set one day back and the flag false, adjustSecondDay must set
        // FIT_ADJUST_SECOND_DAY_OPEN to true.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 24 * 3600_000L
        saveBoolean2DS(app, FIT_ADJUST_SECOND_DAY_OPEN, false)
        assertNull(FitHarness.call("adjustSecondDay").state)
        assertTrue(readBooleanDS(app, FIT_ADJUST_SECOND_DAY_OPEN, false))
    }

    @Test
    fun compressImageFileWritesSmallCopy() {
        FitHarness.launch()
        val dir = Files.createTempDirectory("img").toFile()
        val src = File(dir, "big.png")
        // Opaque random pixels from a fixed seed barely compress. The 2600×2600 PNG therefore
        // exceeds 5 MB, which makes compression necessary.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(2600, 2600, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(IntArray(2600 * 2600) { random.nextInt() or (0xff shl 24) }, 0, 2600, 0, 0, 2600, 2600)
        src.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(src.length() > 5 * 1024 * 1024)
        val path = FitHarness.call("compressImageFile", mapOf("sourcePath" to src.path)).result
        // The copy sits beside the source with compressed_ before its name. Its size must be
        // greater than 0 and under 5 MB.
        assertEquals(File(dir, "compressed_big.png").absolutePath, path)
        assertTrue(File(path as String).length() in 1 until 5 * 1024 * 1024)
        dir.deleteRecursively()
    }

    @Test
    fun overlayPermissionRequestPollsUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = FitHarness.launch().get()
        val reply = FitHarness.call("requestOverlayPermission")
        // Without the permission the reply stays open. Settings open for result with request code
        // 2, and a guide activity of the same type follows.
        assertNull(reply.state)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals(2, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, awaitGuide(activity)?.getStringExtra("type"))
        // Two seconds without the grant leave the reply open. Once the grant is given, half a
        // second of looper time is enough for polling to answer true and bring MainActivity back
        // with CLEAR_TOP and SINGLE_TOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(reply.state)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(true, reply.result)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && back.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertEquals(true, FitHarness.call("getRequestOverlayPermission").result)
    }

    /**
     * Polls up to 100 times, 50 ms of real time apart, settling work each round. It drains the
     * started activities and returns the first SysGuideActivity intent, or null after about 5 s.
     * Any other activities drained along the way can no longer be seen by later checks.
     */
    private fun awaitGuide(activity: android.app.Activity): Intent? {
        for (i in 0 until 100) {
            Thread.sleep(50)
            FitHarness.idle()
            return generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == SysGuideActivity::class.java.name } ?: continue
        }
        return null
    }

    @Test
    fun overlayPollingRunsOnceAndStopsWhenAsked() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = FitHarness.launch().get()
        // Grants the permission for one second of looper time, revokes it again, then counts the
        // MainActivity launches started since the last drain.
        fun relaunches(): Int {
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShadowSettings.setCanDrawOverlays(false)
            return generateSequence { shadowOf(activity).nextStartedActivity }.count { it.component?.className == MainActivity::class.java.name }
        }
        // Two requests in a row must still give one relaunch, and the second reply is answered
        // true.
        FitHarness.call("requestOverlayPermission")
        val reply = FitHarness.call("requestOverlayPermission")
        assertEquals(1, relaunches())
        assertEquals(true, reply.result)
        // After a third request, getRequestOverlayPermission reports false, and a granted second
        // brings no relaunch.
        FitHarness.call("requestOverlayPermission")
        assertEquals(false, FitHarness.call("getRequestOverlayPermission").result)
        assertEquals(0, relaunches())
    }

    @Test
    fun overlaySettingsResultAnswersOnceAndEndsPolling() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = FitHarness.launch().get()
        val reply = FitHarness.call("requestOverlayPermission")
        val settings = shadowOf(activity).nextStartedActivityForResult
        // A cancelled settings result answers false at once. The guide still shows, and a later
        // grant must neither change the reply nor relaunch MainActivity.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        FitHarness.idle()
        assertEquals(false, reply.result)
        assertNotNull(awaitGuide(activity))
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, reply.result)
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun overlayGrantedAnswersAtOnceUnlessForced() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = FitHarness.launch().get()
        // When the permission is already granted the call answers true without opening settings.
        // forcedOpenSetting opens them anyway, and after the result the call replies true and
        // starts nothing more.
        assertEquals(true, FitHarness.call("requestOverlayPermission").result)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        val forced = FitHarness.call("requestOverlayPermission", mapOf("forcedOpenSetting" to true))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, settings.requestCode)
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        FitHarness.idle()
        assertEquals(true, forced.result)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component != null })
    }

    @Test
    fun persistentNotificationSettingReachesRunningService() {
        saveBoolean2DS(app, DS_PERSISTENT_NOTIFICATION, true)
        FitHarness.launch()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // The service is listed as running so the setting reaches it. Turning the setting off must
        // cancel the permanent notification and stop the foreground state; turning it on must
        // bring both back.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, NotificationService::class.java) }))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification(NotificationService.PERMANENT_NOTIFICATION))

        assertEquals("success", FitHarness.call("setPersistentNotification", mapOf("allowPersistentNotification" to false)).state)
        assertEquals(false, FitHarness.call("getPersistentNotification").result)
        assertNull(nm.getNotification(NotificationService.PERMANENT_NOTIFICATION))
        assertTrue(shadowOf(service).isForegroundStopped)

        FitHarness.call("setPersistentNotification", mapOf("allowPersistentNotification" to true))
        assertEquals(true, FitHarness.call("getPersistentNotification").result)
        assertNotNull(nm.getNotification(NotificationService.PERMANENT_NOTIFICATION))
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun remoteConfigFetchesFromFileElseDefaults() {
        FitHarness.launch()
        try {
            // With the file missing, fetch reports false. Once the file is written, fetch reports
            // true and its values win. Keys not in the file fall back to defaults, e.g.
            // f_max_count 50 and request_mediation_type topon. An empty key gives the caller's
            // default.
            remoteConfig(null, fetch = false)
            assertEquals(false, FitHarness.call("fetchRemoteConfig").result)
            File(System.getProperty("fit.remoteConfigFile")).writeText("""{"n_inter_min": 45, "fit_probe": "on"}""")
            assertEquals(true, FitHarness.call("fetchRemoteConfig").result)
            fun value(key: String, default: Any) =
                FitHarness.call("getValueFromFirebase", mapOf("key" to key, "defaultValue" to default)).result
            assertEquals(45, value("n_inter_min", 0))
            assertEquals("on", value("fit_probe", "off"))
            assertEquals(50, value("f_max_count", 0))
            assertEquals("topon", value("request_mediation_type", ""))
            assertEquals(7, value("", 7))
        } finally {
            remoteConfig("{}")
            System.clearProperty("fit.remoteConfigFile")
        }
    }

    @Test
    fun fullScreenIntentSetting() {
        val activity = FitHarness.launch().get()
        // Turning the setting off opens no settings screen. Turning it on opens the
        // full-screen-intent settings with request code 3, and the final call sets it off again.
        assertEquals("success", FitHarness.call("setFullScreenIntent", mapOf("allowFullScreen" to false)).state)
        assertEquals(false, FitHarness.call("getFullScreenIntent").result)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        FitHarness.call("setFullScreenIntent", mapOf("allowFullScreen" to true))
        assertEquals(true, FitHarness.call("getFullScreenIntent").result)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.intent.action)
        assertEquals(3, settings.requestCode)
        FitHarness.call("setFullScreenIntent", mapOf("allowFullScreen" to false))
    }

    @Test
    fun smallQueriesAndCommands() {
        // isAppAlive is cleared first, so a true answer proves that launching set it.
        FitActivityLifecycleExecutor.isAppAlive = false
        val controller = FitHarness.launch()
        val activity = controller.get()
        assertEquals(true, FitHarness.call("isAppAlive").result)
        // hasAndroidFocus follows the window focus the controller reports.
        controller.windowFocusChanged(false)
        assertEquals(false, FitHarness.call("hasAndroidFocus").result)
        controller.windowFocusChanged(true)
        assertEquals(true, FitHarness.call("hasAndroidFocus").result)

        // The exact-alarm request targets this package, and the status query mirrors
        // ShadowAlarmManager's answer.
        FitHarness.call("requestScheduleExactAlarm")
        val exact = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.action)
        assertEquals("package:com.solmetro.fit", exact.dataString)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, FitHarness.call("statusEnablingPermissionAccuratelyScheduleAlarms").result)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, FitHarness.call("statusEnablingPermissionAccuratelyScheduleAlarms").result)

        // The record starts unsatisfied, so a granted result must make it satisfied.
        NotificationRecordUtils.assignNotification(false)
        assertEquals("", FitHarness.call("recordRequestNotification", mapOf("isGranted" to true)).result)
        assertTrue(NotificationRecordUtils.isNotificationSatisfied())

        shadowOf(app).clearStartedServices()
        FitHarness.call("startNotify")
        assertEquals(1, startedServices(NotificationService::class.java).size)

        // fromType 1001 is recorded under the bs key: its time must move from -1 into the call's
        // time range.
        saveLong2DS(app, "notify_use_type_bs", -1L)
        val used = System.currentTimeMillis()
        FitHarness.call("flagNotifyUse", mapOf("fromType" to 1001))
        assertTrue(readLongDS(app, "notify_use_type_bs", -1L) in used..System.currentTimeMillis())

        // While activities are not checked, the store intent starts. After checkActivities(true)
        // only the web page resolves, so the second call falls back to it.
        assertEquals(true, FitHarness.call("openAppStore").result)
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=com.solmetro.fit", store.dataString)
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val web = "https://play.google.com/store/apps/details?id=com.solmetro.fit"
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "web"; name = "Web" } })
        assertEquals(true, FitHarness.call("openAppStore").result)
        assertEquals(web, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun keepAliveJobRebindsHelperService() {
        // The HelperService intent comes from the application's own startup, since nothing has
        // been launched yet.
        val bind = startedServices(HelperService::class.java).single()
        Robolectric.buildService(HelperService::class.java, bind).create().bind()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val job = scheduler.allPendingJobs.single { it.id == HelperService.BACK_JOB_SERVICE_ID }
        assertTrue(job.isPeriodic)
        assertEquals(BackJobService::class.java.name, job.service.className)
        // Binding a second time must not add another periodic job with the same id.
        Robolectric.buildService(HelperService::class.java, bind).create().bind()
        assertEquals(1, scheduler.allPendingJobs.count { it.id == HelperService.BACK_JOB_SERVICE_ID })

        shadowOf(app).clearStartedServices()
        // onStartJob returns false and starts HelperService once.
        assertFalse(Robolectric.buildService(BackJobService::class.java).create().get().onStartJob(null))
        assertEquals(1, startedServices(HelperService::class.java).size)
    }

    @Test
    fun everyViewBindingInflatesAndBinds() {
        // Each binding listed here must inflate under Theme_Start. Every public field must be the
        // root or lie inside it, and bind on the root must give a binding with the same root.
        val names = listOf("ActivityMeasure", "ActivitySysGuide", "BigFloatingWindowLayout", "BigNewsFloatingWindowLayout",
            "BigNotifyLayout", "BigNotifyQuizLayout", "BigQuizFloatingLayout", "LayoutDisclaimers", "NormalFuncNotify",
            "NormalFuncPushNotify", "NormalNewsFuncNotify", "PermanentNotification", "ReminderMeBigNotificationLayout",
            "ReminderMeSmallNotificationLayout", "SmallNewsFloatingWindowLayout")
        val inflater = LayoutInflater.from(androidx.appcompat.view.ContextThemeWrapper(app, R.style.Theme_Start))
        for (name in names) {
            val cls = Class.forName("com.solmetro.fit.databinding.${name}Binding")
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            for (field in cls.fields) {
                val view = field.get(binding) as View
                // The message names the binding and field that failed.
                assertTrue("$name.${field.name}", view === binding.root || generateSequence(view.parent) { it.parent }.any { it === binding.root })
            }
            val again = cls.getMethod("bind", View::class.java).invoke(null, binding.root) as ViewBinding
            assertEquals(binding.root, again.root)
        }
    }
}
