/*
 * Tests the push message path: a message delivered to FirebaseMessaging is handled by
 * MyFirebaseMessagingService, which opens an overlay window, posts a notification or only logs
 * events, and new tokens are posted to the registration server. Each delivery must be followed by
 * startMessagingService, which builds the service from the last start intent the app queued.
 * Analytics events prefixed push_ or message_ record which branch a message took. The setup marks
 * the app as not alive, so pushes are not intercepted unless a test sets that flag.
 */
package com.solmetro.fit.firebase

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.solmetro.fit.FitActivityLifecycleExecutor
import com.solmetro.fit.FitApp
import com.solmetro.fit.FitHarness
import com.solmetro.fit.R
import com.solmetro.fit.tools.MSG_TOKEN_VALUE
import com.solmetro.fit.tools.readStringDS
import com.solmetro.fit.util.FitBaseUtil
import com.solmetro.fit.util.waitFor
import com.solmetro.fit.util.windowViews
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        FitActivityLifecycleExecutor.isAppAlive = false
        FirebaseAnalytics.clearLoggedEvents()
    }

    private fun startMessagingService() {
        // generateSequence drains the queue of started services until it returns null; last throws
        // if none of them was for the messaging service.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .last { it.component?.className == MyFirebaseMessagingService::class.java.name }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        FitHarness.idle()
    }

    private fun deliver(body: String?) {
        // A null body stands for a message with no data at all; otherwise the body is the value of
        // the m-zkp data key.
        FirebaseMessaging.getInstance().deliverMessage(app, if (body == null) emptyMap() else mapOf("m-zkp" to body))
        startMessagingService()
    }

    /**
     * The nested field holds a JSON object serialised to a string, and the type defaults to "376".
     */
    private fun push(type: String = "376") = deliver(
        JSONObject().put("u-fucj", "Best fruits").put("kjvlw-fyufza", "Berries first").put("lzaujau_fk", "65676636")
            .put("nlufza_bnfa", JSONObject().put("type", 13).put("id", 586).toString()).put("bjvvnhj_upyj", type).toString()
    )

    private fun events() = FirebaseAnalytics.getLoggedEvents().map { it.name }.filter { it.startsWith("push_") || it.startsWith("message_") }

    @Test
    fun pushShowsWindowOrNotification() {
        // With overlay permission, the push opens exactly one window showing the message's title
        // and content.
        ShadowSettings.setCanDrawOverlays(true)
        push()
        val window = windowViews().single()
        assertEquals("Best fruits", window.findViewById<TextView>(R.id.big_text_title).text)
        assertEquals("Berries first", window.findViewById<TextView>(R.id.big_text_content).text)

        ShadowSettings.setCanDrawOverlays(false)
        // Without that permission, this message becomes notification 100002012; launching
        // MainActivity with its tap intent must send openPush to Dart with the nested JSON string
        // as its argument and log push_click.
        deliver(PushNotificationUtil.TEST_json)
        val tap = shadowOf(nm.getNotification(100002012).contentIntent).savedIntent
        FitHarness.launch(tap)
        val call = FitHarness.dart.received("fit_to_flutter").last()
        assertEquals("openPush", call.method)
        assertEquals(JSONObject(PushNotificationUtil.TEST_json).getString("nlufza_bnfa"), call.arguments)
        assertTrue(FirebaseAnalytics.getLoggedEvents().any { it.name == "push_click" && it.params.getString("param1") == "65676636" })
    }

    @Test
    fun pushFilterAndIntercept() {
        // Type "375" is received but shows nothing; with the app alive the push is intercepted;
        // with notifications disabled, showing fails; non-JSON fails to parse; an empty message
        // logs nothing. That makes six events in this order.
        push(type = "375")
        FitActivityLifecycleExecutor.isAppAlive = true
        push()
        FitActivityLifecycleExecutor.isAppAlive = false
        nm.setNotificationsEnabled(false)
        push()
        deliver("not json")
        deliver(null)
        assertEquals(
            listOf("push_receive", "push_receive", "push_intercept", "push_receive", "push_show_error", "message_received_error"),
            events()
        )
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun newTokenIsBoundOnceAndAgainAfterAGatewayPage() {
        // Runs at least 10 idle rounds and keeps waiting, up to 100 rounds of 50 ms, while a bind
        // started at launch is still running.
        repeat(100) { if (it < 10 || FitApp.isBindPush) { FitHarness.idle(); Thread.sleep(50) } } // startup bind ends
        FitApp.isBindPush = false // left set by a bind that threw in a test without ANDROID_ID
        val bodies = LinkedBlockingQueue<Pair<String, String>>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/reg") { exchange ->
            bodies.add(exchange.requestHeaders.getFirst("Token") to exchange.requestBody.readBytes().decodeToString())
            // Only the first request gets a 502 HTML page; every later request gets code 1.
            val gateway = bodies.size == 1
            val answer = (if (gateway) "<html>Bad Gateway</html>" else """{"code":1}""").toByteArray()
            exchange.sendResponseHeaders(if (gateway) 502 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val closed = System.getProperty("fit.pushServiceUrl")
        System.setProperty("fit.pushServiceUrl", "http://127.0.0.1:${server.address.port}/v1/reg")
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread, so a crash in the background bind fails
        // the test instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            FirebaseAnalytics.clearLoggedEvents()
            // The renewed token is handed to the messaging service, and its bind receives the
            // gateway page.
            val token = FirebaseMessaging.getInstance().renewToken(app)
            startMessagingService()
            waitFor { bodies.takeIf { it.size == 1 } }
            repeat(10) { FitHarness.idle(); Thread.sleep(50) }
            // The bad reply must neither crash anything nor be logged as a bind.
            assertEquals(emptyList<Throwable>(), crashes)
            assertTrue(FirebaseAnalytics.getLoggedEvents().none { it.name == "bind_push" })
            // Turning the screen on retries the bind, which now succeeds and stores the token.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            waitFor { FirebaseAnalytics.getLoggedEvents().find { it.name == "bind_push" && it.params.getString("Code") == "1" } }
            assertEquals(token, readStringDS(app, MSG_TOKEN_VALUE))
            val (header, body) = bodies.last()
            assertEquals(FitBaseUtil.toMd5(app.packageName), header)
            // The body is URL-encoded Base64 of a JSON object that holds the token.
            val sent = JSONObject(String(Base64.getDecoder().decode(URLDecoder.decode(body, "UTF-8"))))
            assertEquals(token, sent.getString("wjhfvuwnufza-Fk"))

            // A second screen-on after a successful bind posts nothing, so the request count stays
            // at 2.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            repeat(10) { FitHarness.idle(); Thread.sleep(50) }
            assertEquals(2, bodies.size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            // Restores the earlier URL, or else a local port where no server runs in this test.
            System.setProperty("fit.pushServiceUrl", closed ?: "http://127.0.0.1:9/v1/reg")
            server.stop(0)
        }
    }
}
