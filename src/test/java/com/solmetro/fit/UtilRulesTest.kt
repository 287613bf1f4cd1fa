/*
 * Checks several utilities: JPEG compression that honours EXIF rotation, a calendar next-day
 * comparison, MD5 hex digests, dp-to-px conversion, and the rules for when the push token is
 * posted again. The token test runs a local HTTP server on a free port, points the
 * fit.pushServiceUrl system property at it, and counts the posts that follow each refresh check.
 * Posting happens off the main thread, so the test polls the bind flag and the logged bind_push
 * events to wait until it ends.
 */
package com.solmetro.fit

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.tools.MSG_TOKEN_PARCK
import com.solmetro.fit.tools.MSG_TOKEN_TIME
import com.solmetro.fit.tools.MSG_TOKEN_VALUE
import com.solmetro.fit.tools.readStringDS
import com.solmetro.fit.tools.saveLong2DS
import com.solmetro.fit.tools.saveString2DS
import com.solmetro.fit.util.FileUtils
import com.solmetro.fit.util.FitBaseUtil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun compressionFollowsExifOrientation() {
        val dir = Files.createTempDirectory("exif").toFile()
        // The source bitmap is 40 wide by 20 high; rotations of 90 and 270 must swap it to 20 by
        // 40, while 180 keeps it at 40 by 20.
        for ((orientation, size) in listOf(ExifInterface.ORIENTATION_ROTATE_90 to (20 to 40),
            ExifInterface.ORIENTATION_ROTATE_180 to (40 to 20), ExifInterface.ORIENTATION_ROTATE_270 to (20 to 40))) {
            // The same file name is used each round, so the source and its compressed copy are
            // overwritten rather than added.
            val src = File(dir, "p.jpg")
            src.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(src.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            // The returned path is decoded to read the real dimensions of the compressed output.
            val out = BitmapFactory.decodeFile(FileUtils.compressImageToBelow5MB(src))
            assertEquals("orientation $orientation", size, out.width to out.height)
        }
        // Only the source and one compressed_-prefixed copy may be left in the directory.
        assertEquals(listOf("compressed_p.jpg", "p.jpg"), dir.list()!!.sorted())
        dir.deleteRecursively()
    }

    @Test
    fun dayDigestAndDensityHelpers() {
        // Builds a local time at minute 30 of the given hour; m is one-based and is converted to
        // Calendar's zero-based month.
        fun at(y: Int, m: Int, d: Int, h: Int) = Calendar.getInstance().apply { set(y, m - 1, d, h, 30, 0) }.timeInMillis
        // Consecutive calendar days count even when the times are one hour apart, including across
        // a leap day and across a year end; the same day, two days apart, or a year apart do not
        // count.
        assertTrue(FitBaseUtil.isNextDayUsingCalendar(at(2024, 3, 10, 23), at(2024, 3, 11, 0)))
        assertTrue(FitBaseUtil.isNextDayUsingCalendar(at(2024, 2, 28, 8), at(2024, 2, 29, 8)))
        assertFalse(FitBaseUtil.isNextDayUsingCalendar(at(2024, 3, 10, 0), at(2024, 3, 10, 23)))
        assertFalse(FitBaseUtil.isNextDayUsingCalendar(at(2024, 3, 10, 8), at(2024, 3, 12, 8)))
        assertFalse(FitBaseUtil.isNextDayUsingCalendar(at(2023, 3, 10, 8), at(2024, 3, 11, 8)))
        assertTrue(FitBaseUtil.isNextDayUsingCalendar(at(2024, 12, 31, 20), at(2025, 1, 1, 9)))
        // Expected lower-case hex digests of the empty string and of "abc".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", FitBaseUtil.toMd5(""))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FitBaseUtil.toMd5("abc"))
        // At 480 dpi the density factor is 3, so 22 dp gives 66 px.
        assertEquals(66, FitBaseUtil.dpToPx(app.createConfigurationContext(Configuration().apply { densityDpi = 480 }), 22))
    }

    @Test
    fun tokenIsPostedAgainOnlyWhenSomethingChanged() {
        // The handler runs on the server's threads, so the recorded posts go into a thread-safe
        // list.
        val posts = CopyOnWriteArrayList<Pair<String?, String>>()
        val answer = AtomicReference("""{"code":1}""")
        val answeredOk = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/reg") { ex ->
            posts += ex.requestHeaders.getFirst("Token") to ex.requestBody.readBytes().decodeToString()
            val out = answer.get().toByteArray()
            // Counts each reply that contains "1", the success code, so settle can wait for a
            // matching bind_push event.
            if (answer.get().contains("1")) answeredOk.incrementAndGet()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        System.setProperty("fit.pushServiceUrl", "http://127.0.0.1:${server.address.port}/v1/reg")
        FirebaseAnalytics.clearLoggedEvents()
        FitApp.isBindPush = false
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        fun bound() = logged("bind_push").count { it["Code"] == "1" }
        // Waits up to 250 × 20 ms = 5 s while a bind is running or while fewer successful
        // bind_push events have been logged than successful replies sent.
        fun settle() { for (i in 0 until 250) if (FitApp.isBindPush || bound() < answeredOk.get()) Thread.sleep(20) }
        try {
            // Fetching the token starts the first bind; idling lets the task complete before its
            // result is read.
            val token = FirebaseMessaging.getInstance().token.also { FitHarness.idle() }.result
            settle()
            // Runs the refresh check the given number of times and asserts that exactly one post,
            // or none, followed.
            fun check(expectPost: Boolean, calls: Int = 1) {
                val before = posts.size
                repeat(calls) { FirebaseConfig.checkAndRefreshToken() }
                FitHarness.idle()
                settle()
                assertEquals(if (expectPost) before + 1 else before, posts.size)
            }
            // With code 0 the bind is rejected: the stored "old" token differs from the real one,
            // so a post is made, yet the stored value stays "old" and the next check posts again.
            answer.set("""{"code":0}""")
            saveString2DS(app, MSG_TOKEN_VALUE, "old")
            check(true)
            assertEquals("old", readStringDS(app, MSG_TOKEN_VALUE))
            // Two checks back to back still yield only one post.
            check(true, calls = 2)

            answer.set("""{"code":1}""")
            // A code 1 reply stores the real token; the Token header is the MD5 of the package
            // name, and the body is URL-encoded Base64 text that contains the token.
            check(true)
            assertEquals(token, readStringDS(app, MSG_TOKEN_VALUE))
            assertEquals(FitBaseUtil.toMd5(app.packageName), posts.last().first)
            assertTrue(String(Base64.getDecoder().decode(URLDecoder.decode(posts.last().second, "UTF-8"))).contains(token))
            // Nothing has changed, so no post is made.
            check(false)
            // A saved post time older than 7 days forces one post, after which the fresh time
            // prevents another.
            saveLong2DS(app, MSG_TOKEN_TIME, System.currentTimeMillis() - 7 * 24 * 3600_000L - 1)
            check(true)
            check(false)
            // A changed MSG_TOKEN_PARCK value also forces exactly one post.
            saveString2DS(app, MSG_TOKEN_PARCK, "old-version")
            check(true)
            check(false)
        } finally {
            // Lets any bind in flight finish before the property is redirected and the server
            // stopped.
            settle()
            System.setProperty("fit.pushServiceUrl", "http://127.0.0.1:9/v1/reg")
            server.stop(0)
        }
    }
}
