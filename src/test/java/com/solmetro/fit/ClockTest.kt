/*
 * Exercises the daily health reminder path under Robolectric: scheduling through the Dart channel
 * or through the clock manager, firing the alarm, the receiver posting a notification, and
 * cancelling. Each test reads the shadow AlarmManager and NotificationManager, so the asserted
 * alarm and notification state is whatever the code under test left there. Before each test the
 * setup clears the full-screen flag, grants the notification permission and empties the logged
 * analytics events, so event lists start empty.
 */
package com.solmetro.fit

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.solmetro.fit.clock.HealthReminderClockManager
import com.solmetro.fit.clock.HealthReminderClockReceiver
import com.solmetro.fit.tools.DS_FULL_SCREEN_STATE
import com.solmetro.fit.tools.saveBoolean2DS
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun noFullScreen() {
        saveBoolean2DS(app, DS_FULL_SCREEN_STATE, false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FirebaseAnalytics.clearLoggedEvents()
    }

    /**
     * Truncates a time to the start of its minute and shifts it by whole days; for example
     * 10:41:37.250 with days = 1 becomes 10:41:00.000 on the next day, matching reminders that are
     * scheduled at whole minutes.
     */
    private fun minuteOf(time: Long, days: Int = 0) = Calendar.getInstance().apply {
        timeInMillis = time; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_MONTH, days)
    }

    @Test
    fun reminderAlarmFiresDailyAndPostsNotification() {
        FitHarness.launch()
        // 13 h 5 min 42 s is 47,142,000 ms; the trigger must come out at 13:05:00 with the seconds
        // dropped, and it must lie within the next 24 hours.
        FitHarness.call("addAlarm", mapOf("clockTimeForMillis" to (13 * 3600 + 5 * 60 + 42) * 1000, "clockId" to 5,
            "clockType" to 1, "title" to "BP", "body" to "Check your pressure"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(13, 5, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..24 * 3600_000L)
        // The repeat interval must be exactly one day, 86,400,000 ms.
        assertEquals(24 * 3600_000L, alarm.interval)

        // Firing sends the alarm's broadcast; idling the main looper lets the receiver post the
        // notification before it is read.
        alarms.fireAlarm(alarm)
        FitHarness.idle()
        // The notification is looked up by the clockId, 5.
        val n = notifications.getNotification(5)
        assertNotNull(n)
        assertEquals("reminder_me_channel", n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("clock", tap.getStringExtra("notifyFrom"))
        assertEquals(1, tap.getIntExtra("clockType", 0))
        // Clock type 1 is expected to be logged with param2 "pressure".
        assertEquals(listOf(mapOf("param1" to "alarm", "param2" to "pressure", "param3" to "normal")), logged("app_notify_show"))

        FitHarness.call("removeAlarm", mapOf("clockId" to 5))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firstAlarmIsTodayOrTomorrowAndEachIdHasItsOwn() {
        val now = System.currentTimeMillis()
        val later = minuteOf(now + 120_000)
        val passed = minuteOf(now - 120_000)
        HealthReminderClockManager.setHealthRepeatingRemindAlarm(app, 1, 1, later[Calendar.HOUR_OF_DAY], later[Calendar.MINUTE], "later")
        HealthReminderClockManager.setHealthRepeatingRemindAlarm(app, 2, 2, passed[Calendar.HOUR_OF_DAY], passed[Calendar.MINUTE], "passed")
        // Sorting by PendingIntent request code lines the alarms up with ids 1 and 2, because the
        // request codes are expected to equal the ids.
        assertEquals(listOf(later.timeInMillis, minuteOf(now - 120_000, 1).timeInMillis),
            alarms.scheduledAlarms.sortedBy { shadowOf(it.operation).requestCode }.map { it.triggerAtTime })
        HealthReminderClockManager.closeHealthRepeatingRemindAlarm(app, 1)
        assertEquals(listOf(2), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode })
        // Setting id 2 again replaces its alarm rather than adding one: exactly one alarm is left,
        // carrying the new type 1 and body "again".
        HealthReminderClockManager.setHealthRepeatingRemindAlarm(app, 2, 1, passed[Calendar.HOUR_OF_DAY], passed[Calendar.MINUTE], "again")
        assertEquals(listOf(1 to "again"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .map { it.getIntExtra("clockType", 0) to it.getStringExtra("clockBody") })

        FitHarness.launch()
        FitHarness.call("addAlarm", mapOf("clockTimeForMillis" to 60_000, "clockId" to 3, "clockType" to 1))
        // After the launch, an addAlarm call for id 3 that lacks title and body must leave the
        // count at one.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun receiverDropsIncompleteRemindersAndNeedsPermission() {
        // Sends the receiver an explicit intent with only the extras that are non-null, then runs
        // the looper so the receiver's work completes.
        fun deliver(id: Int?, type: Int?, body: String?) {
            val intent = Intent(app, HealthReminderClockReceiver::class.java)
            id?.let { intent.putExtra("clockId", it) }
            type?.let { intent.putExtra("clockType", it) }
            body?.let { intent.putExtra("clockBody", it) }
            app.sendBroadcast(intent)
            FitHarness.idle()
        }
        // A missing id, a missing type, an empty body and a negative id must each post nothing.
        deliver(null, 1, "a")
        deliver(7, null, "a")
        deliver(7, 1, "")
        deliver(-3, 1, "a")
        assertTrue(notifications.allNotifications.isEmpty())

        // The unrecognised type 9 still posts under id 7, but it is logged with an empty param2.
        deliver(7, 9, "other type")
        assertNotNull(notifications.getNotification(7))
        assertEquals(listOf(mapOf("param1" to "alarm", "param2" to "", "param3" to "normal")), logged("app_notify_show"))

        // With the permission denied, no notification appears and no second show event is logged.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver(8, 2, "no permission")
        assertNull(notifications.getNotification(8))
        assertEquals(1, logged("app_notify_show").size)
    }
}
