/*
 * Tests the camera heart-rate measurement: frames of average Y, U and V values pass through
 * captureFrame in MeasureActivity, which finds beats, collects RR intervals and readings, and
 * replies to Dart's startMeasureActivity call with a status, a heart rate and the intervals.
 * Frames come either from a text file named by the fit.cameraFramesFile property or from
 * ImageAnalysis.offer with a direct executor. pulse produces a luma wave around 100 with amplitude
 * 6 at a chosen bpm. A reply is expected once per call: success after a full measurement, failed
 * after back.
 */
package com.solmetro.fit.measure

import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.camera.core.ImageAnalysis
import com.google.firebase.analytics.FirebaseAnalytics
import com.solmetro.fit.FitHarness
import com.solmetro.fit.R
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    /**
     * For example, 72 bpm gives a period of 60000 / 72 ≈ 833 ms and a peak of 106 at a quarter
     * period.
     */
    private fun pulse(bpm: Double, timeMs: Double) = 100 + 6 * sin(2 * PI * timeMs * bpm / 60000)

    private fun measureActivity(): ActivityController<MeasureActivity> {
        // Clears a frame-file property left by another test and sets an ANDROID_ID before the
        // activity is built.
        System.clearProperty("fit.cameraFramesFile")
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        return Robolectric.buildActivity(MeasureActivity::class.java).setup()
    }

    @Test
    fun measureRepliesHeartRate() {
        val frames = File.createTempFile("frames", ".txt")
        // 1201 lines at 30 fps cover 0 to 40 s; each line holds the time in ms, the luma and two
        // fixed values, 100 and 200.
        frames.writeText((0..40 * 30).joinToString("\n") {
            val t = it * 1000.0 / 30
            String.format(Locale.ROOT, "%.3f %.2f 100 200", t, pulse(72.0, t))
        })
        System.setProperty("fit.cameraFramesFile", frames.path)
        try {
            val main = FitHarness.launch().get()
            val reply = FitHarness.call("startMeasureActivity", mapOf("from" to "home"))
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(MeasureActivity::class.java.name, opened.component?.className)
            // The activity is built from the intent that MainActivity started for this call.
            val controller = Robolectric.buildActivity(MeasureActivity::class.java, opened).setup()
            val activity = controller.get()
            // Advances the main looper 100 ms at a time, up to 45 s, until the reply has a state.
            repeat(450) {
                if (reply.state == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val result = reply.result as Map<*, *>
            assertEquals("success", result["status"])
            // The heart rate must be within 3 of 72, and each RR interval, turned into bpm by
            // 60000 / rr, within 8 of 72; for example, 833 ms gives 72.
            assertTrue(result.toString(), abs((result["heartValue"] as String).toInt() - 72) <= 3)
            assertTrue((result["rrInterval"] as List<*>).all { abs(60000 / (it as Int) - 72) <= 8 })
            assertEquals(View.VISIBLE, activity.normalLayout.visibility)
            // The activity must be finishing after at most 100 ms more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(activity.isFinishing)
            controller.pause().stop().destroy()
        } finally {
            System.clearProperty("fit.cameraFramesFile")
        }

        val reply = FitHarness.call("startMeasureActivity", mapOf("from" to "home"))
        val controller = measureActivity()
        val activity = controller.get()
        // The disclaimers sheet opens and closes with its button; the back icon then replies
        // failed, with heart -1 and no intervals.
        activity.findViewById<View>(R.id.disclaimers).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is DisclaimersDialog && sheet.isShowing)
        sheet.findViewById<View>(R.id.btn_get_it).performClick()
        assertFalse(sheet.isShowing)
        activity.icBack.performClick()
        FitHarness.idle()
        val failed = mapOf("heartValue" to "-1", "rrInterval" to emptyList<Int>(), "status" to "failed")
        assertEquals(failed, reply.result)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()

        // The system back replies as the back icon does; a second reply would throw.
        val backReply = FitHarness.call("startMeasureActivity", mapOf("from" to "home"))
        val backed = measureActivity()
        // The system back must give the same failed reply and finish the activity.
        backed.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.get().isFinishing)
        backed.pause().stop().destroy()
        FitHarness.idle()
        assertEquals(failed, backReply.result)
    }

    @Test
    fun captureFrameCountsBeatsAndLostFrames() {
        val activity = measureActivity().get()
        val camera = ImageAnalysis.Builder().build()
        // The analyzer runs on the offering thread, so each frame is processed before offer
        // returns.
        camera.setAnalyzer({ it.run() }) { captureFrame(activity, it) }
        fun frame(timeMs: Double, y: Double, u: Int = 100, v: Int = 200) =
            camera.offer((timeMs * 1e6).toLong(), y.toInt(), u, v)

        // Ten seconds of a 60 bpm wave at 30 fps must give at least four RR intervals, each within
        // 40 ms of 1000.
        for (i in 0 until 10 * 30) frame(i * 1000.0 / 30, pulse(60.0, i * 1000.0 / 30))
        assertTrue(activity.rrIntervalList.toString(), activity.rrIntervalList.size >= 4)
        assertTrue(activity.rrIntervalList.toString(), activity.rrIntervalList.all { abs(it - 1000) <= 40 })
        assertEquals(View.VISIBLE, activity.normalLayout.visibility)

        // Frames with luma 16 and neutral chroma alternate with others; measuring survives four of
        // these frames and stops at the fifth, which shows the abnormal layout and clears the
        // stored beat times.
        frame(10_000.0, 16.0, u = 128, v = 128)
        frame(10_033.0, 116.0, u = 200)
        frame(10_066.0, 16.0, u = 128, v = 128)
        frame(10_100.0, 116.0, u = 200)
        assertTrue(activity.measuring)
        frame(10_133.0, 16.0, u = 128, v = 128)
        assertFalse(activity.measuring)
        assertEquals(View.VISIBLE, activity.abnormalLayout.visibility)
        assertTrue(activity.heartBeatTimeStorage.isEmpty())

        // A normal frame restarts measuring: its time, offered in ns, is expected back as 10,166
        // ms in lastTimestamp, and the RR list starts empty.
        frame(10_166.0, 100.0)
        assertTrue(activity.measuring)
        assertEquals(10_166L, activity.lastTimestamp)
        assertTrue(activity.rrIntervalList.isEmpty())
        assertEquals(View.VISIBLE, activity.normalLayout.visibility)

        // A finger lifted and put back while the full progress waits for its reply starts nothing.
        for (i in 1..25 * 30) frame(10_166 + i * 1000.0 / 30, pulse(60.0, i * 1000.0 / 30))
        // 25 s at 60 bpm must produce eight readings.
        assertEquals(8, activity.heartBitValueList.size)
        for (i in 1..5) frame(36_000.0 + i * 40, 16.0, u = 128, v = 128)
        frame(36_300.0, 100.0)
        // After 1.1 s the activity is finishing and no reading has been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(8, activity.heartBitValueList.size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refreshViewPairsAndTrimsReadings() {
        val activity = measureActivity().get()
        // Readings are paired: 72 alone is shown; 78 completes the pair and stores (72 + 78) / 2 =
        // 75; 60 then starts a new pair while 75 stays shown.
        activity.refreshView(true, 72)
        assertEquals("72", activity.heartBitValueTv.text.toString())
        activity.refreshView(true, 78)
        assertEquals(listOf(75), activity.heartBitValueList)
        activity.refreshView(true, 60)
        assertEquals("75", activity.heartBitValueTv.text.toString())
        // -1 is skipped, so 90 pairs with 60 and stores (60 + 90) / 2 = 75 again.
        activity.refreshView(true, -1)
        activity.refreshView(true, 90)
        assertEquals(listOf(75, 75), activity.heartBitValueList)

        activity.heartBitValueList.clear()
        FirebaseAnalytics.clearLoggedEvents()
        // Each value is sent twice, so every pair averages to itself and gives eight pair averages
        // from 60 to 90; both the final reading and the show_pulse_finish event are expected to be
        // 74.
        for (value in listOf(60, 70, 72, 74, 75, 76, 78, 90)) {
            activity.refreshView(true, value)
            activity.refreshView(true, value)
        }
        assertEquals("74", activity.heartBitValueTv.text.toString())
        // Advances the looper one second before the last show_pulse_finish event is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("74", FirebaseAnalytics.getLoggedEvents().last { it.name == "show_pulse_finish" }.params.getString("container"))

        // A false first argument must show the abnormal layout.
        activity.refreshView(false, -1)
        assertEquals(View.VISIBLE, activity.abnormalLayout.visibility)
    }

    @Test
    fun colourAverageAndCircularBuffer() {
        val averages = mutableListOf<List<Int>>()
        val camera = ImageAnalysis.Builder().build()
        // formatYUVPlanes turns each frame into three averages, and each image is closed after it
        // is read.
        camera.setAnalyzer({ it.run() }) { averages.add(MeasureFunc.formatYUVPlanes(it).toList()); it.close() }
        camera.offer(0, 116, 100, 200)
        camera.offer(1, 16, 128, 128)
        // Y 116, U 100, V 200 gives 228, 0, 62; Y 16 with neutral 128 chroma gives all zeros.
        assertEquals(listOf(listOf(228, 0, 62), listOf(0, 0, 0)), averages)

        val buffer = CircularBuffer<Int>(3)
        assertTrue(buffer.isEmpty())
        // With capacity 3, adding 1 to 4 evicts 1; index 0 is the oldest value kept, 2, and index
        // 3 is out of range.
        for (i in 1..4) buffer.add(i)
        assertTrue(buffer.isFull())
        assertEquals(listOf(2, 3, 4), List(buffer.size) { buffer[it] })
        assertEquals(2, buffer.first())
        assertEquals(4, buffer.last())
        assertTrue(runCatching { buffer[3] }.isFailure)
    }
}
