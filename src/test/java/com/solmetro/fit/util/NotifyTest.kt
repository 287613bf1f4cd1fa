/*
 * Robolectric tests for the notify strategy and its reminder entry points. setUp launches the app,
 * answers Dart's obtainQuizInfo with a fixed quiz, turns overlays off, marks the app as not alive,
 * and clears every type's use and click times and the show counters. show runs the strategy once
 * and reports a show only when the stored last-show time changes. next first writes the previous
 * type and a zero last-show time, so the 30-minute gap never blocks it. The tests move stored
 * times and system state around those helpers to find each cap, gap and rotation step.
 */
package com.solmetro.fit.util

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.solmetro.fit.FitActivityLifecycleExecutor
import com.solmetro.fit.FitHarness
import com.solmetro.fit.R
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.DS_HAS_LAST_SHOW_TIME
import com.solmetro.fit.tools.DS_HAS_NOTIFY_SHOW_TYPE
import com.solmetro.fit.tools.DS_NOTIFY_MENTAL_TYPE
import com.solmetro.fit.tools.DS_NOTIFY_TOTAL_COUNT
import com.solmetro.fit.tools.readIntDS
import com.solmetro.fit.tools.readLongDS
import com.solmetro.fit.tools.saveInt2DS
import com.solmetro.fit.tools.saveLong2DS
import com.solmetro.fit.util.NotifyStrategyHelper.NOTIFY_CLICK_TYPE_PREFIX
import com.solmetro.fit.util.NotifyStrategyHelper.NOTIFY_USE_TYPE_PREFIX
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Polls up to 100 times with 50 ms sleeps, about 5 s of real time; each null result keeps waiting,
 * and when the polls run out it throws.
 */
internal fun <T> waitFor(get: () -> T?): T {
    repeat(100) {
        FitHarness.idle()
        get()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/**
 * Only overlay-type windows are kept, so the app's own activity windows are left out.
 */
internal fun windowViews(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(
    RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
).views.filter {
    (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
}

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One minute in milliseconds; for example, used("hr", 359) stores now − 21 540 000.
     */
    private val min = 60_000L
    private val now get() = System.currentTimeMillis()

    private fun used(type: String, minAgo: Int) = app.saveLong2DS(NOTIFY_USE_TYPE_PREFIX + type, now - minAgo * min)
    private fun opened(type: String, minAgo: Int) = app.saveLong2DS(NOTIFY_CLICK_TYPE_PREFIX + type, now - minAgo * min)

    @Before
    fun setUp() {
        FitHarness.launch()
        FitHarness.dart.setDartHandler("fit_to_flutter") { call, result ->
            if (call.method == "obtainQuizInfo") {
                result.success(mapOf("question" to "Is tea water?", "answer1" to "Yes", "answer2" to "No"))
            } else {
                result.notImplemented()
            }
        }
        // Starts the app as not alive and without overlays, so the default path is a plain
        // notification.
        FitActivityLifecycleExecutor.isAppAlive = false
        ShadowSettings.setCanDrawOverlays(false)
        for (type in listOf("bp", "bs", "hr", "water", "mental", "quiz")) {
            // -1 stands for no use and no click of that type.
            app.saveLong2DS(NOTIFY_USE_TYPE_PREFIX + type, -1L)
            app.saveLong2DS(NOTIFY_CLICK_TYPE_PREFIX + type, -1L)
        }
        app.saveInt2DS(DS_HAS_NOTIFY_SHOW_TYPE, -1)
        app.saveInt2DS(DS_NOTIFY_TOTAL_COUNT, 0)
        app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, 0L)
    }

    /** Runs the strategy; the type it showed, or null. */
    private fun show(): Int? {
        // Compares the last-show time before and after the run; a change means something was
        // shown, and the stored type is returned.
        val before = app.readLongDS(DS_HAS_LAST_SHOW_TIME, 0L)
        NotifyStrategyHelper.startNotifyAcrossFloatingOrNotify()
        FitHarness.idle()
        return if (app.readLongDS(DS_HAS_LAST_SHOW_TIME, 0L) != before) app.readIntDS(DS_HAS_NOTIFY_SHOW_TYPE, -1) else null
    }

    private fun next(lastType: Int): Int? {
        // Sets the previous type and a zero last-show time, so only type rules decide.
        app.saveInt2DS(DS_HAS_NOTIFY_SHOW_TYPE, lastType)
        app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, 0L)
        return show()
    }

    @Test
    fun reminderFollowsSystemBroadcasts() {
        // The service is created before any broadcast is sent.
        Robolectric.buildService(NotificationService::class.java).create()
        // With overlays allowed, screen-on shows a floating window, and clicking its root opens an
        // activity with notifyFrom "hr".
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        FitHarness.idle()
        val window = windowViews().single()
        assertEquals(app.getString(R.string.hb_big_notify_content), window.findViewById<TextView>(R.id.big_text_content).text)
        window.findViewById<View>(R.id.root_view).performClick()
        assertEquals("hr", shadowOf(app).nextStartedActivity.getStringExtra("notifyFrom"))

        ShadowSettings.setCanDrawOverlays(false)
        val broadcasts = listOf(
            Intent(Intent.ACTION_USER_PRESENT) to NotificationService.NOTIFICATION_QUIZ_ID_INT,
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey") to NotificationService.NOTIFICATION_BP_ID_INT,
            Intent(ConnectivityManager.CONNECTIVITY_ACTION) to NotificationService.NOTIFICATION_BS_ID_INT,
        )
        for ((intent, id) in broadcasts) {
            // Each broadcast is sent at least a second of real time after the last, with the
            // last-show time reset to zero.
            Thread.sleep(1001)
            app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, 0L)
            app.sendBroadcast(intent)
            FitHarness.idle()
            assertNotNull(intent.action, nm.getNotification(id))
        }
        assertEquals("Is tea water?", nm.getNotification(NotificationService.NOTIFICATION_QUIZ_ID_INT).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The last broadcast leaves the stored show type at 1.
        assertEquals(1, app.readIntDS(DS_HAS_NOTIFY_SHOW_TYPE, -1))
    }

    @Test
    fun capsGapsAndIntercepts() {
        SystemClock.setCurrentTimeMillis(now - 31 * min) // DateUtils.isToday reads the Android clock
        // The last show was 31 minutes ago, so the gap alone does not block.
        app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, now - 31 * min)
        // A daily count of 50 blocks a show; at 49 the next show goes through and raises the count
        // to 50.
        app.saveInt2DS(DS_NOTIFY_TOTAL_COUNT, 50)
        assertNull(show())
        app.saveInt2DS(DS_NOTIFY_TOTAL_COUNT, 49)
        assertEquals(2, show())
        assertEquals(50, app.readIntDS(DS_NOTIFY_TOTAL_COUNT, 0))

        // With the last show two days ago, the show goes through and the count restarts at 1.
        app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, now - 48 * 60 * min)
        assertEquals(5, show())
        assertEquals(1, app.readIntDS(DS_NOTIFY_TOTAL_COUNT, 0))

        // 29 minutes since the last show blocks it.
        app.saveLong2DS(DS_HAS_LAST_SHOW_TIME, now - 29 * min)
        assertNull(show())

        val pkg = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // An install 29 minutes old blocks a show, and a live app, a locked keyguard or landscape
        // each block it too; portrait with all of these cleared shows type 2.
        pkg.firstInstallTime = now - 29 * min
        assertNull(next(-1))
        pkg.firstInstallTime = now - 31 * min
        FitActivityLifecycleExecutor.isAppAlive = true
        assertNull(next(-1))
        FitActivityLifecycleExecutor.isAppAlive = false
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertNull(next(-1))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        RuntimeEnvironment.setQualifiers("+land")
        assertNull(next(-1))
        RuntimeEnvironment.setQualifiers("+port")
        assertEquals(2, next(-1))
    }

    @Test
    fun typeRotationAndIntervals() {
        // Starting from -1 and feeding back each shown type gives 2, 5, 0, 1, 3, 4, then 2 again.
        assertEquals(listOf(2, 5, 0, 1, 3, 4, 2), List(7) { next(app.readIntDS(DS_HAS_NOTIFY_SHOW_TYPE, -1)) })

        // With every type used just now, nothing can show.
        for (type in listOf("bp", "bs", "hr", "water", "mental", "quiz")) used(type, 0)
        assertNull(next(1))
        // mental used 599 minutes ago blocks it, and 601 minutes ago allows it.
        used("mental", 599)
        assertNull(next(1))
        used("mental", 601)
        assertEquals(4, next(1))
        // mental opened 59 minutes ago blocks it, and 61 minutes ago allows it.
        opened("mental", 59)
        assertNull(next(1))
        opened("mental", 61)
        assertEquals(4, next(1))

        // With mental just used, hr decides at 359 versus 361 minutes; water and quiz at 121
        // minutes are enough after previous types 1 and 2.
        used("mental", 0)
        opened("mental", 400)
        used("hr", 359)
        assertNull(next(1))
        used("hr", 361)
        assertEquals(2, next(1))
        used("water", 121)
        assertEquals(3, next(1))
        used("quiz", 121)
        assertEquals(5, next(2))
    }

    @Test
    fun mentalTypesRotate() {
        app.saveInt2DS(DS_NOTIFY_MENTAL_TYPE, -1)
        val sent = List(2) {
            assertEquals(4, next(3))
            // The mental subtype is read back from the posted notification's content intent.
            shadowOf(nm.getNotification(NotificationService.NOTIFICATION_MENTAL_ID_INT).contentIntent).savedIntent.getIntExtra("notifyMentalType", -1)
        }
        assertEquals(listOf(0, 1), sent)
        // After 1, the next types are 2, 4, 8 and 0; a stored 3 also leads to 0.
        assertEquals(listOf(2, 4, 8, 0), List(4) { NotifyMentalHelper.getNextType(app) })
        app.saveInt2DS(DS_NOTIFY_MENTAL_TYPE, 3)
        assertEquals(0, NotifyMentalHelper.getNextType(app))
    }

    @Test
    fun newsShowsWindowOrNotification() {
        val png = File.createTempFile("news", ".png")
        // A real 60×60 PNG on disk, given to the news as its image path.
        ImageIO.write(BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png)
        val news = mapOf("id" to 1_718_000_000_000L, "imgUrl" to png.path, "title" to "Ten fruits for summer")

        // With overlays allowed, the news appears as a floating window; with them denied, it
        // appears as a notification that opens with notifyFrom "news".
        ShadowSettings.setCanDrawOverlays(true)
        FitHarness.call("sendNewsToAndroid", news)
        val window = waitFor { windowViews().firstOrNull() }
        assertEquals("Ten fruits for summer", window.findViewById<TextView>(R.id.big_text_title).text)

        ShadowSettings.setCanDrawOverlays(false)
        // A different id is used for the second news item.
        FitHarness.call("sendNewsToAndroid", news + ("id" to 586))
        val notification = waitFor { nm.getNotification(NotificationService.NOTIFICATION_NEWS_ID_INT) }
        assertEquals("Ten fruits for summer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("news", shadowOf(notification.contentIntent).savedIntent.getStringExtra("notifyFrom"))
    }
}
